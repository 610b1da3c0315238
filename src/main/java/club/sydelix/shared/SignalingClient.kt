package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Relay WebSocket connections: the [default] relay plus one [RelaySocket] per
 * active registered other system.
 */
object SignalingClient {
  /**
   * Pings every 15 seconds keep idle relay sockets open and expose dead ones.
   */
  internal val http = OkHttpClient.Builder()
    .pingInterval(15, TimeUnit.SECONDS)
    .build()

  /**
   * SupervisorJob keeps one failed coroutine from cancelling the others on this scope.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** Whether the map screen is open. */
  @Volatile var mapOpen = false

  /** Heat-map updates pushed by the relay. */
  val heatMapPush = MutableSharedFlow<JSONObject>(extraBufferCapacity = 16)

  /** Records whether the map screen is open and tells every relay socket. */
  fun mapVisible(open: Boolean) {
    mapOpen = open
    default.sendMapState()
    systemSockets.values.forEach(RelaySocket::sendMapState)
  }

  @Volatile var onSignal: ((JSONObject) -> Unit)? = null

  /** Device id sent along with each relay connection. */
  private fun getDeviceId(): String = Identity.deviceId()

  private val default = RelaySocket(null)
  private val systemSockets = HashMap<String, RelaySocket>()

  fun getSocketConnected(): Boolean = default.connected

  fun connect() {
    val peerId = Identity.peerId()
    // Without a peer id nothing connects, not even system sockets.
    if (peerId.isEmpty()) return
    default.connect(peerId, PeersApi.base, getDeviceId())
    syncSystemSockets()
  }

  /** Keeps one relay socket per active registered non-default system; sockets of
   *  systems no longer wanted are disconnected and dropped. */
  fun syncSystemSockets() {
    val wanted = PeersClubSystems.activeRegisteredOthers()
    // Sockets of systems no longer wanted are removed before connecting the wanted ones, so a
    // dropped system never keeps a live socket.
    systemSockets.keys.filterNot { id -> wanted.any { it.id == id } }.forEach {
      systemSockets.remove(it)?.disconnect()
    }
    wanted.forEach { system ->
      systemSockets.getOrPut(system.id) { RelaySocket(system.id) }
        .connect(system.peerId, system.apiBase, getDeviceId())
    }
  }

  fun disconnect() {
    default.disconnect()
    systemSockets.values.forEach(RelaySocket::disconnect)
  }

  fun ensureConnected() {
    default.ensureConnected()
    systemSockets.values.forEach(RelaySocket::ensureConnected)
  }

  /** The relay socket owning [target]: group ids by their system id, other targets
   *  by their known system. Default otherwise. */
  fun socketFor(target: String): RelaySocket {
    val sys = when {
      target.startsWith("group-") -> ChatManager.groupSystemIdFrom(target)
      else -> ChatManager.knownSystem(target)?.id
    }
    // An unknown system id, or one without an open socket, falls back to the default relay.
    return sys?.let { systemSockets[it] } ?: default
  }

  /** Socket for an explicit system id. Default otherwise. */
  fun socketForSystem(systemId: String?): RelaySocket =
    systemId?.let { systemSockets[it] } ?: default

  /** Sends over the socket owning [target], addressed by its wire target. */
  fun send(type: String, target: String, extra: JSONObject? = null): Boolean {
    if (type == "CHAT_MESSAGE" || type == "GROUP_MESSAGE") {
      // Outbound chat messages note the target for history, except envelopes
      // flagged as groupSystem.
      if (!(extra?.optBoolean("groupSystem") == true)) ChatManager.noteSentForHistory(target)
    }
    // The socket is picked by the raw target, while the relay receives its wire form.
    return socketFor(target).send(type, ChatManager.wireTarget(target), extra)
  }

  fun sendOn(systemId: String?, type: String, target: String, extra: JSONObject? = null): Boolean =
    socketForSystem(systemId).send(type, ChatManager.wireTarget(target), extra)

  @Volatile var windowVisible = true
    private set

  fun reportWindowVisible(visible: Boolean) {
    // The state is sent only on a change; the minute loop below resends it anyway.
    val changed = windowVisible != visible
    windowVisible = visible
    if (changed) sendWindowState()
  }

  private fun sendWindowState() {
    default.sendWindowState()
    systemSockets.values.forEach(RelaySocket::sendWindowState)
  }

  init {
    scope.launch {
      // Resends window state every 60 seconds for the lifetime of the scope, so sockets that
      // reconnected pick it up.
      while (true) {
        delay(60_000)
        sendWindowState()
      }
    }
  }
}
