/*
 * Wraps a remote command as an emittable event: id, registration and command lead the pair array,
 * followed by the caller's arguments in their given order.
 */
package com.norrivo.trackplayer.models

class RemoteCommandEvent(
  private val id: String,
  private val registration: String,
  private val command: String,
  private val arguments: Array<Pair<String, Any?>>,
) : EmitEvent {

  override val type = EmitEventType.REMOTE_COMMAND

  override fun pairs() =
    arrayOf<Pair<String, Any?>>(
      "id" to id,
      "registration" to registration,
      "command" to command,
    ).plus(this.arguments)
}
