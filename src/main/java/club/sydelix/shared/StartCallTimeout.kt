package club.sydelix.shared

import kotlinx.coroutines.delay

/**
 * A call you start with no answer "rings out": after 45 s, if the current outgoing call is
 * still to the same peer, send `CALL_CANCEL`, tear the call down and post a
 * "No answer" notice.
 *
 * The check compares the peerId of the current outgoing call rather than collecting the
 * [CallManager.outgoing] flow.
 */
suspend fun startCallTimeout(peerId: String, name: String) {
    // Runs 45 s after the call starts, so any answer or hang-up in that window wins.
    delay(45_000)
    // Comparing peerIds makes a stale timer from an earlier call to another peer do nothing.
    if (CallManager.outgoing.value?.peerId == peerId) {
        // Record when this peer's call was cancelled here.
        CallManager.recentCallCancels.put(peerId, System.currentTimeMillis())
        // The cancel goes out before teardown, which may clear the call state it needs.
        SignalingClient.send("CALL_CANCEL", peerId)
        CallManager.teardown()
        ChatManager.notices.tryEmit("No answer from ${name.ifEmpty { "Peer" }}")
    }
}
