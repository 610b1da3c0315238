package club.sydelix.shared

/**
 * Whether the app is on screen. The UI flips this from lifecycle callbacks.
 *
 * Defaults true so a race before the first lifecycle callback can't
 * leave the app treated as backgrounded.
 */
object AppFocus {
    /**
     * Volatile so a write from a lifecycle callback is seen by readers on other threads.
     */
    @Volatile var isForeground: Boolean = true
}
