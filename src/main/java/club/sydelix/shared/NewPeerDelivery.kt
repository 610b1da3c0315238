package club.sydelix.shared

/** What became of a call invite sent to a peer: see [ChatManager.awaitNewPeerOnline]. */
enum class NewPeerDelivery { ONLINE, OFFLINE, UNKNOWN, ABSENT }
