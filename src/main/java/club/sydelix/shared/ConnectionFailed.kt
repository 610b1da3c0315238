package club.sydelix.shared

/** The call connection failed: end the active call and put a
 * "Call connection failed" notice in the timeline. Does nothing when no
 * call is active. */
fun connectionFailed() {
    // The notice is emitted before endActive clears the active call.
    if (CallManager.active.value != null) {
        ChatManager.notices.tryEmit("Call connection failed")
        CallManager.endActive()
    }
}
