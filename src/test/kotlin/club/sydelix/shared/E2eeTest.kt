/*
 * Checks end-to-end sealing of one-to-one chat texts between the library's user and relay sockets
 * that stand in for other clients. Each socket peer seals and opens with one locally made X25519
 * key pair, registered on the test server under every peer id, and with a key derived from the
 * library's public key. The `seal` and `open` helpers build and read frames as random 12-byte
 * nonce followed by AES-GCM output, all base64. The tests register and pin keys first, then
 * exchange texts both ways through `talk`, and finally check which frame types are sealed at all.
 */
package club.sydelix.shared

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.runBlocking
import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Job 5: Alice runs the library; Bob, Carol and Dave are bare relay sockets holding Bob's X25519 key. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class E2eeTest {
    /**
     * One relay server for all tests in the class; PER_CLASS lifecycle lets it live as an instance
     * field and lets `down` be non-static.
     */
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob", "carol-id" to "Carol", "dave-id" to "Dave")
    /**
     * Random 32-byte X25519 private key, made once per test instance and later registered for Bob,
     * Carol and Dave alike.
     */
    private val bobPriv = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
    /**
     * Public half computed from `bobPriv`; its base64 form is what the server stores and what the
     * library pins.
     */
    private val bobPub = ByteArray(32).also { X25519.generatePublicKey(bobPriv, 0, it, 0) }

    /**
     * Logs Alice in when the instance is built, which under PER_CLASS happens once, before any
     * test starts the engine.
     */
    init { TestWorld.login(server, "alice-id", "Alice") }

    @AfterAll
    fun down() { Engine.stop(); server.stop() }

    /**
     * AES-GCM with a 128-bit tag; the nonce given here must be the same one used on the other
     * side.
     */
    private fun gcm(mode: Int, key: javax.crypto.spec.SecretKeySpec, nonce: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, nonce)) }

    /** What [id]'s own client, holding Bob's key pair, seals for Alice and opens from her. */
    private fun pairKey(id: String) = E2ee.deriveKey(bobPriv, Base64.getDecoder().decode(E2ee.publicKeyBase64()), id, "alice-id")!!
    /**
     * Produces base64(nonce ‖ ciphertext ‖ tag). The nonce is fresh for each call so that no two
     * texts reuse a nonce under one key.
     */
    private fun seal(id: String, text: String): String {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return Base64.getEncoder().encodeToString(nonce + gcm(Cipher.ENCRYPT_MODE, pairKey(id), nonce).doFinal(text.toByteArray()))
    }
    /**
     * Reverses `seal`: the first 12 bytes are the nonce, and the rest goes to doFinal, which
     * throws if the tag does not verify.
     */
    private fun open(id: String, sealed: String): String {
        val blob = Base64.getDecoder().decode(sealed)
        return String(gcm(Cipher.DECRYPT_MODE, pairKey(id), blob.copyOf(12)).doFinal(blob, 12, blob.size - 12))
    }

    @Test
    fun aChatTextTravelsSealedAndArrivesReadable() = runBlocking {
        Engine.start()
        // The key is made, stored, and its public half registered.
        assertTrue(Identity.raw().getString("e2eePriv").isNotEmpty())
        // Waits until the server's record for Alice carries exactly the public key the library
        // reports, proving registration finished.
        assertTrue(TestWorld.waitFor { server.users["alice-id"]!!.e2eePub == E2ee.publicKeyBase64() })
        val bobPubB64 = Base64.getEncoder().encodeToString(bobPub)
        // Registers Bob's key on the server; `getOrThrow` turns a failed call into a test failure.
        PeersApi.setE2eeKey("bob-id", bobPubB64).getOrThrow()
        // Bob's key is pinned from the server's reply.
        SystemApi.resolvePeer("bob-id", "alice-id")
        assertEquals(bobPubB64, Identity.raw().getString("e2eePeer_bob-id"))

        // The socket opens only after the key is pinned, so Bob's first frame can already be
        // opened.
        val bob = PeerSocket(server, "bob-id")
        // Both sides must see the connection before any frame is sent, or the frame could be lost.
        assertTrue(TestWorld.waitFor { SignalingClient.getSocketConnected() && server.sockets.containsKey("alice-id") })
        talk(bob)
    }

    /** Alice and [peer] each send a text; both travel sealed and arrive readable. */
    private fun talk(peer: PeerSocket) {
        // Stands in for the peer's client: the text is sealed with the pair key and flagged
        // `e2ee`, so Alice's side has to open it to match.
        peer.send("CHAT_MESSAGE", "alice-id", JSONObject().put("text", seal(peer.id, "see you")).put("e2ee", true).put("msgId", "${peer.id}-in"))
        assertTrue(TestWorld.waitFor { ChatManager.transcript(peer.id).any { it.id == "${peer.id}-in" && it.text == "see you" } })
        // The message is added to the local transcript first, then sent as plain text, so any
        // sealing must happen inside `SignalingClient.send`.
        ChatManager.append(peer.id, ChatMessage("${peer.id}-out", "meet at noon", mine = true, at = System.currentTimeMillis()))
        SignalingClient.send("CHAT_MESSAGE", peer.id, JSONObject().put("text", "meet at noon").put("msgId", "${peer.id}-out"))
        // The `!!` fails the test if no CHAT_MESSAGE reaches the peer.
        val got = peer.next("CHAT_MESSAGE")!!
        assertTrue(got.optBoolean("e2ee"))
        // Decrypting with the peer-side key proves the relay only ever carried ciphertext for this
        // text.
        assertEquals("meet at noon", open(peer.id, got.getString("text")))
    }

    @Test
    fun requestChatsWithNonFriendsAreSealedBothWays() {
        Engine.start()
        // Requires the socket and the registered key before Carol and Dave get keys, so the
        // lookups below see a live server.
        assertTrue(TestWorld.waitFor { SignalingClient.getSocketConnected() && server.users["alice-id"]!!.e2eePub == E2ee.publicKeyBase64() })
        // Carol and Dave get Bob's public key, so the same private key opens texts for all three
        // ids; `runBlocking` is needed because `setE2eeKey` is suspending.
        for (id in listOf("carol-id", "dave-id")) runBlocking { PeersApi.setE2eeKey(id, Base64.getEncoder().encodeToString(bobPub)).getOrThrow() }
        // A peer counts as known once a non-empty pinned key is stored under `e2eePeer_<id>`.
        val known = { id: String -> Identity.raw().getString("e2eePeer_$id").isNotEmpty() }

        // Alice asks Carol: asking looks Carol up.
        val carol = PeerSocket(server, "carol-id")
        ChatManager.startChat("carol-id", "Carol")
        assertNotNull(carol.next("CHAT_REQUEST"))
        assertTrue(TestWorld.waitFor { known("carol-id") })
        carol.send("CHAT_ACCEPT", "alice-id", JSONObject().put("text", "Carol"))
        // Only an ACTIVE chat has a peer to talk to; the accept frame alone is not enough.
        assertTrue(TestWorld.waitFor { ChatManager.activeChat.value?.status == ChatStatus.ACTIVE })
        talk(carol)
        // Ends Carol's chat so Dave's request meets no active chat.
        ChatManager.endChat()

        // Dave asks Alice: the ring looks Dave up.
        val dave = PeerSocket(server, "dave-id")
        dave.send("CHAT_REQUEST", "alice-id", JSONObject().put("text", "Dave"))
        // Both the incoming ring and the pinned key must be present before accepting, so the first
        // text can be sealed.
        assertTrue(TestWorld.waitFor { ChatManager.incoming.value?.peerId == "dave-id" && known("dave-id") })
        ChatManager.acceptIncoming()
        assertNotNull(dave.next("CHAT_ACCEPT"))
        // Completes the handshake Alice started with CHAT_ACCEPT; only after the ack does Dave
        // become the active chat.
        dave.send("CHAT_ACCEPT_ACK", "alice-id")
        assertTrue(TestWorld.waitFor { ChatManager.activeChat.value?.peerId == "dave-id" })
        talk(dave)
    }

    @Test
    fun sealingRules() {
        Engine.start()
        // Pins Bob's key directly, skipping the server, since these rules need no relay.
        E2ee.storePeerKey(Base64.getEncoder().encodeToString(bobPub), "bob-id")
        // Only 1:1 chat texts are sealed; group frames and other types pass as they are.
        val group = JSONObject().put("text", "all").put("groupId", 3)
        E2ee.sealOutgoing(group, "CHAT_MESSAGE", "bob-id")
        val read = JSONObject().put("text", "x")
        E2ee.sealOutgoing(read, "CHAT_READ", "bob-id")
        // Both frames must come back untouched: the group frame because of `groupId`, and the
        // CHAT_READ frame because of its type.
        assertEquals("all" to "x", group.getString("text") to read.getString("text"))
        // Our own sealed frame echoed back opens with the target's key.
        val mine = JSONObject().put("text", "note").put("quotedText", "q")
        // CHAT_EDIT is sealed like a chat text, and `quotedText` is sealed along with `text`.
        E2ee.sealOutgoing(mine, "CHAT_EDIT", "bob-id")
        assertNotEquals("note", mine.getString("text"))
        // With `sender` set to Alice's own id, opening uses the `target`'s key; the call is
        // expected to return true and restore both fields.
        assertTrue(E2ee.openIncoming(mine.put("sender", "alice-id").put("target", "bob-id")))
        assertEquals("note" to "q", mine.getString("text") to mine.getString("quotedText"))
        // A text that doesn't open drops the whole frame.
        assertFalse(E2ee.openIncoming(JSONObject().put("e2ee", true).put("sender", "bob-id").put("text", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")))
    }
}
