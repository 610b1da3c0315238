package club.sydelix.shared

/** Delete a doc by id (fire-and-forget; the result is ignored). */
internal suspend fun purgeChatDoc(myId: String, docId: String) {
    // Any failure or response is left to the call itself.
    PeersApi.deleteChatDoc(myId, docId)
}
