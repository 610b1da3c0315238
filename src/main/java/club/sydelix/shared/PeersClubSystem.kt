package club.sydelix.shared

import java.util.UUID

/**
 * One system (server) known on this device. The default one is the running network; a registered
 * one carries its own [peerId]. Nullable settings stay null until the server has sent them.
 */
data class PeersClubSystem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val url: String,
    val isDefault: Boolean,
    val isActive: Boolean,
    val peerId: String = "",
    val colorHex: String? = null,
    val bleSystemId: String? = null,
    val bluetoothDiscovery: Boolean? = null,
    val discoverable: Boolean? = null,
    val openToNew: Boolean? = null,
    val profileName: String? = null,
    val e2eeSalt: String? = null,
) {
    /** The url as an API base: the relay socket and the endpoints are appended to it. */
    val apiBase: String get() = PeersClubSystems.normalize(url) + "/"
}
