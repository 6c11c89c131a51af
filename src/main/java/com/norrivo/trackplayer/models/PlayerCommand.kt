package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

/** Remote commands a session offers; value is the name JS uses for capabilities and per-command handling. */
@Serializable
enum class PlayerCommand(val value: String) {
  PLAY_PAUSE("playPause"),
  STOP("stop"),
  NEXT("next"),
  PREVIOUS("previous"),
  SEEK("seek"),
  SKIP_FORWARD("skipForward"),
  SKIP_BACKWARD("skipBackward"),
}
