/*
 * Tests PeersApi and the console API check against ApiStub, a local server holding one user,
 * Alice. A free port is found by binding port 0 and closing it again. The stub starts before any
 * test, and the stored server base points at it. The class uses one instance, so @BeforeAll and
 * @AfterAll can be member functions.
 */
package club.sydelix.shared

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.ApiStub
import stubs.StubUser

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApiCheckTest {
    /**
     * Port 0 makes the OS choose a free port; the socket closes right away so the stub can bind
     * that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = ApiStub(port, listOf(StubUser("alice-id", "Alice", "ALICE123")))
    private val base = "http://127.0.0.1:$port/"

    @BeforeAll
    fun up() {
        server.start()
        // The no-argument main run below is expected to print and use this stored base.
        Identity.saveServerBase(base)
    }

    @AfterAll
    fun down() = server.stop()

    @Test
    fun apiCheckPrintsEachRealOutcome() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        // Captures everything main prints. The real stdout comes back in finally, even if main
        // throws.
        try { main() } finally { System.setOut(stdout) }
        val text = out.toString()
        assertTrue(text.contains("base = $base"), text)
        assertTrue(Regex("human_challenge OK: id=\\S+ tiles=9").containsMatchIn(text), text)
        assertTrue(text.contains("stale=true"), text)
        assertTrue(text.contains("pair key symmetric: true"), text)
        assertTrue(text.contains("round trip: 'hello from windows'"), text)
        // Exactly three lines must end in a 64-digit lowercase hex value.
        assertEquals(3, Regex("vector uuids .* → [0-9a-f]{64}").findAll(text).count(), text)
        assertTrue(text.contains("DPAPI wrap available on this host: false"), text)
        assertTrue(text.contains("device link round trip: true"), text)
    }

    @Test
    fun repliesAndFailuresMapToResults() = runBlocking {
        PeersApi.setBase(base)
        // A known code answers 200 with the id; an unknown one 404.
        assertEquals(PeersApi.LookupResult(200, "alice-id", "Alice"), PeersApi.lookupPeerId("alice123"))
        assertEquals(404, PeersApi.lookupPeerId("NOBODY00").code)
        assertFalse(PeersApi.identityStale("alice-id"))
        // success:false and an unknown endpoint both fail.
        assertTrue(PeersApi.getFriends("stranger").isFailure)
        assertThrows(java.io.IOException::class.java) { runBlocking { PeersApi.postAt(base, "no_such_call", JSONObject().put("uuid", "alice-id")) } }
        // The link relay hands a bundle out once.
        PeersApi.postAt(base, "link_device_put", JSONObject().put("code", "C0DE").put("from", "alice-id").put("blob", "Zm9v"))
        assertEquals("alice-id" to "Zm9v", PeersApi.linkDeviceTake("C0DE").getOrThrow())
        // A second take of the same code finds nothing and gives null, not a failure.
        assertNull(PeersApi.linkDeviceTake("C0DE").getOrThrow())

        // Nobody listens on a closed port: calls fail instead of throwing, and nothing counts as stale.
        PeersApi.setBase("http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/")
        assertEquals(0, PeersApi.lookupPeerId("ALICE123").code)
        assertFalse(PeersApi.identityStale("x"))
        assertTrue(PeersApi.getPeer("alice-id", "alice-id").isFailure)
        assertTrue(PeersApi.turnCredentials("alice-id", null).isEmpty())
        // Points the default base back at the stub.
        PeersApi.setBase(base)
    }
}
