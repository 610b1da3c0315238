package club.sydelix.shared

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Loads groups: the default system's groups first, then — in parallel, merged
 * into the same list — the groups of every other active registered system,
 * each tagged with its origin.
 */
internal suspend fun loadGroups() {
    val myId = Identity.peerId()
    // Without a peer id no system can be queried, so nothing loads.
    if (myId.isEmpty()) return
    var backoff = 0L
    repeat(5) {
        if (backoff > 0) delay(backoff)
        val others = PeersClubSystems.activeRegisteredOthers()
        // An inactive default system counts as success with no groups, so the others still merge.
        val defaultGroups =
            if (PeersClubSystems.defaultActive()) PeersApi.getGroups(myId)
            else Result.success(emptyList())
        if (defaultGroups.isSuccess) {
            val own = defaultGroups.getOrThrow()
            // Keep other systems' groups through this reload; they refresh
            // independently below.
            val kept = GroupManager.groups.value.filter { g ->
                g.systemId != null && others.any { it.id == g.systemId }
            }
            GroupManager.groups.value = own + kept
            Log.i("PeerGroup", "groups loaded: ${own.size} (+${kept.size} of other systems)")
            // Merge the other systems' groups into the same list.
            val pending = AtomicInteger(others.size)
            // With no other systems to merge, no merge counts the latch down, so the prune runs
            // here instead.
            if (pending.get() == 0) ChatManager.pruneStaleUnreadOnce()
            others.forEach { system ->
                GroupManager.scope.launch {
                    mergeSystemGroups(system, pending)
                }
            }
            return
        }
        Log.w("PeerGroup", "groups load failed: ${defaultGroups.exceptionOrNull()?.message}")
        // Backoff doubles per failure: 1s, 2s, 4s, 8s before attempts two to five.
        backoff = if (backoff == 0L) 1000 else backoff * 2
    }
}
