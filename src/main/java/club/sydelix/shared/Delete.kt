package club.sydelix.shared

/** Delete a group on the server; the result is not inspected. */
internal suspend fun deleteGroup(groupId: Int) {
    val myId = Identity.peerId()
    // The returned result is ignored, so a failed delete raises no notice.
    PeersApi.deleteGroup(myId, groupId)
}
