package club.sydelix.shared

import java.net.URI

/** The product's own server. */
object PeersClubProduct {
    /** Before the API moved to its own host name, the default base was stored on the bare domain. */
    private const val LEGACY_HOST = "chatnet.example"

    /**
     * The host is compared case-insensitively. A url that won't parse, or has no host, is not
     * legacy.
     */
    fun isLegacyDefault(url: String): Boolean =
        runCatching { URI(PeersClubSystems.normalize(url)).host.equals(LEGACY_HOST, ignoreCase = true) }
            .getOrDefault(false)
}
