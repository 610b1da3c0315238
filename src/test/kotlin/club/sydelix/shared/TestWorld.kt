package club.sydelix.shared

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import stubs.ApiStub
import stubs.StubUser

/**
 * One test class's world: a stand-in server on a free port and this JVM's user (the managers are
 * singletons, so each test class runs in its own JVM) with a fresh data folder pointed at it.
 */
object TestWorld {
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Starts a stand-in knowing [users] (uuid to name; the code is the name upper-cased). */
    fun server(vararg users: Pair<String, String>, settings: JSONObject = JSONObject()): ApiStub =
        ApiStub(freePort(), users.map { (id, name) -> StubUser(id, name, name.uppercase()) }, settings).start()

    /** Wipes the data folder and saves the profile [id]/[name] with [server] as its server base. */
    fun login(server: ApiStub, id: String, name: String) {
        // Everything but the logs folder is removed.
        DesktopPlatform.dataDir.listFiles()?.filter { it.name != "logs" }?.forEach { it.deleteRecursively() }
        Identity.save(id, name, name.uppercase())
        Identity.saveServerBase(base(server))
    }

    fun base(server: ApiStub) = "http://127.0.0.1:${server.port}/"

    /** Polls [check] until it holds or [ms] pass. */
    fun waitFor(ms: Long = 10_000, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // An exception counts as "not yet", for example reading a file while it is being
            // rewritten.
            if (runCatching(check).getOrDefault(false)) return true
            // With 50 ms between checks, the 10 s default allows about 200 checks.
            Thread.sleep(50)
        }
        return false
    }
}

/** Another user (or device) as a bare relay socket: sends frames, keeps what the relay delivers. */
class PeerSocket(server: ApiStub, val id: String, device: String = "test-device") {
    val frames = LinkedBlockingQueue<JSONObject>()
    private val opened = java.util.concurrent.CountDownLatch(1)
    /**
     * Properties initialize in order, so this count is taken before this socket opens. The init
     * block can then tell the new socket from earlier ones with the same id and device.
     */
    private val before = server.sockets[id].orEmpty().count { it.device == device }
    private val socket: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url("ws://127.0.0.1:${server.port}/ws/$id?device=$device").build(),
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = opened.countDown()
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
        },
    ).also { opened.await(10, TimeUnit.SECONDS) }

    init {
        // The stand-in lists the socket only after the handshake that opened it: a frame relayed
        // before then would be lost.
        TestWorld.waitFor(5_000) { server.sockets[id].orEmpty().count { it.device == device } > before }
    }

    fun send(type: String, target: String, extra: JSONObject = JSONObject()) {
        // The caller's extra object is changed: type and target are put into it.
        socket.send(extra.put("type", type).put("target", target).toString())
    }

    /** The next delivered frame of [type], skipping others; null after [ms]. */
    fun next(type: String, ms: Long = 10_000): JSONObject? {
        val end = System.currentTimeMillis() + ms
        while (true) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) return null
            // Each poll waits only for the time left, so next never waits longer than ms in total.
            val f = frames.poll(left, TimeUnit.MILLISECONDS) ?: return null
            if (f.optString("type") == type) return f
        }
    }

    /**
     * 1000 is the WebSocket code for a normal closure.
     */
    fun close() = socket.close(1000, null)
}
