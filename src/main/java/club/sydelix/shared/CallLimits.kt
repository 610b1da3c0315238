package club.sydelix.shared

/**
 * Conference call limits, so the UI can render capacity / who-can-add.
 */
object CallLimits {
    /** Maximum participants in any single call, including the local
     *  caller. */
    const val MAX_PARTICIPANTS = 4

    /** Any group member in an active call may add another member. */
    const val ANY_MEMBER_MAY_ADD = true

    /** True iff inviters may call into a peer that's NOT in their
     *  local group. */
    const val ADD_OUTSIDE_GROUP = true

    /** Milliseconds an outgoing invite rings before it ends. */
    const val ADD_RING_TIMEOUT_MS: Long = 45_000L
}
