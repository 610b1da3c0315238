package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Per-contact mute set, persisted locally and mirrored to the server. A local change stays
 * pending until the server confirms it, so [adopt] never overwrites it with a stale server flag.
 */
internal object ContactMute {
    private const val TAG = "ContactMute"

    private val prefs by lazy { Prefs("peer.mute") }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val muted = MutableStateFlow(load("muted"))

    private var pending = load("pending")

    /** Pending keys already re-sent once from [adopt]. */
    private val retried = HashSet<String>()

    private fun load(key: String): Set<String> =
        prefs.getString(key).split('\n').filter { it.isNotBlank() }.toSet()

    fun isMuted(key: String?) = !key.isNullOrEmpty() && key in muted.value

    @Synchronized
    fun setMuted(key: String, on: Boolean) {
        // No-op when the state already matches, so repeated taps neither mark the key pending nor
        // hit the server.
        if (key.isEmpty() || (key in muted.value) == on) return
        muted.value = if (on) muted.value + key else muted.value - key
        pending = pending + key
        // A new change earns its own re-send from adopt().
        retried.remove(key)
        // Persist the pending mark so adopt() keeps this change until the server confirms it.
        save()
        Log.i(TAG, "${key.take(8)} → ${if (on) "muted" else "unmuted"}")
        send(key, on)
        DeviceSync.sendMute(key, on)
    }

    @Synchronized
    fun applyRemote(key: String, on: Boolean) {
        if (key.isEmpty()) return
        // A sibling device's change supersedes any local change still waiting for the server, so
        // the key stops being protected from adopt().
        pending = pending - key
        muted.value = if (on) muted.value + key else muted.value - key
        save()
        Log.i(TAG, "synced from sibling ${key.take(8)} → ${if (on) "muted" else "unmuted"}")
    }

    /**
     * Adopt the server's mute flags. Keys still pending keep their local state; each of them is
     * re-sent to the server once.
     */
    @Synchronized
    fun adopt(flags: Map<String, Boolean>) {
        // An empty server map leaves every local flag untouched.
        if (flags.isEmpty()) return
        var next = muted.value
        for ((key, on) in flags) {
            if (key in pending) {
                // Re-sends the current local state rather than the server's flag, and only once
                // per key, so repeated adopts don't flood the server while the change is
                // unconfirmed.
                if (retried.add(key)) send(key, key in muted.value)
                continue
            }
            next = if (on) next + key else next - key
        }
        if (next != muted.value) {
            muted.value = next
            save()
        }
    }

    private fun send(key: String, on: Boolean) {
        scope.launch {
            val gid = ChatManager.groupIdFrom(key)
            val system = if (gid != null) {
                PeersClubSystems.byId(ChatManager.groupSystemIdFrom(key))?.takeIf { !it.isDefault }
            } else {
                ChatManager.knownSystem(key)
            }
            val myId = system?.peerId ?: Identity.peerId()
            // Without an identity there is nothing to send; the key stays pending and adopt()
            // keeps protecting it.
            if (myId.isEmpty()) return@launch
            val result = if (gid != null) {
                PeersApi.setGroupMuted(myId, gid, on, system)
            } else {
                PeersApi.setFriendMuted(myId, key, on, system)
            }
            Log.i(TAG, "server ${key.take(8)} → ${result.isSuccess} ${result.exceptionOrNull()?.message ?: ""}")
            if (result.isSuccess) {
                synchronized(ContactMute) {
                    // Confirmed only if the local state hasn't changed since the send.
                    if ((key in muted.value) == on) {
                        pending = pending - key
                        save()
                    }
                }
            }
        }
    }

    private fun save() {
        prefs.put("muted", muted.value.joinToString("\n"))
        prefs.put("pending", pending.joinToString("\n"))
    }
}
