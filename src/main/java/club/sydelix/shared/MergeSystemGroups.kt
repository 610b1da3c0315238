/*
 * Fetches one system's groups, tags them with its id and name, and swaps them in for that system's
 * earlier entries in the shared list.
 */
package club.sydelix.shared

import java.util.concurrent.atomic.AtomicInteger

internal suspend fun mergeSystemGroups(
    system: PeersClubSystem,
    pending: AtomicInteger,
) {
    val r = PeersApi.getGroups(system.peerId, system)
    if (r.isSuccess) {
        val tagged = r.getOrThrow().map {
            it.copy(systemId = system.id, systemName = system.name)
        }
        val current = GroupManager.groups.value
        GroupManager.groups.value =
            current.filter { it.systemId != system.id } + tagged
    }
    // Counts down even on failure, so the last merge to finish prunes unread once.
    if (pending.decrementAndGet() == 0) ChatManager.pruneStaleUnreadOnce()
}
