package club.sydelix.shared

/**
 * Presents an incoming call that arrived by push, without an SDP offer.
 */
suspend fun presentIncomingFromPush(peerId: String, name: String, video: Boolean) {
    // The offer is null because a push carries no SDP; it must come later.
    CallManager.presentIncoming(peerId, name, video, sdp = null)
}
