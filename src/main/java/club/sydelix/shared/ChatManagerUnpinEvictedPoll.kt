package club.sydelix.shared

/** Unpins an evicted poll on the backend. */
internal suspend fun ChatManager.unpinEvictedPoll(evicted: PinnedPollRef) {
    // A failed unpin only raises a notice; the caller is not told.
    PeersApi.unpinPoll(Identity.peerId(), evicted.pollId)
        .onFailure { notices.tryEmit("Couldn't unpin the earlier poll") }
}
