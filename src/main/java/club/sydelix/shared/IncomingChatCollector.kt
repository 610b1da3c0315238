package club.sydelix.shared

import kotlinx.coroutines.flow.FlowCollector

object IncomingChatCollector : FlowCollector<IncomingChat?> {
    override suspend fun emit(value: IncomingChat?) {
        // Ring only for a non-null chat from a peer that is not muted; a null value passes false,
        // so the ring stops.
        Sounds.chatRing?.invoke(value != null && !ContactMute.isMuted(value.peerId))
        if (value == null) ChatNotifier.clearIncomingChat?.invoke()
    }
}
