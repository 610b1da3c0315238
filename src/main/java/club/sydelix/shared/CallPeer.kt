package club.sydelix.shared

/** The peer on the other end of a call. */
data class CallPeer(
    val peerId: String,
    val name: String,
    val video: Boolean = false,
    /** True once the call is connected. */
    val connected: Boolean = false,
)
