package club.sydelix.shared

/**
 * Outgoing ringback. [start]/[stop] forward to the platform call-sound hook
 * ([CallSounds.ringback]).
 */
class Ringback {
    /**
     * The loud flag is ignored; ringback only toggles the platform hook, silent when unset.
     */
    fun start(loud: Boolean = true) { CallSounds.ringback?.invoke(true) }
    fun stop() { CallSounds.ringback?.invoke(false) }
    fun setLoud(loud: Boolean) { /* no-op */ }
}
