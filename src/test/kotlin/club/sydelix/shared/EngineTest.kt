/*
 * Covers the engine's lifecycle and the state it carries. Starting it connects to the relay and
 * routes each incoming frame type to its manager, and stopping it disconnects. Profile, wording
 * and settings are written to the `Prefs` stores a restart would read. Window and map visibility
 * are pushed to the relay's record of this device's socket. The three tests share one server, and
 * each calls `Engine.start()` itself.
 */
package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Jobs 2, 3 and 17: Engine start and routing, profile and settings, window and map state. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EngineTest {
    /**
     * `bluetooth_discovery` is false on the server so the settings test can see the server
     * override the local default.
     */
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob", "carol-id" to "Carol",
        settings = JSONObject().put("bluetooth_discovery", false))

    init { TestWorld.login(server, "alice-id", "Alice") }

    @AfterAll
    fun down() { Engine.stop(); server.stop() }

    /**
     * Counts as connected only when the client flag and the server's socket map agree.
     */
    private fun connected() = TestWorld.waitFor { SignalingClient.getSocketConnected() && server.sockets.containsKey("alice-id") }

    @Test
    fun startConnectsRoutesEveryFrameToItsManagerAndStopDisconnects() {
        Engine.start()
        assertTrue(connected())
        val heat = ArrayList<JSONObject>()
        // Collects heat-map pushes into `heat` on an IO coroutine so the later assertion can
        // search them.
        CoroutineScope(Dispatchers.IO).launch { SignalingClient.heatMapPush.collect { heat.add(it) } }
        val bob = PeerSocket(server, "bob-id")
        val carol = PeerSocket(server, "carol-id")
        // A second socket under Alice's own id marked as device "phone", used to send a
        // DEVICE_SYNC from another device of hers.
        val phone = PeerSocket(server, "alice-id", device = "phone")
        // Shows an offer first so that FRIEND_OFFER_PASS has something to clear; the test checks
        // `friendOffer` turns null.
        ChatManager.presentFriendOffer("bob-id", "Bob")
        // LOCATIONS_CHANGED is not replayed: the collector must be listening before Bob sends it.
        TestWorld.waitFor { SignalingClient.heatMapPush.subscriptionCount.value > 0 }

        // One frame per type, each checked below in its own manager: friend request, group invite
        // card, chat text, offer pass, call ring, heat-map push and mute sync.
        bob.send("FRIEND_REQUEST", "alice-id", JSONObject().put("text", "Bob"))
        bob.send("GROUP_INVITE", "alice-id", JSONObject().put("text", "Bob").put("groupId", 7).put("groupName", "Hikers"))
        bob.send("CHAT_MESSAGE", "alice-id", JSONObject().put("text", "hi").put("msgId", "m1"))
        bob.send("FRIEND_OFFER_PASS", "alice-id")
        bob.send("CALL_REQUEST", "alice-id", JSONObject().put("text", "Bob"))
        bob.send("LOCATIONS_CHANGED", "alice-id")
        phone.send("DEVICE_SYNC", "alice-id", JSONObject().put("syncKind", "mute").put("cardPeer", "carol-id").put("muted", true))

        assertTrue(TestWorld.waitFor { "bob-id" in FriendManager.incomingChatRequests.value })
        assertTrue(TestWorld.waitFor { ChatManager.transcript("bob-id").any { it.groupInvite && it.groupId == 7 } })
        assertTrue(TestWorld.waitFor { ChatManager.transcript("bob-id").any { it.text == "hi" } })
        assertTrue(TestWorld.waitFor { ChatManager.friendOffer.value == null })
        // The call ring must have landed before the group call request is sent; the busy refusal
        // depends on it.
        assertTrue(TestWorld.waitFor { CallManager.incoming.value?.peerId == "bob-id" })
        // Ringing already, so the group call is refused as busy: its manager got it.
        carol.send("GROUP_CALL_REQUEST", "alice-id", JSONObject().put("groupId", 9).put("text", "Carol"))
        // `optInt` returns 0 when the key is missing, so a reject without `groupId` 9 fails too.
        assertEquals(9, carol.next("GROUP_CALL_REJECT")?.optInt("groupId"))
        assertTrue(TestWorld.waitFor { heat.any { it.optString("type") == "LOCATIONS_CHANGED" } })
        // The mute synced from the phone is applied to Carol's card locally.
        assertTrue(TestWorld.waitFor { ContactMute.isMuted("carol-id") })

        // Closes the extra device first so only the engine's own socket remains to watch
        // disappear.
        phone.close()
        Engine.stop()
        assertTrue(TestWorld.waitFor { !server.sockets.containsKey("alice-id") })
        // Checked once with no wait, since the server has already dropped the socket.
        assertFalse(SignalingClient.getSocketConnected())
    }

    @Test
    fun profileAndSettingsPersistAndTheServerSetsBluetoothDiscovery() {
        Engine.start()
        // Waits for the server settings (discovery false) to overwrite the local value.
        assertTrue(TestWorld.waitFor { !AppSettings.bluetoothDiscovery.value })
        Identity.saveAboutMe("walks a lot")
        Identity.saveImageBase64("aW1n")
        // With the friend wording off, `W` picks its second argument and `Wording.apply` rewrites
        // each friend phrase in a sentence.
        Wording.useFriend = false
        assertEquals("Contacts", W("Friends", "Contacts"))
        assertEquals("Removed by your contacts; contact ended", Wording.apply("Unfriended by your friends; friendship ended"))

        // What a restart reads back from the data folder.
        val identity = Prefs("identity")
        assertEquals("alice-id", identity.getString("peerId"))
        assertEquals("walks a lot", identity.getString("aboutMe"))
        assertFalse(identity.getBoolean("useFriendWording", true))
        assertFalse(Prefs("settings").getBoolean("bluetoothDiscovery", true))
        assertEquals("aW1n", Identity.imageBase64())
        Wording.useFriend = true
        assertEquals("Friends", W("Friends", "Contacts"))
        // Turning the wording back on is written through at once.
        assertTrue(Prefs("identity").getBoolean("useFriendWording", false))
    }

    @Test
    fun windowAndMapStateReachTheRelay() {
        Engine.start()
        assertTrue(connected())
        SignalingClient.reportWindowVisible(false)
        SignalingClient.mapVisible(true)
        // Re-read on every poll and matched on this device's id, so other devices under Alice's id
        // are ignored.
        val sock = { server.sockets["alice-id"]!!.first { it.device == Identity.deviceId() } }
        assertTrue(TestWorld.waitFor { !sock().visible && sock().mapOpen })
        SignalingClient.reportWindowVisible(true)
        SignalingClient.mapVisible(false)
        assertTrue(TestWorld.waitFor { sock().visible && !sock().mapOpen })
    }
}
