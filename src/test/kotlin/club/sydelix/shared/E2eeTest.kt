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
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Job 5: Alice runs the library; Bob is a bare relay socket holding his own X25519 key. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class E2eeTest {
    private val server = TestWorld.server("alice-id" to "Alice", "bob-id" to "Bob")
    private val bobPriv = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
    private val bobPub = ByteArray(32).also { X25519.generatePublicKey(bobPriv, 0, it, 0) }

    init { TestWorld.login(server, "alice-id", "Alice") }

    @AfterAll
    fun down() { Engine.stop(); server.stop() }

    private fun gcm(mode: Int, key: javax.crypto.spec.SecretKeySpec, nonce: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, nonce)) }

    @Test
    fun aChatTextTravelsSealedAndArrivesReadable() = runBlocking {
        Engine.start()
        // The key is made, stored, and its public half registered.
        assertTrue(Identity.raw().getString("e2eePriv").isNotEmpty())
        assertTrue(TestWorld.waitFor { server.users["alice-id"]!!.e2eePub == E2ee.publicKeyBase64() })
        val bobPubB64 = Base64.getEncoder().encodeToString(bobPub)
        PeersApi.setE2eeKey("bob-id", bobPubB64).getOrThrow()
        // Bob's key is pinned from the server's reply.
        SystemApi.resolvePeer("bob-id", "alice-id")
        assertEquals(bobPubB64, Identity.raw().getString("e2eePeer_bob-id"))

        val bob = PeerSocket(server, "bob-id")
        assertTrue(TestWorld.waitFor { SignalingClient.getSocketConnected() && server.sockets.containsKey("alice-id") })
        val key = E2ee.deriveKey(bobPriv, Base64.getDecoder().decode(E2ee.publicKeyBase64()), "bob-id", "alice-id")!!
        SignalingClient.send("CHAT_MESSAGE", "bob-id", JSONObject().put("text", "meet at noon").put("msgId", "a1"))
        val got = bob.next("CHAT_MESSAGE")!!
        assertTrue(got.optBoolean("e2ee"))
        val blob = Base64.getDecoder().decode(got.getString("text"))
        assertEquals("meet at noon", String(gcm(Cipher.DECRYPT_MODE, key, blob.copyOf(12)).doFinal(blob, 12, blob.size - 12)))

        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sealed = Base64.getEncoder().encodeToString(nonce + gcm(Cipher.ENCRYPT_MODE, key, nonce).doFinal("see you".toByteArray()))
        bob.send("CHAT_MESSAGE", "alice-id", JSONObject().put("text", sealed).put("e2ee", true).put("msgId", "b1"))
        assertTrue(TestWorld.waitFor { ChatManager.transcript("bob-id").any { it.id == "b1" && it.text == "see you" } })
    }

    @Test
    fun sealingRules() {
        Engine.start()
        E2ee.storePeerKey(Base64.getEncoder().encodeToString(bobPub), "bob-id")
        // Only 1:1 chat texts are sealed; group frames and other types pass as they are.
        val group = JSONObject().put("text", "all").put("groupId", 3)
        E2ee.sealOutgoing(group, "CHAT_MESSAGE", "bob-id")
        val read = JSONObject().put("text", "x")
        E2ee.sealOutgoing(read, "CHAT_READ", "bob-id")
        assertEquals("all" to "x", group.getString("text") to read.getString("text"))
        // Our own sealed frame echoed back opens with the target's key.
        val mine = JSONObject().put("text", "note").put("quotedText", "q")
        E2ee.sealOutgoing(mine, "CHAT_EDIT", "bob-id")
        assertNotEquals("note", mine.getString("text"))
        assertTrue(E2ee.openIncoming(mine.put("sender", "alice-id").put("target", "bob-id")))
        assertEquals("note" to "q", mine.getString("text") to mine.getString("quotedText"))
        // A text that doesn't open drops the whole frame.
        assertFalse(E2ee.openIncoming(JSONObject().put("e2ee", true).put("sender", "bob-id").put("text", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")))
    }
}
