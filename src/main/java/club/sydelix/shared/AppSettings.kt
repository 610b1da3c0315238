package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Server-side app settings surfaced to UI/services.
 *
 * Single curated value today:
 *   • `bluetoothDiscovery` — whether BLE peer discovery is offered.
 *
 * Sync model:
 *   • `refresh()` POSTs `settings` to the default system's
 *     signaling (`PeersApi.postAt`), reads the current value, and
 *     mirrors it into prefs + the UI flow. Best-effort — a failed
 *     refresh keeps the persisted value (defaulting to ON).
 *   • `start()` reads the persisted value so the first screen
 *     composition has something to render before the network call
 *     resolves.
 */
object AppSettings {
    private const val TAG = "Settings"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs by lazy { Prefs("settings") }

    val bluetoothDiscovery = MutableStateFlow(true)

    fun start() {
        // Cold-start fast path: use the last persisted value so
        // the first frame doesn't flicker.
        bluetoothDiscovery.value = prefs.getBoolean("bluetoothDiscovery", true)
    }

    private fun seedFromDefaultSystem(force: Boolean = false) {
        // Without force, an already persisted value wins over the system's default.
        if (!force && prefs.contains("bluetoothDiscovery")) return
        val def = PeersClubSystems.defaultSystem() ?: return
        val bt = def.bluetoothDiscovery
        // A null setting on the system record leaves both the prefs and the flow unchanged.
        if (bt != null) {
            prefs.put("bluetoothDiscovery", bt)
            bluetoothDiscovery.value = bt
        }
    }

    /**
     * Re-seeds from the current default system, then triggers a
     * fresh refresh against it.
     */
    fun adoptDefaultSystem() {
        // Forcing overwrites the persisted value so a switch of default system takes effect before
        // the network answer arrives.
        seedFromDefaultSystem(force = true)
        refresh()
    }

    /**
     * Re-pull the curated settings from the default system.
     */
    fun refresh() {
        val def = PeersClubSystems.defaultSystem() ?: return
        scope.launch {
            // A network error or exception yields null and the launch returns quietly, so the
            // persisted value stays in place.
            val j = runCatching {
                PeersApi.postAt(def.url, "settings", JSONObject())
            }.getOrNull() ?: return@launch
            // A reply without success=true is ignored, the same as a failed call.
            if (!j.optBoolean("success")) return@launch

            // A missing field counts as ON, matching the default in start().
            val bt = j.optBoolean("bluetooth_discovery", true)
            if (bt != bluetoothDiscovery.value) {
                Log.i(TAG, "bluetoothDiscovery=$bt")
            }
            // Prefs are written before the flow so that a later start() sees the same value the UI
            // was shown.
            prefs.put("bluetoothDiscovery", bt)
            bluetoothDiscovery.value = bt
            // Mirror onto the per-system record.
            PeersClubSystems.setSystemSettings(def.id, j)
        }
    }
}
