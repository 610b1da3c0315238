package club.sydelix.shared

/** Platform hook for playing the chat ring sound. */
object Sounds {
  /**
   * Null until the platform sets it; callers cannot ring before then.
   */
  @Volatile var chatRing: ((on: Boolean) -> Unit)? = null
}
