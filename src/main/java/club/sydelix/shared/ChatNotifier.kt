package club.sydelix.shared

/** Pluggable banner dispatch, installed by the platform. */
object ChatNotifier {
    /** Post a user-visible banner. */
    @Volatile var postBanner: ((title: String, body: String, channelId: String, extras: Map<String, String>) -> Unit)? = null

    /** Clear the incoming-message banner for a given peer. */
    @Volatile var clearFor: ((peerId: String) -> Unit)? = null

    /** Clear the incoming-chat banner. */
    @Volatile var clearIncomingChat: (() -> Unit)? = null
}
