/*
 * Holds one relay WebSocket per system and reopens it with backoff whenever it fails or closes
 * while it should stay connected. connect records the identity and opens the socket, and
 * disconnect marks it as not wanted so later close callbacks do not reconnect. send trims long
 * fields, seals the frame through E2ee and sends it. A refused send forces an immediate reopen.
 * Listener callbacks check that they belong to the current socket before changing shared state, so
 * a socket that has been replaced cannot clear or reopen its successor.
 */
package club.sydelix.shared

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * One WebSocket to a relay, with backoff reconnect.
 *
 * The default-system socket (systemId == null) also notifies DeviceSync
 * whenever it opens; other sockets tag their frames with `_systemId`.
 */
class RelaySocket(val systemId: String?) {
    private val tag = if (systemId == null) "PeerWS" else "PeerWS[${systemId.take(6)}]"

    internal var socket: WebSocket? = null
    internal var shouldStayConnected = false
    private var myId = ""
    private var base = ""
    private var deviceId = ""
    /**
     * The backoff delay starts at 1s and is reset to 2s after a successful open. Each scheduled
     * reconnect doubles it up to a 10s cap, giving waits of 1s, 2s, 4s, 8s, 10s, 10s and so on.
     */
    private var reconnectDelayMs = 1_000L

    /** Set once the current socket has reported onOpen; cleared on close or failure. */
    @Volatile private var isOpen = false

    val connected: Boolean get() = socket != null
    fun isOpen(): Boolean = isOpen

    /**
     * Empty myId or base is ignored. A change of myId or base cancels the old socket so that a new
     * URL is built. A change of deviceId alone does not reopen an existing socket.
     */
    fun connect(myId: String, base: String, deviceId: String) {
        if (myId.isEmpty() || base.isEmpty()) return
        val changed = this.myId != myId || this.base != base
        this.myId = myId; this.base = base; this.deviceId = deviceId
        shouldStayConnected = true
        if (changed) { socket?.cancel(); socket = null }
        if (socket != null) return
        reconnectDelayMs = 1_000L
        open()
    }

    fun disconnect() {
        // shouldStayConnected is cleared before the close, so the onClosed callback reaches
        // scheduleReconnect but returns without reopening.
        shouldStayConnected = false; isOpen = false; socket?.close(1000, null); socket = null
    }

    /** Reopens the socket if it should be connected but currently isn't. */
    fun ensureConnected() {
        if (shouldStayConnected && myId.isNotEmpty() && socket == null) {
            reconnectDelayMs = 1_000L
            open()
        }
    }

    /** Truncates oversized text fields, seals the frame for [target] and sends it.
     *  On a drop the socket is discarded and reopened right away. */
    fun send(type: String, target: String, extra: JSONObject? = null): Boolean {
        val payload = extra ?: JSONObject()
        val text = payload.optString("text")
        // For example, if the text is 10 characters over CHAT_WIRE_TEXT_LIMIT, the last 10 are
        // cut. Forwarded quotes below use their own cap.
        if (text.length > CHAT_WIRE_TEXT_LIMIT) payload.put("text", text.take(CHAT_WIRE_TEXT_LIMIT))
        val quotedText = payload.optString("quotedText")
        val quoteCap = if (payload.optBoolean("quotedForward")) CHAT_WIRE_FORWARD_QUOTE_LIMIT else CHAT_WIRE_QUOTE_LIMIT
        if (quotedText.length > quoteCap) payload.put("quotedText", quotedText.take(quoteCap))
        E2ee.sealOutgoing(payload, type, target)
        payload.put("type", type).put("target", target)
        // A null socket counts as a drop. The frame is not queued or resent after the reopen.
        val live = socket?.send(payload.toString()) ?: false
        if (!live) {
            Log.w(tag, "send $type dropped (socket not connected)")
            if (shouldStayConnected) {
                socket?.cancel(); socket = null; reconnectDelayMs = 1_000L; open()
            }
        }
        return live
    }

    fun sendWindowState() {
        if (socket == null) return
        send("WINDOW_STATE", "", JSONObject().put("visible", SignalingClient.windowVisible))
    }

    fun sendMapState() {
        if (socket == null) return
        send(if (SignalingClient.mapOpen) "MAP_OPEN" else "MAP_CLOSED", "")
    }

    internal fun open() {
        val wsBase = if (base.startsWith("https")) "wss" + base.removePrefix("https")
                     else "ws" + base.removePrefix("http")
        val url = buildString {
            append(wsBase).append("ws/").append(myId)
            append("?device=").append(deviceId).append("&platform=mac&echo=1")
        }
        isOpen = false
        socket = SignalingClient.http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                reconnectDelayMs = 2_000L
                // Identity check so a late onOpen from a replaced socket cannot mark the current
                // one as open. Backoff is reset regardless.
                if (socket === webSocket) isOpen = true
                Log.i(tag, "connected (${myId.take(8)}…)")
                // Only non-default states need announcing on a fresh connection.
                if (!SignalingClient.windowVisible) sendWindowState()
                if (SignalingClient.mapOpen) sendMapState()
                if (systemId == null) DeviceSync.onDefaultSocketOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val json = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (systemId != null) json.put("_systemId", systemId)
                SignalingClient.onSignal?.invoke(json)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(tag, "socket failed: ${t.message}")
                // A socket == null state also reconnects, covering a failure that arrives after a
                // send drop or disconnect cleared the field.
                if (socket === webSocket || socket == null) {
                    socket = null; isOpen = false; scheduleReconnect()
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(tag, "socket closed ($code)")
                if (socket === webSocket || socket == null) {
                    socket = null; isOpen = false; scheduleReconnect()
                }
            }
        })
    }

    private fun scheduleReconnect() {
        if (!shouldStayConnected) return
        val delayMs = reconnectDelayMs
        reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(10_000L)
        SignalingClient.scope.launch {
            delay(delayMs)
            // Rechecked after the wait because disconnect, connect or another reopen may have run
            // meanwhile.
            if (shouldStayConnected && socket == null) open()
        }
    }
}
