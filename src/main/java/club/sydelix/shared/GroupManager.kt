package club.sydelix.shared

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages the group list and sends the group control frames to the other peers.
 * Backend work runs in [scope], which uses Dispatchers.Main.
 */
object GroupManager {

    private const val TAG = "PeerGroup"
    /**
     * SupervisorJob stops one failed launch from cancelling the scope and the later launches.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Groups for the current communication mode. */
    val groups = MutableStateFlow<List<PeersApi.GroupProfile>>(emptyList())

    /** Emitted with the group id whenever a group's membership changes. */
    val membersChanged = MutableSharedFlow<Int>(extraBufferCapacity = 8)

    /** Load this mode's groups. */
    fun start() {
        load()
    }

    fun load() {
        scope.launch { loadGroups() }
    }

    /** Tells the group's members about a change; invited peers are listed with their uuids and names. */
    fun broadcastUpdate(groupId: Int, systemId: String?, name: String, change: String, pending: List<String> = emptyList()) {
        val payload = JSONObject().put("groupId", groupId).put("groupName", name).put("groupChange", change)
            .put("msgId", UUID.randomUUID().toString())
        if (pending.isNotEmpty()) {
            payload.put("pendingUuids", JSONArray(pending))
            // The names line up with pendingUuids by index, one per uuid in the same order.
            payload.put("pendingNames", JSONArray(pending.map { PendingInvites.nameOf(it) }))
        }
        SignalingClient.send("GROUP_UPDATED", ChatManager.groupKey(groupId, systemId), payload)
    }

    /** Create a group in the given (or current) mode. */
    fun create(name: String, memberIds: List<String>, system: PeersClubSystem? = null, onCreated: (groupId: Int) -> Unit) {
        scope.launch { createGroup(system, name, memberIds, onCreated) }
    }

    /** Accept a pending GROUP_INVITE. */
    fun acceptInvite(inviterId: String, inviterName: String, groupId: Int, groupName: String) {
        scope.launch { acceptGroupInvite(inviterId, groupName, groupId, inviterName) }
    }

    /** Set a group's About-us note: in memory at once, then written to the backend. */
    fun updateAbout(groupId: Int, aboutUs: String) {
        val text = aboutUs.trim()
        // The in-memory list is updated at once with the trimmed text; the backend write happens
        // afterwards and does not roll this back.
        groups.value = groups.value.map { if (it.id == groupId) it.copy(about = text) else it }
        scope.launch { updateGroupAbout(groupId, text) }
    }

    /** Leave a group: record it, tell the members, drop it locally, close its chat and leave on the backend. */
    fun leave(groupId: Int, systemId: String? = null) {
        // Both the id and the system id must match, because the same group id can appear under
        // different systems; an unmatched group still goes through every step, named "the Group".
        val group = groups.value.firstOrNull { it.id == groupId && it.systemId == systemId }
        val name = group?.name ?: "the Group"
        // Local transcript card.
        HistoryStore.record(ChatManager.groupKey(groupId, systemId), name, HistoryKind.GROUP_LEFT, group?.imageBase64)
        // Tell the remaining members I've left.
        broadcastUpdate(groupId, systemId, name, "left")
        groups.value = groups.value.filterNot { it.id == groupId && it.systemId == systemId }
        ChatManager.closeGroupChatIfOpen(groupId, systemId)
        val me = Identity.name()
        ChatManager.sendGroupSystem(groupId, name, "$me left the Group", sound = false, systemId = systemId)
        // Only a non-default system is passed on.
        val ownSystem = PeersClubSystems.byId(systemId)?.takeIf { !it.isDefault }
        scope.launch { leaveGroup(systemId, groupId, ownSystem) }
    }

    /** Manager removes a member: records it in the transcript, sends a GROUP_REMOVED control
     * frame to the removed peer and removes them on the backend. */
    fun removeMember(groupId: Int, groupName: String, memberId: String, memberName: String = "") {
        // Returns before anything is recorded or sent when the id is blank or is my own peer id,
        // so a manager can never remove themself through this path.
        if (memberId.isEmpty() || memberId == Identity.peerId()) return  // never remove self
        val key = ChatManager.groupKey(groupId, null)
        val image = groups.value.firstOrNull { it.id == groupId && it.systemId == null }?.imageBase64
        val display = memberName.ifEmpty {
            FriendManager.friends.value.firstOrNull { it.uuid == memberId }?.name.orEmpty()
        }
        HistoryStore.record(key, groupName, HistoryKind.GROUP_MEMBER_REMOVED, image, action = display)
        // 1-1 control frame to the removed peer.
        SignalingClient.send(
            "GROUP_REMOVED",
            memberId,
            JSONObject().put("text", Identity.name()).put("groupId", groupId).put("groupName", groupName)
        )
        scope.launch { removeGroupMember(groupId, memberId, groupName) }
    }

    /** Manager permanently deletes a group on the backend and here, and stamps the closed
     *  card on their own transcript. */
    fun delete(groupId: Int) {
        // Only a default-system group (systemId null) is looked up; when it isn't found the card
        // still gets recorded with "the Group" and no image, but no broadcast is sent.
        val g = groups.value.firstOrNull { it.id == groupId && it.systemId == null }
        val key = ChatManager.groupKey(groupId, null)
        HistoryStore.record(key, g?.name ?: "the Group", HistoryKind.GROUP_DELETED, g?.imageBase64)
        // Tell the other members the group is deleted.
        if (g != null) broadcastUpdate(groupId, null, g.name, "deleted")
        // Remove the tile at once, then delete server-side.
        groups.value = groups.value.filterNot { it.id == groupId && it.systemId == null }
        ChatManager.closeGroupChatIfOpen(groupId, null)
        scope.launch { deleteGroup(groupId) }
    }

    /** Manager adds more members to an existing default group: sends a GROUP_INVITE
     *  to each selected peer other than me. */
    fun inviteMore(groupId: Int, groupName: String, memberIds: List<String>) {
        val me = Identity.peerId()
        // Blank ids and my own id are skipped; each remaining peer gets its own invite, a pending
        // entry, an "invited" broadcast and a transcript card.
        memberIds.filter { it.isNotEmpty() && it != me }.forEach { pid ->
            SignalingClient.send(
                "GROUP_INVITE",
                pid,
                JSONObject().put("text", Identity.name()).put("groupId", groupId).put("groupName", groupName)
            )
            PendingInvites.add(groupId, null, pid)
            // Tell the other members so they show this invitee as "invited" too.
            broadcastUpdate(groupId, null, groupName, "invited", listOf(pid))
            HistoryStore.record(ChatManager.groupKey(groupId, null), groupName, HistoryKind.GROUP_INVITED, action = inviteeName(pid))
        }
        // Checks the unfiltered list, so "Invite sent" is still shown when every id was blank or
        // mine and nothing was sent.
        if (memberIds.isNotEmpty()) ChatManager.notices.tryEmit("Invite sent")
    }

    /** The friend name for a just-invited uuid so the chat card names them; blank if unknown. */
    internal fun inviteeName(uuid: String): String =
        FriendManager.friends.value.firstOrNull { it.uuid == uuid }?.name?.takeIf { it.isNotEmpty() } ?: ""

    /** Manager re-sends a GROUP_INVITE to a single pending member, re-registering them in
     *  PendingInvites so the chip stays "invited". */
    fun resendInvite(group: PeersApi.GroupProfile, uuid: String) {
        val ownSystem = PeersClubSystems.byId(group.systemId)?.takeIf { !it.isDefault }
        // In a non-default system my peer id there can differ from the global one, so the
        // self-check compares against that system's id.
        val me = if (ownSystem == null) Identity.peerId() else PeersClubSystems.peerIdFor(ownSystem)
        if (uuid.isEmpty() || uuid == me) return
        // Sign the re-sent invite with my name in this group's own system.
        val myName = if (ownSystem == null) Identity.name()
        else PeersClubSystems.myNameOn(ownSystem).ifEmpty { Identity.name() }
        // Records the invitee's system before sending, so the GROUP_INVITE goes to the peer in
        // this group's own system.
        if (ownSystem != null) ChatManager.notePeerSystem(uuid, ownSystem.id)
        SignalingClient.send(
            "GROUP_INVITE",
            uuid,
            JSONObject().put("text", myName).put("groupId", group.id).put("groupName", group.name)
        )
        PendingInvites.add(group.id, group.systemId, uuid)
        broadcastUpdate(group.id, group.systemId, group.name, "invited", listOf(uuid))
    }

    /** I decline a pending group invite: resolve my invite card at once and send a
     *  GROUP_REJECT to the inviter. */
    fun rejectInvite(inviterId: String, groupId: Int, groupName: String) {
        val name = groupName.ifEmpty { "the group" }
        ChatManager.resolveGroupInviteCard(inviterId, groupId, "You declined to join $name")
        SignalingClient.send(
            "GROUP_REJECT",
            inviterId,
            JSONObject().put("text", Identity.name()).put("groupId", groupId)
        )
    }

    /** Handle a group control frame, using the system id [ChatManager] finds on the frame. */
    fun handle(json: JSONObject) {
        val type = json.optString("type")
        val senderId = json.optString("sender")
        val actorName = json.optString("text")
        // A missing groupId becomes -1, which is passed on unchanged to handleGroupEvent.
        val groupId = json.optInt("groupId", -1)
        val groupName = json.optString("groupName")
        val systemId = ChatManager.frameSystemId(json)
        // Records the sender's system only when both are known, ahead of the asynchronous handling
        // that may rely on it.
        if (systemId != null && senderId.isNotEmpty()) ChatManager.notePeerSystem(senderId, systemId)
        scope.launch { handleGroupEvent(type, groupId, senderId, actorName, groupName, systemId, json) }
    }
}
