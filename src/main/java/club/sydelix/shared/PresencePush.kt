package club.sydelix.shared

import kotlinx.coroutines.channels.Channel
import org.json.JSONObject
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of which systems advertise presence push, plus the channel that
 * carries decoded presence frames to their consumers. While the default
 * system has not advertised push, [pollDue] always asks for a poll.
 */
object PresencePush {
    /** Poll interval kept as a safety net when push covers every tracked id. */
    const val SAFETY_INTERVAL_MS = 60_000L

    /**
     * The default system is stored under the empty-string key, which is what covers() looks up.
     */
    private val supported: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** A presence frame as decoded off the wire: the uuids whose presence
     *  changed ([changed]) plus the snapshot ([presence]), which is null for
     *  frames that do not come from the default system. */
    class Event(val changed: Set<String>, val presence: PeersApi.Presence?)

    /** Unbounded channel of decoded presence events. */
    val friendsEvents: Channel<Event> = Channel(Channel.UNLIMITED)

    /** Remembers whether [systemId] (null = the default system) supports presence push. */
    fun record(systemId: String?, push: Boolean) {
        val key = systemId ?: ""
        if (push) supported.add(key) else supported.remove(key)
    }

    /** Decodes a presence frame and queues it on [friendsEvents]. */
    fun onFrame(json: JSONObject) {
        val arr = json.optJSONArray("uuids")
        // A missing "uuids" array gives an empty changed set; the !! only runs when arr is
        // non-null.
        val changed = (0 until (arr?.length() ?: 0)).mapTo(HashSet()) { arr!!.getString(it) }
        // Only frames from the default system carry a usable snapshot.
        val presence = json.optJSONObject("presence")?.takeIf { ChatManager.frameSystemId(json) == null }?.let(PeersApi::presenceFrom)
        // The channel is unlimited, so trySend never fails for capacity and frames queue until
        // consumed.
        friendsEvents.trySend(Event(changed, presence))
    }

    /** Applies [e] to [base]: for uuids in [Event.changed] the event's sets win,
     *  all other uuids keep the base value. Returns [base] unchanged when the
     *  event has no snapshot. */
    fun merge(base: PeersApi.Presence, e: Event): PeersApi.Presence {
        val p = e.presence ?: return base
        val c = e.changed
        // Example: old {a,b}, changed {b,c}, incoming {c} gives {a,c}; b is dropped and c added.
        fun mix(old: Set<String>, incoming: Set<String>): Set<String> = (old - c) + (incoming intersect c)
        return PeersApi.Presence(
            online = mix(base.online, p.online), inactive = mix(base.inactive, p.inactive),
            blocked = mix(base.blocked, p.blocked), closed = mix(base.closed, p.closed),
            // A missing connected set falls back to the online set.
            connected = mix(base.connected ?: base.online, p.connected ?: p.online),
            hiddenLive = mix(base.hiddenLive, p.hiddenLive)
        )
    }

    /** True when the default system advertises push, its socket is open, and
     *  none of [ids] belongs to a known non-default system. */
    fun covers(ids: Collection<String>): Boolean =
        supported.contains("") && SignalingClient.socketForSystem(null).isOpen() &&
                ids.all { ChatManager.knownSystem(it)?.isDefault ?: true }

    /** Poll when push can't cover [ids], or the safety interval has passed since [lastPollAt]. */
    fun pollDue(lastPollAt: Long, ids: Collection<String>): Boolean =
        !covers(ids) || System.currentTimeMillis() - lastPollAt >= SAFETY_INTERVAL_MS
}
