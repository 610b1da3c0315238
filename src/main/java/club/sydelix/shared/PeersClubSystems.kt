package club.sydelix.shared

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The list of systems known on this device, persisted locally.
 *
 * The DEFAULT in the list is the running app's own network (`Identity` + `PeersApi.base`).
 *
 * A REGISTERED system carries its own peer ID (`peerId`).
 *
 * Making a registered system the default (`setDefault`) SWITCHES the identity:
 * identity, server base, socket and keys follow the new default.
 */
object PeersClubSystems {
    const val API_DEFAULT_NAME = "PEERS.CLUB System"
    private const val TAG = "Systems"

    val systems = MutableStateFlow<List<PeersClubSystem>>(emptyList())

    /** bumped when the default or its colour changes → the UI re-tints */
    val themeVersion = MutableStateFlow(0)

    /** fires after the default system (and with it the identity) has switched */
    val defaultChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val identityProfileChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val prefs by lazy { Prefs("systems") }
    private var started = false

    fun start() {
        // Repeat calls are ignored, so load and ensureDefault run once per process.
        if (started) {
            return
        }
        started = true
        load()
        ensureDefault()
    }

    private fun load() {
        prefs.getString("systems")
            .takeIf { it.isNotEmpty() }
            ?.let { raw ->
                runCatching {
                    val arr = JSONArray(raw)
                    // A corrupt stored list leaves systems unchanged (empty at first start);
                    // ensureDefault then adds the running network.
                    systems.value = (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        var sys = PeersClubSystem(
                            id = o.optString("id", UUID.randomUUID().toString()),
                            name = o.optString("name"),
                            url = o.optString("url"),
                            isDefault = o.optBoolean("isDefault"),
                            isActive = o.optBoolean("isActive", true),
                            peerId = o.optString("peerId"),
                            colorHex = o.optString("colorHex").ifEmpty { null },
                            bleSystemId = o.optString("bleId").ifEmpty { null },
                            bluetoothDiscovery = if (o.has("btDiscovery")) o.optBoolean("btDiscovery") else null,
                            discoverable = if (o.has("discoverable")) o.optBoolean("discoverable") else null,
                            openToNew = if (o.has("openToNew")) o.optBoolean("openToNew") else null,
                            profileName = o.optString("profileName").ifEmpty { null },
                            e2eeSalt = o.optString("e2eeSalt").ifEmpty { null },
                        )
                        // This stored colour equals the fallback in colorHexFor, so it is turned
                        // into "no own colour" and later falls back to the same tint.
                        if (sys.colorHex.equals("#DF4B00", ignoreCase = true)) {
                            sys = sys.copy(colorHex = null)
                        }
                        // a base stored in the legacy layout is moved to the product base
                        if (PeersClubProduct.isLegacyDefault(sys.url)) {
                            val healed = normalize("https://api.chatnet.example/")
                            Log.i(
                                TAG,
                                "🌐 ${sys.name}: base ${sys.url} → $healed (legacy layout)",
                            )
                            sys = sys.copy(url = healed)
                        }
                        sys
                    }
                }
            }
        // log colour and state of every system
        systems.value.forEach { s ->
            Log.i(
                TAG,
                "🎨 System ${s.name}: ${s.colorHex ?: "default colour"}${if (s.isDefault) ", default" else ""}${if (s.isActive) "" else ", inactive"}",
            )
        }
    }

    private fun save() {
        // Every save also records the current peer IDs in the registrations.
        prefs.put("systems", systemsJson())
        rememberRegistrations()
    }

    /**
     * The one serialization of the list, used for persisting and for handing the list on.
     */
    fun systemsJson(): String =
        JSONArray().apply {
            systems.value.forEach {
                put(
                    JSONObject()
                        .put("id", it.id)
                        .put("name", it.name)
                        .put("url", it.url)
                        .put("isDefault", it.isDefault)
                        .put("isActive", it.isActive)
                        .put("peerId", it.peerId)
                        .put("colorHex", it.colorHex ?: "")
                        .also { o ->
                            // optional fields are omitted when unknown, not written as null
                            it.bleSystemId?.let { o.put("bleId", it) }
                            it.bluetoothDiscovery?.let { o.put("btDiscovery", it) }
                            it.discoverable?.let { o.put("discoverable", it) }
                            it.openToNew?.let { o.put("openToNew", it) }
                            it.profileName?.let { o.put("profileName", it) }
                            it.e2eeSalt?.let { o.put("e2eeSalt", it) }
                        },
                )
            }
        }.toString()

    // ── registrations, remembered apart from the list ────────────────────────
    //
    // Peer IDs are kept by normalized, lower-cased base URL, so they survive a
    // system leaving the list.

    private const val REG_KEY = "registrations"

    fun storedRegistrations(): Map<String, String> =
        prefs.getString(REG_KEY)
            .takeIf { it.isNotEmpty() }
            ?.let { raw ->
                runCatching {
                    val o = JSONObject(raw)
                    // Non-string values come back as their string form; unparsable JSON gives an
                    // empty map.
                    o.keys().asSequence().associateWith { o.optString(it) }
                }.getOrNull()
            }
            .orEmpty()

    /** identity registered on this system, if it ever was */
    fun storedRegistration(url: String): String? =
        storedRegistrations()[normalize(url).lowercase()]

    private fun writeRegistrations(map: Map<String, String>) {
        // Rewrites the whole map each time; keys are expected already normalized and lower-cased.
        prefs.put(REG_KEY, JSONObject().apply { map.forEach { (k, v) -> put(k, v) } }.toString())
    }

    /** every registered system leaves a trace */
    private fun rememberRegistrations() {
        val map = storedRegistrations().toMutableMap()
        // Entries are only added or overwritten, never removed, so a peer ID survives its system
        // leaving the list until forgetRegistration drops it.
        systems.value.forEach { s -> peerIdFor(s).takeIf { it.isNotEmpty() }?.let { map[normalize(s.url).lowercase()] = it } }
        writeRegistrations(map)
    }

    /** drops the remembered registration for this base */
    fun forgetRegistration(url: String) {
        val map = storedRegistrations().toMutableMap()
        map.remove(normalize(url).lowercase())
        writeRegistrations(map)
    }

    /**
     * Seeds the list and the registrations from a link, only while nothing is stored yet.
     */
    fun seedFromLink(
        systemsJson: String,
        registrationsJson: String,
    ) {
        // Only acts while nothing is stored yet, so a link can never overwrite an existing list.
        if (systemsJson.isNotEmpty() && prefs.getString("systems").isEmpty()) {
            prefs.put("systems", systemsJson)
            if (registrationsJson.isNotEmpty()) {
                prefs.put("registrations", registrationsJson)
            }
            // the default's base → the very first calls already hit the right server
            runCatching {
                val arr = JSONArray(systemsJson)
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // If several entries are flagged default, the last one processed sets the
                    // base.
                    if (o.optBoolean("isDefault")) {
                        // a legacy base is replaced by the product base
                        val stored = o.optString("url")
                        val base =
                            normalize(
                                if (PeersClubProduct.isLegacyDefault(stored)) "https://api.chatnet.example/" else stored,
                            ) + "/"
                        PeersApi.base = base
                        Identity.saveServerBase(base)
                        Log.i(TAG, "🌐 ${arr.length()} system(s) from the phone — default ${o.optString("name")}")
                    }
                }
            }
            // Reloading heals legacy bases and colours of the seeded list; the seeded raw JSON is
            // written again only on the next save.
            load()
            themeVersion.value++
        }
    }

    /**
     * The first active, non-default system whose server knows this peer (`check_peer`), or null.
     */
    suspend fun anyOtherRecognises(uuid: String): PeersClubSystem? {
        // Servers are asked in list order; a failing or unreachable one is skipped, not treated as
        // "unknown".
        for (sys in systems.value.filter { !it.isDefault && it.isActive }) {
            val json =
                runCatching {
                    PeersApi.postAt(sys.url, "check_peer", JSONObject().put("uuid", uuid))
                }.getOrNull() ?: continue
            // A missing "exists" field counts as not recognised.
            if (json.has("exists") && json.getBoolean("exists")) {
                return sys
            }
        }
        return null
    }

    private fun ensureDefault() {
        // A saved list that already has a default is never prepended a second one.
        if (systems.value.any { it.isDefault }) {
            return
        }
        // The running base is stored without trailing slash, matching the registration keys.
        val base = normalize(PeersApi.base)
        systems.value =
            listOf(
                PeersClubSystem(
                    name = API_DEFAULT_NAME,
                    url = base,
                    isDefault = true,
                    isActive = true,
                ),
            ) + systems.value
        save()
    }

    /** strips trailing slashes and a trailing `/v1` or `/ws` segment */
    fun normalize(entered: String): String {
        var b = entered.trim()
        while (b.endsWith("/")) {
            b = b.dropLast(1)
        }
        if (b.endsWith("/v1")) {
            b = b.dropLast(3)
        }
        if (b.endsWith("/ws")) {
            b = b.dropLast(3)
        }
        while (b.endsWith("/")) {
            b = b.dropLast(1)
        }
        return b
    }

    fun defaultSystem(): PeersClubSystem? = systems.value.firstOrNull { it.isDefault }

    /** true unless a default exists and is inactive */
    fun defaultActive(): Boolean = defaultSystem()?.isActive ?: true

    fun byId(id: String?): PeersClubSystem? = id?.let { wanted -> systems.value.firstOrNull { it.id == wanted } }

    /**
     * Every peer ID we own: those of the systems in the list plus the remembered registrations.
     */
    fun ownIds(): Set<String> =
        (
            systems.value.map { peerIdFor(it) } +
                storedRegistrations().values
        ).filterTo(HashSet()) { it.isNotEmpty() }

    /**
     * The identity on a system: the default uses the running identity, a registered system its own `peerId`.
     */
    fun peerIdFor(system: PeersClubSystem): String = if (system.isDefault) Identity.peerId() else system.peerId

    /** the identity on this system (unknown system: the running identity) */
    fun myIdFor(systemId: String?): String {
        val sys = byId(systemId) ?: return Identity.peerId()
        return peerIdFor(sys)
    }

    /** The active non-default systems that have an identity. */
    fun activeRegisteredOthers(): List<PeersClubSystem> = systems.value.filter { !it.isDefault && it.isActive && it.peerId.isNotEmpty() }

    /** number of systems that have an identity */
    fun registeredCount(): Int = systems.value.count { peerIdFor(it).isNotEmpty() }

    /**
     * Adopt a system's settings from the server:
     *  - `ble_system_id` → the UUID scanned for it
     *  - `bluetooth_discovery` → whether it is searched at all
     *  - `e2ee_salt` → the salt for pair encryption
     */
    fun setSystemSettings(
        id: String,
        json: JSONObject,
    ) {
        // server-sent UUID, uppercased; malformed → absent
        val ble =
            json
                .optString("ble_system_id")
                .trim()
                .takeIf { it.isNotEmpty() }
                ?.runCatching { UUID.fromString(this).toString().uppercase() }
                ?.getOrNull()
        // A missing flag means discovery stays on.
        val bt = json.optBoolean("bluetooth_discovery", true)
        val cur = byId(id) ?: return
        PresencePush.record(id.takeUnless { cur.isDefault }, json.optBoolean("presence_push"))
        // a sent salt is adopted (blank → none); without the field the stored one stays
        val salt =
            if (json.has("e2ee_salt")) {
                json.optString("e2ee_salt").trim().takeIf { it.isNotEmpty() }
            } else {
                cur.e2eeSalt
            }
        // Nothing is saved or logged when all three values are unchanged.
        if (cur.bleSystemId == ble && cur.bluetoothDiscovery == bt && cur.e2eeSalt == salt) {
            return
        }
        // update() re-applies the change if the list was edited meanwhile, so that edit is not lost.
        systems.update { list ->
            list.map { s ->
                if (s.id == id) s.copy(bleSystemId = ble, bluetoothDiscovery = bt, e2eeSalt = salt) else s
            }
        }
        save()
        Log.i(TAG, "📡 ${cur.name}: E2EE salt " + (salt ?: "product default"))
        // pair keys are bound to the salt
        if (cur.e2eeSalt != salt) {
            E2ee.forgetPairKeys()
        }
    }

    /**
     * Fetch a system's `settings` and adopt them. Best-effort and silent — a failure keeps what is stored.
     */
    suspend fun refreshSystemSettings(system: PeersClubSystem) {
        val json =
            runCatching {
                PeersApi.postAt(system.url, "settings", JSONObject())
            }.getOrNull()
                ?.takeIf { it.optBoolean("success") }
                ?: return
        setSystemSettings(system.id, json)
    }

    /**
     * "Open to new": the default keeps it with the identity, other systems in their row (unknown → open).
     */
    fun openToNew(system: PeersClubSystem): Boolean =
        if (system.isDefault) Identity.openToFriends() else byId(system.id)?.openToNew ?: true

    suspend fun setOpenToNew(
        system: PeersClubSystem,
        open: Boolean,
    ) {
        val me = peerIdFor(system)
        if (me.isEmpty()) {
            return
        }
        // The default keeps this flag on the identity, not in its row.
        if (system.isDefault) {
            Identity.saveOpenToFriends(open)
            PeersApi.updateOpenToFriends(me, open)
            return
        }
        // The local row is updated before the server call, so a failed request still leaves the
        // local choice stored.
        systems.value = systems.value.map { s -> if (s.id == system.id) s.copy(openToNew = open) else s }
        save()
        val ok =
            runCatching {
                PeersApi
                    .postAt(
                        system.url,
                        "update_open_to_friends",
                        JSONObject().put("uuid", me).put("is_open_for_new", open),
                    )
            }.getOrNull()
                ?.optBoolean("success") == true
        Log.i(TAG, "🌐 open to new on ${system.name} → $open " + if (ok) "OK" else "failed")
    }

    /**
     * Sync the own profile name and "open to new" of a non-default system from its `peer` record.
     */
    suspend fun refreshMyFlags(system: PeersClubSystem) {
        if (system.isDefault) {
            return
        }
        val me = peerIdFor(system)
        if (me.isEmpty()) {
            return
        }
        val json =
            runCatching {
                PeersApi.postAt(system.url, "peer", JSONObject().put("uuid", me).put("caller_uuid", me))
            }.getOrNull()
                ?.takeIf { it.optBoolean("success") } ?: return
        json.optString("name").takeIf { it.isNotEmpty() }?.let { setProfileName(system.id, it) }
        // only a value actually sent is adopted
        if (json.has("is_open_for_new") && !json.isNull("is_open_for_new")) {
            val open = json.optBoolean("is_open_for_new", true)
            // Saves only on a real change.
            if (byId(system.id)?.openToNew != open) {
                systems.update { list -> list.map { s -> if (s.id == system.id) s.copy(openToNew = open) else s } }
                save()
            }
        }
    }

    fun setProfileName(
        id: String,
        name: String,
    ) {
        val cur = byId(id) ?: return
        if (cur.profileName == name) {
            return
        }
        systems.update { list -> list.map { if (it.id == id) it.copy(profileName = name) else it } }
        save()
    }

    /**
     * The user's own name on this system: the identity's name on the default, the cached profile name elsewhere.
     */
    fun myNameOn(system: PeersClubSystem): String =
        if (system.isDefault) Identity.name() else system.profileName.orEmpty()

    // for the switcher: the default plus the active systems with an identity
    fun selectableSystems(): List<PeersClubSystem> = listOfNotNull(defaultSystem()) + activeRegisteredOthers()

    /** refreshes settings and own flags of the active registered systems in the background */
    fun refreshSystemState() {
        val others = activeRegisteredOthers()
        // The list is captured before launch; systems added while refreshing are skipped, and each
        // system is refreshed one after another.
        CoroutineScope(Dispatchers.IO).launch {
            others.forEach { sys ->
                refreshSystemSettings(sys)
                refreshMyFlags(sys)
            }
        }
    }

    fun add(
        name: String,
        url: String,
    ): PeersClubSystem {
        val sys = PeersClubSystem(name = name.trim(), url = normalize(url), isDefault = false, isActive = true)
        systems.value = systems.value + sys
        save()
        return sys
    }

    fun rename(
        id: String,
        name: String,
    ) {
        systems.value = systems.value.map { if (it.id == id) it.copy(name = name.trim()) else it }
        save()
    }

    fun setActive(
        id: String,
        active: Boolean,
    ) {
        val target = systems.value.firstOrNull { it.id == id } ?: return
        // deactivating the default hands the default to the next active system with an identity
        if (!active && target.isDefault) {
            // The heir is looked up and made default before the target is deactivated; the
            // deactivation below still runs when no heir exists, leaving an inactive default.
            val heir = nextActiveRegistered(systems.value.indexOf(target))
            if (heir != null) {
                Log.i(TAG, "🌐 default ${target.name} deactivated → ${heir.name} becomes the default")
                setDefault(heir.id)
            }
        }
        systems.value = systems.value.map { if (it.id == id) it.copy(isActive = active) else it }
        save()
        systemsChanged()
    }

    /** the next active system WITH an identity after the index, wrapping around */
    private fun nextActiveRegistered(after: Int): PeersClubSystem? {
        val list = systems.value
        // A single system has nobody to hand over to, and -1 from indexOf means the target is not
        // in the list.
        if (list.size < 2 || after < 0) return null
        for (step in 1 until list.size) {
            // Wraps around the list: with 4 systems and after = 2 the candidates are at 3, 0 and
            // 1, and the start itself is never returned.
            val cand = list[(after + step) % list.size]
            if (cand.isActive && cand.peerId.isNotEmpty()) return cand
        }
        return null
    }

    /** refresh friends and system sockets; failures are ignored */
    private fun systemsChanged() {
        runCatching { FriendManager.refresh() }
        runCatching { ChatManager.syncSystemSockets() }
        // A system given an identity (or activated) since start gets our key too, as Engine.start
        // does for those known then.
        activeRegisteredOthers().forEach(E2ee::registerKeyOn)
    }

    /** only an inactive system can be deleted, and never the last one */
    fun delete(id: String) {
        val target = systems.value.firstOrNull { it.id == id } ?: return
        // An active system or the only remaining one is kept; deletion is silently ignored.
        if (systems.value.size <= 1 || target.isActive) return
        systems.value = systems.value.filter { it.id != id }
        save()
        // Deleting a non-default normally leaves the default in place; a substitute is only picked
        // if the list somehow had none.
        if (!target.isDefault) {
            if (systems.value.none { it.isDefault }) ensureDefaultAfterDelete()
        } else {
            ensureDefaultAfterDelete()
        }
        systemsChanged()
    }

    // default was deleted → substitute as default:
    // first active system with an identity, else the first with an identity, else the first one
    private fun ensureDefaultAfterDelete() {
        // With one system left it is forced active, so the survivor is never an inactive default.
        if (systems.value.size == 1) {
            systems.value = systems.value.map { it.copy(isActive = true) }
            save()
        }
        val heir = systems.value.firstOrNull { it.isActive && it.peerId.isNotEmpty() } ?: systems.value.firstOrNull { it.peerId.isNotEmpty() } ?: systems.value.firstOrNull() ?: return
        // Only a heir with an identity goes through setDefault; setDefault refuses an empty
        // peerId, so the flag is moved by hand instead.
        if (heir.peerId.isNotEmpty()) {
            setDefault(heir.id)
        } else {
            // nothing to switch to → pick the heir without a runtime switch
            systems.value = systems.value.map { it.copy(isDefault = it.id == heir.id) }
            save()
            themeVersion.value++
        }
        Log.i(TAG, "🌐 default deleted → ${heir.name} is the default now")
    }

    /**
     * Removes a system from the local list.
     */
    fun removeDeleted(id: String) {
        systems.value = systems.value.filter { it.id != id }
        save()
        systemsChanged()
    }

    /**
     * Stores the own identity on a registered system.
     */
    fun setPeerId(
        id: String,
        peerId: String,
    ) {
        systems.value = systems.value.map { if (it.id == id) it.copy(peerId = peerId) else it }
        save()
        systemsChanged()
    }

    /** free system colour (or reset to default by null) — case-insensitive */
    fun setColor(
        id: String,
        hex: String?,
    ) {
        // Compared case-insensitively: "#abcdef" and "#ABCDEF" count as the same colour.
        if (byId(id)?.colorHex.equals(hex, ignoreCase = true)) {
            return
        }
        // Kept as a separate check: both null means nothing changes.
        if (byId(id)?.colorHex == null && hex == null) {
            return
        }
        systems.value = systems.value.map { if (it.id == id) it.copy(colorHex = hex) else it }
        save()
        // the theme follows when the default's colour changes
        if (byId(id)?.isDefault == true) {
            themeVersion.value++
        }
    }

    /** tint for the system (unknown: the default's): its own colour, else the product fallback hex. */
    fun colorHexFor(systemId: String?): String = (byId(systemId) ?: defaultSystem())?.colorHex ?: "#DF4B00"

    /**
     * Making a registered system the default = SWITCHING THE IDENTITY:
     * the registered system becomes default, the old default keeps the outgoing
     * peer ID, server base + identity + socket switch.
     */
    fun setDefault(id: String) {
        val target = systems.value.firstOrNull { it.id == id } ?: return
        // Only a non-default system with its own peerId can take over; switching to an empty
        // identity would leave the runtime without a peer ID.
        if (target.isDefault || target.peerId.isEmpty()) {
            return
        }
        val oldDefault = defaultSystem()
        val oldIdentity = Identity.peerId()
        // move the group conversations of the old default to the new one
        runCatching { ChatManager.rekeyGroupConversations(oldDefault?.id, id) }
        systems.value =
            systems.value.map { s ->
                when {
                    // The outgoing default is handed the running identity as its own peerId before
                    // the switch, so that identity stays reachable as a registered system and
                    // still counts in ownIds().
                    s.isDefault -> s.copy(isDefault = false, peerId = oldIdentity)
                    s.id == id -> s.copy(isDefault = true)
                    else -> s
                }
            }
        save()
        // The list is saved before the identity switches; peerIdFor() reads Identity for the
        // default, so between these steps the new default briefly reports the old running
        // identity.
        Identity.switchIdentity(target.peerId)
        // the new default's server becomes the runtime base
        PeersApi.base = target.apiBase
        Identity.saveServerBase(target.apiBase)
        Log.i(TAG, "🌐 default → ${target.name} as ${target.peerId.take(8)}…")
        switchedRuntime()
    }

    /**
     * Makes `owner` the default under the running identity; the old default gets back
     * the identity remembered for its base (if any other than the running one).
     */
    fun repairDefault(owner: PeersClubSystem) {
        val mine = Identity.peerId()
        val oldDefault = defaultSystem() ?: return
        // Nothing happens when no identity is running or owner already is the default.
        if (mine.isNotEmpty() && oldDefault.id != owner.id) {
            // The old default gets back the identity remembered for its base, but never the
            // running one, which now belongs to owner; with nothing remembered it is left with an
            // empty peerId.
            val oldReal = storedRegistration(oldDefault.url)?.takeIf { it != mine } ?: ""
            runCatching { ChatManager.rekeyGroupConversations(oldDefault.id, owner.id) }
            systems.value =
                systems.value.map { s ->
                    when (s.id) {
                        oldDefault.id -> s.copy(isDefault = false, peerId = oldReal)
                        owner.id -> s.copy(isDefault = true, peerId = mine)
                        else -> s
                    }
                }
            save()
            PeersApi.base = owner.apiBase
            Identity.saveServerBase(owner.apiBase)
            Log.i(TAG, "🌐 default repaired → ${owner.name} (it knows ${mine.take(8)}…; ${oldDefault.name} did not)")
            switchedRuntime()
        }
    }

    private fun switchedRuntime() {
        // reconnect and register the key as the new identity
        SignalingClient.disconnect()
        SignalingClient.connect()
        E2ee.registerKeyIfNeeded()
        themeVersion.value++
        AppSettings.adoptDefaultSystem()
        systemsChanged()
        reconcileIdentityProfile()
        // tryEmit with a buffer of one never suspends; if no collector keeps up, the signal can be
        // lost.
        defaultChanged.tryEmit(Unit)
    }

    /** lets listeners reload the running identity's profile, in the background */
    fun reconcileIdentityProfile() {
        val me = Identity.peerId()
        // Without a running identity there is no profile to reload.
        if (me.isEmpty()) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            identityProfileChanged.emit(Unit)
        }
    }

    /** makes the first active registered system the default and removes the old default */
    fun promoteAfterDelete(): PeersClubSystem? {
        val dead = defaultSystem() ?: return null
        val heir = activeRegisteredOthers().firstOrNull() ?: return null
        setDefault(heir.id)
        // The old default is removed only after setDefault, which has already given it the
        // outgoing identity; removal therefore drops that identity from the list, though it stays
        // in the remembered registrations.
        removeDeleted(dead.id)
        return heir
    }
}
