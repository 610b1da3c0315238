package club.sydelix.shared

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Single daemon thread for deferred native-resource disposal. */
private val webrtcDisposer: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "webrtc-dispose").apply { isDaemon = true }
}

/**
 * Runs [block] on a background thread after a short grace period, so native WebRTC resources
 * are released off the caller's thread. Failures in [block] are ignored.
 */
fun disposeWebrtc(block: () -> Unit) {
    // One thread runs disposals in order, one at a time, so native frees never overlap.
    webrtcDisposer.execute {
        // Short grace before the native frees run.
        try { Thread.sleep(500) } catch (e: Throwable) { }
        // Errors are swallowed so one failed disposal cannot kill the thread and block later ones.
        try { block() } catch (e: Throwable) { }
    }
}
