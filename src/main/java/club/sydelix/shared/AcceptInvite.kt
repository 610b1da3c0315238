/*
 * Joins a group through the inviter's known system, or with a null system if none is known. A
 * false result means the group is gone, so only the invite card is removed. Otherwise it adds the
 * group locally if missing, resolves the card, records history, posts messages, notifies the
 * inviter, reloads groups and opens the chat.
 */
package club.sydelix.shared

import org.json.JSONObject

/** Accept a group invite: join on the inviter's system, resolve the invite
 * card, announce, and open the group chat. */
internal suspend fun acceptGroupInvite(
    inviterId: String, groupName: String, groupId: Int, inviterName: String,
) {
    val sys = ChatManager.knownSystem(inviterId)
    val sysId = sys?.id
    val myId = PeersClubSystems.myIdFor(sysId)
    // An empty group name becomes "the group" in every notice and message below.
    val nm = groupName.ifEmpty { "the group" }
    PeersApi.joinGroup(myId, groupId, sys).onSuccess { exists ->
        if (!exists) {
            ChatManager.removeGroupInviteCard(inviterId, groupId)
            ChatManager.notices.tryEmit("$nm doesn't exist anymore")
            // Returning here skips history, messages and chat for a missing group.
            return@onSuccess
        }
        Log.i("PeerGroup", "joined group $groupId")
        // Matching on both id and system means a repeated accept adds no duplicate entry.
        if (GroupManager.groups.value.none { it.id == groupId && it.systemId == sysId }) {
            GroupManager.groups.value = GroupManager.groups.value +
                PeersApi.GroupProfile(groupId, nm, inviterId,
                    systemId = sysId, systemName = sys?.name.orEmpty())
        }
        ChatManager.resolveGroupInviteCard(inviterId, groupId, "You joined $nm")
        HistoryStore.record(ChatManager.groupKey(groupId, sysId), nm,
            HistoryKind.GROUP_JOINED)
        ChatManager.addGroupSystemLocal(
            groupId, "${inviterName.ifEmpty { "The admin" }} created this Group", sysId)
        ChatManager.sendGroupSystem(groupId, nm,
            "Welcome ${Identity.name()} to $nm", markWelcome = true, systemId = sysId)
        SignalingClient.send("GROUP_JOIN", inviterId,
            JSONObject().put("text", Identity.name()).put("groupId", groupId))
        GroupManager.load()
        GroupManager.broadcastUpdate(groupId, sysId, nm, "members")
        ChatManager.startGroupChat(groupId, nm, sysId)
    }.onFailure {
        // On failure the invite card is left in place.
        ChatManager.notices.tryEmit("Couldn't join $nm")
    }
}
