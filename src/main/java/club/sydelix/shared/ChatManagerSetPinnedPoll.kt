package club.sydelix.shared

/** Unpins an evicted poll on the backend. */
private suspend fun setPinnedPoll(evicted: PinnedPollRef) {
    // The result is ignored, so a failed unpin goes unreported.
    PeersApi.unpinPoll(Identity.peerId(), evicted.pollId)
}
