package club.sydelix.shared

/** Delete a chat-video by id (fire-and-forget; the result is ignored). */
internal suspend fun purgeChatVideo(myId: String, vid: String) {
    // Any failure or response is left to the call itself.
    PeersApi.deleteChatVideo(myId, vid)
}
