package club.sydelix.shared

import org.json.JSONObject
import java.util.UUID

/**
 * A user's own linked devices: same-user frames the server relays between
 * their peerIds.
 */
object DeviceSync {
    private val prefs: Prefs by lazy { Prefs("deviceSync") }
    private const val CATCH_UP_DONE = "historyCatchUpDone"

    /** Forget that catch-up was done, so the next socket open asks again. */
    fun resetHistoryCatchUp() {
        prefs.put(CATCH_UP_DONE, false)
    }

    /** Ask other devices for canonical history exactly once per local wipe. */
    fun onDefaultSocketOpen() {
        // Once a request has gone out, later socket opens skip it until resetHistoryCatchUp clears
        // the flag.
        if (prefs.getBoolean(CATCH_UP_DONE, false)) return
        val me = Identity.peerId()
        // Without a peerId there is no sender to relay between, so nothing is sent and the flag
        // stays unset.
        if (me.isEmpty()) return
        val sent = SignalingClient.send(
            "DEVICE_SYNC",
            me,
            JSONObject()
                .put("syncKind", "historyRequest")
                .put("msgId", UUID.randomUUID().toString()),
        )
        // The flag is set only when the send succeeded, so a failed send is retried on the next
        // socket open.
        if (sent) {
            prefs.put(CATCH_UP_DONE, true)
            Log.i("DeviceSync", "\uD83D\uDCDC History: catch-up requested from my other devices")
        }
    }

    /**
     * Plain notice with no payload; receivers act on the kind alone, such as reloading groups or
     * friends.
     */
    fun send(kind: String) {
        val me = Identity.peerId()
        if (me.isEmpty()) return
        SignalingClient.send(
            "DEVICE_SYNC",
            me,
            JSONObject().put("syncKind", kind).put("msgId", UUID.randomUUID().toString()),
        )
    }

    /** A per-device mute or unmute, carrying which person it applies to. */
    fun sendMute(key: String, muted: Boolean) {
        val me = Identity.peerId()
        // An empty key would name no person, so the mute is not sent.
        if (me.isEmpty() || key.isEmpty()) return
        SignalingClient.send(
            "DEVICE_SYNC",
            me,
            JSONObject()
                .put("syncKind", "mute")
                .put("msgId", UUID.randomUUID().toString())
                .put("cardPeer", key)
                .put("muted", muted),
        )
    }

    /** Mirror one local history entry to this user's other online devices. */
    fun sendHistory(ev: HistoryEvent, syncKind: String = "history") {
        val me = Identity.peerId()
        // Chat entries are not mirrored live; only catch-up carries them.
        if (me.isEmpty() || (ev.kind == HistoryKind.CHAT && syncKind == "history")) return
        // Times go out in seconds: an at of 1500 ms is sent as 1.5.
        val payload = JSONObject()
            .put("syncKind", syncKind)
            .put("msgId", UUID.randomUUID().toString())
            .put("historyId", ev.id)
            .put("historyKind", ev.kind.name)
            .put("cardPeer", ev.peerId)
            .put("text", ev.name)
            .put("historyAt", ev.at / 1000.0)
        ev.action?.let { payload.put("historyAction", it) }
        ev.avatarB64?.let { payload.put("imageData", it) }
        SignalingClient.send("DEVICE_SYNC", me, payload)
    }

    fun handle(json: JSONObject) {
        // Unknown or missing kinds are ignored.
        when (json.optString("syncKind")) {
            "groups" -> GroupManager.load()
            "friends" -> FriendManager.refresh()
            "mute" -> (json.optString("cardPeer").ifEmpty { null })?.let {
                ContactMute.applyRemote(it, json.optBoolean("muted"))
            }
            "history" -> HistoryStore.insertRemote(json)
            "historyCatchUp" -> HistoryStore.insertRemote(json, true)
            "historyRequest" -> sendHistoryCatchUp()
        }
    }

    private fun sendHistoryCatchUp() {
        // History must be loaded first, or an unopened store would answer with nothing.
        HistoryStore.ensureLoaded()
        val history = HistoryStore.events.value
        Log.i("DeviceSync", "\uD83D\uDCDC History: catch-up — sending ${history.size} entries to my other devices")
        // Each entry goes as its own frame, chat entries included because the kind is
        // historyCatchUp.
        history.forEach { sendHistory(it, "historyCatchUp") }
    }
}
