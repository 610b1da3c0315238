package club.sydelix.shared

import kotlinx.coroutines.delay

/**
 * After a short grace period, aborts the group call if its roster
 * still hasn't arrived.
 */
internal class RosterGuard(
    private val groupId: Int,
    private val fromName: String,
) {
    suspend fun run() {
        delay(3_500)
        val awaiting = GroupCallManager.awaitingRoster
        // Only aborts if the call still waiting for its roster is this one.
        if (awaiting != null && awaiting.groupId == groupId) {
            GroupCallManager.abortUnconfirmedGroupCall(fromName)
        }
    }
}
