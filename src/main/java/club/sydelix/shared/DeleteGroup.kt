package club.sydelix.shared

/** Delete a group on the server; a failure raises a notice. */
internal suspend fun deleteGroup(groupId: Int) {
    val myId = Identity.peerId()
    // This always asks the default server, since there is no system argument.
    PeersApi.deleteGroup(myId, groupId)
        .onFailure { ChatManager.notices.tryEmit("Couldn't delete the group") }
}
