package club.sydelix.shared

/**
 * Platform call-sound hooks. [ring] and [ringback] are invoked with `true` to
 * start and `false` to stop the sound; unset means silent.
 */
object CallSounds {
    /**
     * Volatile because platform code may set these hooks from another thread.
     */
    @Volatile var ring: ((Boolean) -> Unit)? = null
    @Volatile var ringback: ((Boolean) -> Unit)? = null
    /** Played once when an invitee turns out to be offline. */
    @Volatile var departed: (() -> Unit)? = null
}
