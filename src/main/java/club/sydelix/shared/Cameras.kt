package club.sydelix.shared

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.VideoDevice
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Finds a camera that can ACTUALLY start capture, and skips devices that
 * enumerate but refuse to open or never deliver frames.
 *
 * Opens run on a daemon thread with a timeout because a dead camera can
 * hang inside VideoDeviceSource.start().
 *
 * The explicitly preferred camera, then PEERS_CAMERA, then the persisted
 * choice (see Identity) is tried first.
 */
object Cameras {
	private const val TAG = "Cameras"
	private const val OPEN_TIMEOUT_S = 4L

	/**
	 * A camera that starts but delivers no frame counts as dead too: a driver
	 * can report a successful start while never producing samples. Probing
	 * requires a real frame within this window. PEERS_CAMERA_PROBE=0 disables it.
	 */
	private const val FIRST_FRAME_TIMEOUT_MS = 2500L
	/**
	 * Probing is on unless the variable is exactly "0".
	 */
	private val probeFrames = System.getenv("PEERS_CAMERA_PROBE") != "0"

	/**
	 * Cached pool: each hung open holds its own thread, so later cameras are still tried on fresh
	 * threads; daemon threads never keep the JVM alive.
	 */
	private val worker = Executors.newCachedThreadPool { r ->
		Thread(r, "peers-camera-open").apply { isDaemon = true }
	}

	fun names(): List<String> =
		runCatching { MediaDevices.getVideoCaptureDevices().map { it.name } }.getOrDefault(emptyList())

	class Opened(val device: VideoDevice, val source: VideoDeviceSource)

	/**
	 * Opens the chosen camera, or the first one that starts (and delivers a
	 * frame) when the choice is missing or dead. Returns null when no camera
	 * could be opened.
	 *
	 * [minWidth]/[maxWidth] bound the width of the capture capability; the
	 * smallest capability in that range is used.
	 */
	fun open(preferred: String? = null, maxWidth: Int = 1280, minWidth: Int = 640): Opened? {
		val devices = runCatching { MediaDevices.getVideoCaptureDevices() }.getOrDefault(emptyList())
		Log.i(TAG, "cameras: ${devices.joinToString { it.name }}")
		// Returns null both with no devices and when enumeration throws.
		if (devices.isEmpty()) return null

		// An empty preferred name falls through to PEERS_CAMERA and then to the saved name.
		val wanted = preferred?.takeIf { it.isNotEmpty() } ?: System.getenv("PEERS_CAMERA") ?: Identity.cameraName()
		// Preferred first, then the rest in enumeration order.
		val order = devices.sortedBy { if (it.name == wanted) 0 else 1 }

		for (device in order) {
			// A device that fails is skipped and the next one in order is tried.
			val opened = tryOpen(device, maxWidth, minWidth)
			if (opened != null) {
				// Persist the camera that actually works.
				if (Identity.cameraName() != device.name) Identity.saveCameraName(device.name)
				return opened
			}
			// An explicitly requested camera that fails ends the search.
			if (preferred != null && device.name == preferred) break
		}
		return null
	}

	private fun tryOpen(device: VideoDevice, maxWidth: Int, minWidth: Int): Opened? {
		val task = worker.submit<VideoDeviceSource> {
			VideoDeviceSource().apply {
				setVideoCaptureDevice(device)
				// With no capability in the width range, no capability is set and the device's
				// default is used.
				MediaDevices.getVideoCaptureCapabilities(device)
					.filter { it.width in minWidth..maxWidth }
					// Smallest capability within the width range.
					.minByOrNull { it.width * it.height }
					?.let { cap ->
						Log.i(TAG, "'${device.name}' capability ${cap.width}x${cap.height}@${cap.frameRate}")
						setVideoCaptureCapability(cap)
					}
				// A source that fails to start is disposed here, since the caller never receives it.
				try { start() } catch (e: Throwable) { runCatching { dispose() }; throw e }
				// A source that started but stays silent is stopped and disposed here, since the
				// caller never receives it.
				if (probeFrames && !deliversFrames(this)) {
					runCatching { stop() }
					runCatching { dispose() }
					throw IllegalStateException(
						"started but delivered no frame within ${FIRST_FRAME_TIMEOUT_MS} ms (dead camera)",
					)
				}
			}
		}
		return try {
			// The wait is OPEN_TIMEOUT_S plus 3 s (7 s) because the task may spend up to
			// FIRST_FRAME_TIMEOUT_MS probing after start(). On timeout the task is not cancelled,
			// so a hung open keeps its daemon thread, and a source it opens late is released.
			val src = task.get(OPEN_TIMEOUT_S + 3, TimeUnit.SECONDS)
			Log.i(TAG, "capture started on '${device.name}'")
			Opened(device, src)
		} catch (e: TimeoutException) {
			Log.w(TAG, "'${device.name}' did not respond within ${OPEN_TIMEOUT_S}s — skipped (driver hang)")
			worker.execute { runCatching { task.get().run { stop(); dispose() } } }
			null
		} catch (e: Exception) {
			// Failures from the task arrive wrapped in ExecutionException, so the cause holds the
			// real message.
			Log.w(TAG, "'${device.name}' failed to open: ${e.cause?.message ?: e.message}")
			null
		}
	}

	/**
	 * True once [source] produces its first frame within the timeout. Builds a
	 * throwaway PeerConnectionFactory to host a probe track and disposes both
	 * again either way; the source itself keeps running.
	 */
	private fun deliversFrames(source: VideoDeviceSource): Boolean {
		val first = CountDownLatch(1)
		val sink = VideoTrackSink { first.countDown() }
		var factory: PeerConnectionFactory? = null
		var track: VideoTrack? = null
		return try {
			val f = PeerConnectionFactory(HeadlessAudioDeviceModule())
			factory = f
			val t = f.createVideoTrack("probe", source)
			t.addSink(sink)
			track = t
			// Returns false when no frame arrives within FIRST_FRAME_TIMEOUT_MS; the sink counts
			// down on the first frame only.
			first.await(FIRST_FRAME_TIMEOUT_MS, TimeUnit.MILLISECONDS)
		} catch (e: Exception) {
			// A failing probe says nothing about the camera itself; trust the driver.
			Log.w(TAG, "frame probe failed (${e.message}) — trusting the driver")
			// Only exceptions from building the probe land here, so the camera is accepted.
			true
		} finally {
			// Each cleanup step is wrapped separately so a failure in one still lets the others
			// run; the order goes sink, then track, then factory.
			runCatching { track?.removeSink(sink) }
			runCatching { track?.dispose() }
			runCatching { factory?.dispose() }
		}
	}
}
