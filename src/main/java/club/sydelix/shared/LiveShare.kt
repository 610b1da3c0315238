package club.sydelix.shared

/** One live-sharer: the message, the peer and the time the share runs until. */
data class LiveShare(val msgId: String, val peerId: String, val until: Double)
