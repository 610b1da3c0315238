package club.sydelix.shared

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Process-lifetime poll event bus. Emits a poll id whenever that poll's state may have changed;
 * poll screens collect it and re-render.
 */
object PollUpdates {
    /**
     * tryEmit never suspends; once 16 ids are buffered for a slow collector, further emits are
     * dropped.
     */
    private val _updates = MutableSharedFlow<Int>(extraBufferCapacity = 16)
    val flow: SharedFlow<Int> = _updates

    fun emit(pollId: Int) {
        _updates.tryEmit(pollId)
    }
}
