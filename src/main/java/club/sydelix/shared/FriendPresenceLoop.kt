package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

// One turn of the live-presence wait, as the desktop supplies it: the next
// presence push.
suspend fun presenceEvent(): PresencePush.Event? = PresencePush.friendsEvents.receive()

// Friend presence as a coroutine loop: wait up to 6 s for presenceEvent(); when
// the push carries presence and a previous presence exists, merge it. Any other
// push falls back to an immediate full poll. On timeout, the last poll's friend
// coverage and the interval gate decide whether the catch-up poll runs.
suspend fun CoroutineScope.friendPresenceLoop() {
    // The loop ends only when the scope is cancelled; each turn waits for at most one push.
    while (isActive) {
        // A timeout and a host that reports no push both give null here, so either case goes to
        // the catch-up check below.
        val event = withTimeoutOrNull(6000) { presenceEvent() }
        val base = FriendManager.lastPresence
        val ids = FriendManager.friendIds.value
        when {
            // Merging needs a previous presence to apply the push to; without one, the push falls
            // through to a full poll.
            event != null && event.presence != null && base != null -> {
                if (event.changed.any { it in ids }) {
                    FriendManager.applyPresence(PresencePush.merge(base, event))
                }
                // A push whose changed set holds no friend changes nothing shown,
                // so no poll follows it.
            }
            event != null -> FriendManager.pollPresence()
            // Every condition must hold to skip the poll, so a friend added since the last poll
            // always forces one.
            base != null &&
                FriendManager.lastPresenceIds.containsAll(ids) &&
                !PresencePush.pollDue(FriendManager.lastPresencePollAt, ids) -> {
                // No event, the last poll already covered the current friend set
                // and no poll is due yet: skip it.
            }
            // Otherwise poll, catching ids added since the last poll.
            else -> FriendManager.pollPresence()
        }
    }
}
