/*
 * Clears an unanswered incoming ring after 45 seconds and records it as missed.
 */
package club.sydelix.shared

import kotlinx.coroutines.delay

internal suspend fun presentIncomingTimeout(groupId: Int, ring: Long?) {
    delay(45_000)
    // Matching startedAt as well keeps a stale timer from clearing a newer ring from the same
    // group.
    if (GroupCallManager.incoming.value?.groupId == groupId && GroupCallManager.incoming.value?.startedAt == ring) {
        GroupCallManager.recordMissed(GroupCallManager.incoming.value)
        GroupCallManager.stopRing()
        GroupCallManager.incoming.value = null
    }
}
