package club.sydelix.shared

/**
 * One incoming group-call ring. [adhoc] marks a group call that is not tied to a stored group.
 *
 * [fromDevice] is the device key of the specific caller device whose invite this is, or `null` when it
 * is not known (callers then fall back to [fromId]).
 */
data class IncomingGroupCall(
    val groupId: Int,
    val name: String,
    val fromId: String,
    val fromName: String,
    val video: Boolean,
    val systemId: String? = null,
    val adhoc: Boolean = false,
    val fromDevice: String? = null,
    val startedAt: Long = System.currentTimeMillis(),
)
