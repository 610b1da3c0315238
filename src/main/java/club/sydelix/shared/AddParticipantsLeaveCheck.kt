/*
 * After the add-ring timeout, withdraws an invitation the person never answered by sending a leave
 * signal for them, if the same group call is still running.
 */
package club.sydelix.shared

import kotlinx.coroutines.delay
import org.json.JSONObject

/** Self-cancel an invitation that the target never picked up. */
internal class AddParticipantsLeaveCheck(
    private val sess: GroupCallSession,
    private val person: PeersApi.PeerProfile,
) {
    suspend fun run() {
        delay(CallLimits.ADD_RING_TIMEOUT_MS)
        if (GroupCallManager.session.value?.groupId != sess.groupId) return
        // Stop if the invite was already cleared or the person has since joined the roster.
        if (person.uuid !in GroupCallManager.invited ||
            person.uuid in GroupCallManager.roster) return
        GroupCallManager.invited.remove(person.uuid)
        SignalingClient.send("GROUP_CALL_LEAVE", person.uuid,
            JSONObject().put("groupId", sess.groupId))
    }
}
