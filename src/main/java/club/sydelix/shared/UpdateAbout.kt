/*
 * Saves a group's description, broadcasting an "about" update on success or emitting a notice on
 * failure.
 */
package club.sydelix.shared

internal suspend fun updateGroupAbout(groupId: Int, trimmed: String) {
    val r = PeersApi.updateGroupAboutUs(Identity.peerId(), groupId, trimmed)
    if (r.isSuccess) {
        // Groups missing from the local list broadcast an empty name.
        val name = GroupManager.groups.value
            .firstOrNull { g -> g.id == groupId }?.name ?: ""
        GroupManager.broadcastUpdate(groupId, null, name, "about")
    }
    if (r.isFailure) ChatManager.notices.tryEmit(
        "Couldn't save the group description"
    )
}
