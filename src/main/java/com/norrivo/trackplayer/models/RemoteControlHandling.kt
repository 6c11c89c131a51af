package com.norrivo.trackplayer.models

/** Who acts on a remote command: the native player, JS, or per command (hybrid). */
enum class RemoteControlHandling {
  NATIVE,
  JS,
  HYBRID,
}
