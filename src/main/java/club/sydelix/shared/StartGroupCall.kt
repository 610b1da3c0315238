/*
 * Starts an outgoing group call by loading the group's members, caching their names, images and
 * call system, and sending each other member a GROUP_CALL_REQUEST over signaling. A failed member
 * lookup or an empty invitee list tears the call down with a notice. The call's session must
 * already exist for this group. The invited and noAnswerRing fields written here are shared
 * manager state, and a 45-second timer later reads roster to decide whether anyone joined.
 */
package club.sydelix.shared

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

private const val TAG = "PeerGroupCallMgr"

// --- Outgoing: ring the group's members ---

internal suspend fun startGroupCall(groupId: Int, name: String, video: Boolean) {
    val members = PeersApi.getGroupMembers(GroupCallManager.myId, groupId, GroupCallManager.callSystem).getOrElse { e ->
        Log.e(TAG, "group_members failed: ${e.message}")
        GroupCallManager.teardown()
        ChatManager.notices.tryEmit("Could not load the group members")
        return
    }
    // The user may have left or switched calls while members loaded, so this goes on only for the
    // same group's session.
    if (GroupCallManager.session.value?.groupId != groupId) return
    // Record the call's system for each invitee.
    GroupCallManager.callSystemId?.let { sid ->
        members.forEach { if (it.uuid != GroupCallManager.myId) ChatManager.notePeerSystem(it.uuid, sid) }
    }
    GroupCallManager.memberNames.value = GroupCallManager.memberNames.value + members.associate { it.uuid to it.name }
    GroupCallManager.rememberImages(members)
    // Invitees leave out this user: members A, B and self give invited = {A, B}.
    GroupCallManager.invited = members.map { it.uuid }.toMutableSet().also { it.remove(GroupCallManager.myId) }
    Log.i(TAG, "ringing ${GroupCallManager.invited.size} member(s): ${GroupCallManager.invited.map { it.take(6) }.joinToString()}")
    if (GroupCallManager.invited.isEmpty()) {
        GroupCallManager.teardown()
        ChatManager.notices.tryEmit("No other members in this group yet")
        return
    }
    for (pid in GroupCallManager.invited) {
        val req = JSONObject().put("text", Identity.name()).put("groupId", groupId)
            .put("groupName", name).put("video", video)
        val sent = SignalingClient.send("GROUP_CALL_REQUEST", pid, req)
        Log.i(TAG, "ring ${pid.take(6)} sent=$sent")
    }
    // No-answer timeout: if nobody joins within the ring window, end the call.
    val ring = System.currentTimeMillis().also { GroupCallManager.noAnswerRing = it }
    GroupCallManager.scope.launch {
        delay(45_000)
        val s = GroupCallManager.session.value ?: return@launch
        if (s.groupId != groupId || !s.isInitiator || GroupCallManager.noAnswerRing != ring) return@launch
        if ((GroupCallManager.roster - GroupCallManager.myId).isNotEmpty()) return@launch // someone joined
        Log.i(TAG, "no answer within the ring window → ending the group call")
        GroupCallManager.leaveCall()
        ChatManager.notices.tryEmit("No answer")
    }
}
