package club.sydelix.shared

/** Timing of the call overlay. */
object CallOverlay {
    /** How long a group call rings, and how long an accepted call waits for the host's roster. */
    const val GROUP_ROSTER_TIMEOUT_MS: Long = 45_000L
}
