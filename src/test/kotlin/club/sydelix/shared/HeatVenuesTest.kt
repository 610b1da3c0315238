package club.sydelix.shared

import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.startMapStubs

class HeatVenuesTest {
    // Empties the in-memory cache, as a restart would, so the next fetch must go to disk.
    private fun forgetMemory() =
        (HeatVenues::class.java.getDeclaredField("memCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @Test
    fun venuesComeFromTheStandInAndAreCachedOnDisk() = runBlocking {
        File(DesktopPlatform.cacheDir, "venues").deleteRecursively()
        forgetMemory()
        val server = startMapStubs(0, File("stubs/places.json"))
        val base = "http://127.0.0.1:${server.address.port}/"
        Identity.saveOverpassMirrors(base + "api/interpreter")
        Identity.saveNominatimBase(base)

        // Alexanderplatz, 1 km: two pubs; a restaurant, an unnamed bar and farther places stay out.
        val venues = HeatVenues.fetch(52.5219, 13.4132, 1000.0)
        assertEquals(setOf("Zum Nußbaum", "Hofbräu Berlin"), venues?.map { it.name }?.toSet())
        assertEquals("München, Bayern, Deutschland", HeatVenues.findCity("münchen")?.name)
        server.stop(0)

        forgetMemory()
        assertEquals(venues, HeatVenues.fetch(52.5219, 13.4132, 1000.0))
        // Older than the 24 h TTL, with the service down, the disk copy is still used.
        File(DesktopPlatform.cacheDir, "venues").listFiles()!!.forEach {
            assertTrue(it.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000))
        }
        forgetMemory()
        assertEquals(venues, HeatVenues.fetch(52.5219, 13.4132, 1000.0))
    }

    @Test
    fun heatMapFramesFromTheRelayReachThePushFlow() = runBlocking {
        val server = TestWorld.server("alice" to "Alice", "bob" to "Bob")
        TestWorld.login(server, "alice", "Alice")
        Engine.start()
        assertTrue(TestWorld.waitFor { server.sockets.containsKey("alice") })
        // UNDISPATCHED runs the coroutine up to its suspension in first() right away. On
        // runBlocking's single thread, a normal start would only begin collecting at the await,
        // after the frame was sent.
        val got = async(start = CoroutineStart.UNDISPATCHED) { SignalingClient.heatMapPush.first() }
        PeerSocket(server, "bob").send("OCCUPANCY", "alice", JSONObject().put("count", 3))
        assertEquals(3, withTimeout(5000) { got.await() }.optInt("count"))
        Engine.stop()
        server.stop()
    }
}
