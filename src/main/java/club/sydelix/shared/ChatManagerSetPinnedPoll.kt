package club.sydelix.shared

/** Unpins an evicted poll on the backend. */
internal suspend fun ChatManager.setPinnedPoll(evicted: PinnedPollRef) {
    // The result is ignored, so a failed unpin goes unreported.
    PeersApi.unpinPoll(Identity.peerId(), evicted.pollId)
}
