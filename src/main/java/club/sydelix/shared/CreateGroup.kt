package club.sydelix.shared

import org.json.JSONObject

/** Create a group: store it on the owning system, invite the picked peers
 * (the invite carries the sender's name), record the history for the group,
 * then broadcast the update to the invited members. */
internal suspend fun createGroup(
    system: PeersClubSystem?, name: String, memberIds: List<String>,
    onCreated: (Int) -> Unit,
) {
    // With no system, the global peer id and name are used; otherwise the per-system identity, and
    // an empty per-system name falls back to the global one.
    val myId = if (system == null) Identity.peerId() else PeersClubSystems.peerIdFor(system)
    val myName = if (system == null) Identity.name()
        else PeersClubSystems.myNameOn(system).ifEmpty { Identity.name() }
    PeersApi.createGroup(myId, name, system).onSuccess { gid ->
        val others = memberIds.filter { it.isNotEmpty() && it != myId }
        for (m in others) {
            // The peer's system is noted before the invite is sent, so the reply is tied to the
            // right system.
            if (system != null) ChatManager.notePeerSystem(m, system.id)
            SignalingClient.send("GROUP_INVITE", m, JSONObject()
                .put("text", myName).put("groupId", gid).put("groupName", name))
            PendingInvites.add(gid, system?.id, m)
        }
        // The local line, history, reload and broadcast only run after the server returned the new
        // group id.
        ChatManager.addGroupSystemLocal(gid, "You created this Group", system?.id)
        HistoryStore.record(ChatManager.groupKey(gid, system?.id), name,
            HistoryKind.GROUP_CREATED)
        // There is one GROUP_INVITED entry per invitee, recorded after GROUP_CREATED so the
        // creation comes first.
        for (m in others) HistoryStore.record(
            ChatManager.groupKey(gid, system?.id), name, HistoryKind.GROUP_INVITED,
            null, GroupManager.inviteeName(m))
        GroupManager.load()
        GroupManager.broadcastUpdate(gid, system?.id, name, "created", others)
        // Reached only on success, with the id the server assigned.
        onCreated(gid)
    }.onFailure {
        // On failure nothing local happens: no invites, history or callback.
        ChatManager.notices.tryEmit(
            if (system == null) "Could not create the group"
            else "Could not create the group on ${system.name}")
    }
}
