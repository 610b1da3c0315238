package club.sydelix.shared

/** Delete a poll's row server-side. Fire-and-forget; the result is ignored. */
internal suspend fun purgePoll(pollId: Int) {
    // The deletion is made as the local identity, not a passed-in id.
    PeersApi.deletePoll(Identity.peerId(), pollId)
}
