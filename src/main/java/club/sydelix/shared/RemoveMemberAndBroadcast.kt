package club.sydelix.shared

internal suspend fun removeGroupMember(
    groupId: Int,
    memberId: String,
    groupName: String,
) {
    // The removal result is ignored; the update is broadcast either way.
    PeersApi.removeGroupMember(Identity.peerId(), groupId, memberId)
    // Null here and "members" mark a membership change for receivers.
    GroupManager.broadcastUpdate(
        groupId,
        null,
        groupName,
        "members",
    )
}
