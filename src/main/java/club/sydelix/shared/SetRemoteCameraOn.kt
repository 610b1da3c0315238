package club.sydelix.shared

/** Records whether the remote peer's camera is on. */
fun setRemoteCameraOn(on: Boolean) { CallManager.remoteCameraOn.value = on }
