package club.sydelix.shared

import kotlinx.coroutines.delay
import org.json.JSONObject

/** Apply an inbound group event (profile + membership lists). */
internal suspend fun handleGroupEvent(
    type: String?, groupId: Int, sender: String, name: String, groupName: String, sysId: String?,
    json: JSONObject
) {
    when (type) {
        // Group profile/membership changed -- refresh so member counts track.
        "GROUP_UPDATED" -> {
            if (groupId < 0) return
            val mine = sender == PeersClubSystems.myIdFor(sysId)
            // Mirror invitee UUIDs so Paused stays in sync across devices.
            json.optJSONArray("pendingUuids")?.let { arr ->
                val names = json.optJSONArray("pendingNames")
                for (i in 0 until arr.length()) {
                    val uuid = arr.optString(i)
                    // Invitee names are matched to UUIDs by index; a missing or empty name is
                    // stored as null, and empty UUIDs are skipped.
                    if (uuid.isNotEmpty()) PendingInvites.add(groupId, sysId, uuid, names?.optString(i)?.takeIf { it.isNotEmpty() })
                }
            }
            val change = json.optString("groupChange")
            // Only a change made by this client's own id for this system is dropped locally;
            // another member leaving or deleting takes the branches below instead.
            if ((change == "left" || change == "deleted") && mine) {
                // WE left or deleted it (on one device): drop immediately + close any
                // open chat so a sibling device kicks out too.
                GroupManager.groups.value = GroupManager.groups.value.filterNot { it.id == groupId && it.systemId == sysId }
                ChatManager.closeGroupChatIfOpen(groupId, sysId)
            } else if (change == "left") {
                // A peer left: wait briefly, then reload.
                delay(1000)
                GroupManager.load()
            } else if (change != "deleted" && change != "invited") {
                GroupManager.load()
            }
            // Emitted on every branch, including the early drop, so member views refresh even
            // without a reload.
            GroupManager.membersChanged.tryEmit(groupId)
        }

        "GROUP_REMOVED", "GROUP_DELETED" -> {
            if (groupId >= 0) {
                // Looked up before the group is filtered out below, so the history entry can still
                // use its stored name and image.
                val g = GroupManager.groups.value.firstOrNull { it.id == groupId && it.systemId == sysId }
                HistoryStore.record(ChatManager.groupKey(groupId, sysId), groupName.ifEmpty { g?.name ?: "the group" },
                    if (type == "GROUP_DELETED") HistoryKind.GROUP_DELETED else HistoryKind.GROUP_REMOVED_ME,
                    groupImage = g?.imageBase64)
                GroupManager.groups.value =
                    GroupManager.groups.value.filterNot { it.id == groupId && it.systemId == sysId }
                ChatManager.closeGroupChatIfOpen(groupId, sysId)
            }
            // The notice is emitted even when the group id is negative and nothing was removed.
            ChatManager.notices.tryEmit(if (type == "GROUP_DELETED") "The group was deleted" else "You were removed from the group")
        }

        "GROUP_INVITE" -> if (groupId >= 0 && sender.isNotEmpty()) {
            // An invite to a group already in the local list is ignored, so a joined member gets
            // no card.
            if (GroupManager.groups.value.any { it.id == groupId && it.systemId == sysId }) return
            Log.i("PeerGroup", "group invite from ${sender.take(8)}… (group $groupId)")
            // Surface ONLY as a card.
            ChatManager.addGroupInviteCard(sender, name, groupId, groupName)
            HistoryStore.record(ChatManager.groupKey(groupId, sysId), groupName.ifEmpty { "Group" }, HistoryKind.GROUP_INVITE_RECEIVED)
        }

        "GROUP_REJECT" -> {
            ChatManager.notices.tryEmit(W("${name.ifEmpty { "A friend" }} declined your group invite"))
            // inviter's View group shows declined, not endlessly Paused.
            if (groupId >= 0) PendingInvites.remove(groupId, sysId, sender)
        }

        "GROUP_JOIN" -> {
            val group = GroupManager.groups.value.firstOrNull { it.id == groupId && it.systemId == sysId }?.name ?: "the group"
            ChatManager.notices.tryEmit(W("${name.ifEmpty { "A friend" }} joined $group"))
            if (groupId >= 0) {
                PendingInvites.remove(groupId, sysId, sender)
                GroupManager.membersChanged.tryEmit(groupId)
                // Re-broadcast the updated pending set so sibling devices
                // see who is STILL pending after someone joins.
                val still = PendingInvites.pending(groupId, sysId).map { it.uuid }
                // The joined group's name, or the fallback text, is sent in the update; with
                // nobody left pending no broadcast happens.
                if (still.isNotEmpty()) GroupManager.broadcastUpdate(groupId, sysId, group, change = "invited", pending = still)
            }
        }
    }
}
