/*
 * Loads a group's members and merges their names and images into the manager's caches, but only
 * while that group is still ringing or in session.
 */
package club.sydelix.shared

internal suspend fun presentIncomingMembers(groupId: Int) {
    // A failed lookup just ends here, with no notice.
    val members = PeersApi.getGroupMembers(GroupCallManager.myId, groupId, GroupCallManager.callSystem).getOrNull() ?: return
    val stillLooking = GroupCallManager.incoming.value?.groupId == groupId ||
            GroupCallManager.session.value?.groupId == groupId
    if (!stillLooking) return // neither ringing for nor in this group's call any more
    GroupCallManager.memberNames.value = GroupCallManager.memberNames.value + members.associate { it.uuid to it.name }
    GroupCallManager.rememberImages(members)
}
