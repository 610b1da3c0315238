package club.sydelix.shared

import kotlinx.coroutines.delay
import org.json.JSONObject

/** Posts a fresh location every 30 seconds while the live-location share is active. */
suspend fun ChatManager.runLiveUpdates(msgId: String, until: Double, peerId: String) {
    // Null so the first fix is always posted.
    var lastPosted: Pair<Double, Double>? = null
    while (true) {
        val live = ChatManager.liveShare.value
        if (live?.msgId != msgId) break
        if (System.currentTimeMillis() / 1000.0 >= until) break
        // Post cadence is fixed at 30s.
        delay(30_000)
        // The share may have stopped or been replaced during the wait, so nothing is posted for a
        // stale message.
        if (ChatManager.liveShare.value?.msgId != msgId) break
        // A throwing or absent provider skips this tick without ending the share.
        val loc = runCatching { ChatManager.locationProvider?.invoke() }.getOrNull() ?: continue
        // Continue, not break; the check at the loop top ends it.
        if (ChatManager.liveShare.value?.msgId != msgId) continue
        if (loc == lastPosted) continue  // skip the no-op network post when the position didn't move
        lastPosted = loc
        val (lat, lng) = loc
        ChatManager.update(peerId, msgId) { it.copy(latitude = lat, longitude = lng) }
        val upd = JSONObject().put("msgId", msgId).put("latitude", lat).put("longitude", lng)
        ChatManager.groupIdFrom(peerId)?.let { upd.put("groupId", it) }
        SignalingClient.send("LOCATION_UPDATE", peerId, upd)
    }
    // If this share is still the active one (it ran out of time), stop it locally.
    if (ChatManager.liveShare.value?.msgId == msgId) ChatManager.stopLiveLocation()
}
