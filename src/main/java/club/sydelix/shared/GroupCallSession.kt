package club.sydelix.shared

/**
 * Holds one call's settings; data class equality covers every field, so two sessions differing
 * only in initiatorId or adhoc are unequal. Defaults describe a DM with no systemId, not ad-hoc,
 * no external peer and unknown initiator.
 */
data class GroupCallSession(
    val groupId: Int,
    val name: String,
    val video: Boolean,
    val isInitiator: Boolean,
    /**
     * Persistent systemId when this is a group-call, or null for
     * DMs and ad-hoc conferences.
     */
    val systemId: String? = null,
    /**
     * True for the "anonymous meeting" hosted by a peer's this-
     * machine self-host (ad-hoc conference, URL-only join).
     * Always false for DM/group-call sessions.
     */
    val adhoc: Boolean = false,
    /**
     * For an ad-hoc conference HOST session, the OTHER peer's
     * deviceSockId when it's a 2-person conference; null for a
     * 3+-person conference (no single remote peer).
     * Always null for DM/group-call sessions.
     */
    val externalPeer: String? = null,
    /**
     * The peer who initiated the call, as their deviceSockId, when
     * known; empty for a dialer (who IS the caller) or when the
     * initiator is not known.
     */
    val initiatorId: String = "",
)
