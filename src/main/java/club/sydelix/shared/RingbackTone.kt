package club.sydelix.shared

/** Starts and stops the ringback tone through [CallSounds]. */
class RingbackTone {
    /** [loud] is currently ignored. */
    fun start(loud: Boolean = true) { CallSounds.ringback?.invoke(true) }

    /** Does nothing. */
    fun setLoud(loud: Boolean) {}

    /**
     * Same callback as start, with false to silence the tone.
     */
    fun stop() { CallSounds.ringback?.invoke(false) }
}
