package club.sydelix.shared

import org.json.JSONObject

/**
 * Starts the managers when a profile exists, connects the signaling socket
 * and routes incoming signals to the managers.
 */
object Engine {
    @Volatile
    private var started = false

    /** Connect signaling once, when a profile exists. */
    fun start() {
        // The API base is set before any manager starts, so their first requests reach the
        // configured server; without a profile too, so that device linking polls it.
        Identity.serverBase().takeIf { it.isNotEmpty() }?.let { PeersApi.setBase(it) }
        // The started flag makes repeat calls do nothing until stop; with no profile nothing
        // starts and a later call can try again.
        if (started || !Identity.hasProfile()) return
        started = true
        PeersClubSystems.start()
        AppSettings.start()
        // The hook is installed before E2ee is configured, so keys pinned from then on are stored.
        PeersApi.onPeerKeyPinned = { uuid, pub -> E2ee.storePeerKey(pub, uuid) }
        E2ee.configure()
        E2ee.registerKeyIfNeeded()
        ChatManager.configure()
        FriendManager.start()
        GroupManager.start()
        // The route handler is attached before connecting, so no early frame arrives without a
        // handler.
        SignalingClient.onSignal = ::route
        SignalingClient.connect()
        AppSettings.refresh()
        PeersClubSystems.refreshSystemState()
        // Register our key on every other active system.
        PeersClubSystems.activeRegisteredOthers().forEach(E2ee::registerKeyOn)
    }

    /** Route signals to their managers. */
    private fun route(json: JSONObject) {
        val type = json.optString("type")
        // Learn which system a peer talks over; this runs on every frame.
        ChatManager.frameSystemId(json)?.let { sysId ->
            val sender = json.optString("sender")
            // Never learn from our own echo.
            if (sender.isNotEmpty() && sender != PeersClubSystems.myIdFor(sysId)) {
                // Only frames with a sender that is not our own id on that system are learned
                // from.
                ChatManager.notePeerSystem(sender, sysId)
            }
        }
        when (type) {
            "FRIEND_REQUEST" -> FriendManager.handle(json)
            "FRIEND_ACCEPT" -> FriendManager.handle(json)
            "FRIEND_OFFER_PASS" -> (json.optString("sender").ifEmpty { null })
                ?.let { ChatManager.onFriendOfferPass(it) }
            "UNFRIEND" -> FriendManager.handle(json)
            "NOFRIEND" -> FriendManager.handle(json)
            "GROUP_INVITE" -> GroupManager.handle(json)
            "GROUP_JOIN" -> GroupManager.handle(json)
            "GROUP_DELETED" -> GroupManager.handle(json)
            "GROUP_REMOVED" -> GroupManager.handle(json)
            "GROUP_REJECT" -> GroupManager.handle(json)
            "GROUP_UPDATED" -> GroupManager.handle(json)
            "DEVICE_SYNC" -> DeviceSync.handle(json)
            "LOCATIONS_CHANGED", "OCCUPANCY" -> SignalingClient.heatMapPush.tryEmit(json)
            "PRESENCE_CHANGED" -> PresencePush.onFrame(json)
            "PEER_NEARBY" -> { /* ignored */ }
            else -> when {
                // GROUP_CALL_ must be tested before CALL_, since the broader prefix check would
                // otherwise send group-call frames to CallManager.
                type.startsWith("GROUP_CALL_") -> GroupCallManager.handle(json)
                type.startsWith("CALL_") -> CallManager.handle(json)
                else -> ChatManager.handle(json)
            }
        }
    }

    fun stop() {
        SignalingClient.disconnect()
        E2ee.clear()
        // The flag is cleared last, so start can run again only after disconnect and key clearing.
        started = false
    }
}
