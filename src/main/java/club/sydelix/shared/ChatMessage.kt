package club.sydelix.shared

/**
 * One message in a chat. [imageBase64], when set, makes this an image message.
 * [sent]/[read] drive the outgoing tick row; [system] marks system rows.
 * [contactCard]/[contactName] mark a shared contact.
 */
data class ChatMessage(
    val id: String,
    val text: String,
    val mine: Boolean,
    val at: Long,
    val system: Boolean = false,
    val alert: Boolean = false,
    val imageBase64: String? = null,
    val sent: Boolean = false,
    val read: Boolean = false,
    val audioBase64: String? = null,
    val audioDuration: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val contactCard: String? = null,
    val contactName: String? = null,
    /** Forward provenance: the originator's display name. */
    val senderName: String? = null,
    /** Code identifying the original sender of a forwarded row. */
    val senderCode: String? = null,
    /** Reply reference: the quoted message's author display name, its text or
     * media summary, and whether it was itself a forward. */
    val quotedAuthorName: String? = null,
    val quotedText: String? = null,
    val quotedForward: Boolean = false,
    /** The quoted message's thumbnail (base64) for image rows. */
    val quotedImageBase64: String? = null,
    /** The quoted message's coordinate for location rows. */
    val quotedLatitude: Double? = null,
    val quotedLongitude: Double? = null,
    /** The quoted message's shared contact card and its display name. */
    val quotedContactCard: String? = null,
    val quotedContactName: String? = null,
    /** The quoted message's shared document id and filename. */
    val quotedDocId: String? = null,
    val quotedDocName: String? = null,
    /** The quoted message's shared video id. */
    val quotedVideoId: String? = null,
    /** Live-location expiry; null for a static point. */
    val liveUntil: Double? = null,
    /** A live location share has ended. */
    val locationEnded: Boolean = false,
    val edited: Boolean = false,
    /** Own reaction to this message (a single emoji), null if none. */
    val reaction: String? = null,
    /** Peer's reaction to this message (a single emoji), null if none. */
    val peerReaction: String? = null,
    /** Per-member reactions on a group message. */
    val groupReactions: List<MemberReaction> = emptyList(),
    /** Shared document attachment id, with its name and size. */
    val docId: String? = null,
    val docName: String? = null,
    val docSize: Int? = null,
    /** Shared video attachment id. */
    val videoId: String? = null,
    /** Id of the poll this row refers to. */
    val pollId: Int? = null,
    /** This row is a group invite for [groupId]/[groupName]. */
    val groupInvite: Boolean = false,
    val groupId: Int? = null,
    val groupName: String? = null,
    /** This row is a friend request. */
    val friendRequest: Boolean = false,
    /** The message is still pending. */
    val pending: Boolean = false,
)
