/*
 * Steers WebRTC video quality in two independent ways. preferCodecs ranks the factory's video
 * receive codecs and applies that order to each video transceiver of a peer connection.
 * startStatsLog starts a daemon timer that pulls a stats report on each tick and logs one summary
 * line covering the inbound and outbound video RTP streams. codecOf turns a stream's codecId into
 * a codec name using the same report. Failures inside the try blocks are caught, so they end in a
 * warning or no output.
 */
package club.sydelix.shared

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpCodecCapability
import dev.onvoid.webrtc.RTCStats
import dev.onvoid.webrtc.RTCStatsType
import dev.onvoid.webrtc.media.MediaType
import java.util.Timer
import java.util.TimerTask

/**
 * Video quality steering: codec order on the video transceivers and periodic logging of
 * video stats.
 */
object VideoQuality {

    private const val TAG = "VideoQuality"
    /**
     * Period between stats reads; the first read waits 5 s.
     */
    private const val STATS_INTERVAL_MS = 10_000L

    /** Higher = tried later. Neutral codecs keep libwebrtc's own relative order among themselves. */
    private fun rank(c: RTCRtpCodecCapability): Int = when (c.name.uppercase()) {
        "H264" -> 0
        "VP9" -> 1
        "VP8" -> 2
        "ULPFEC", "RED", "RTX", "FLEXFEC-03" -> 4
        else -> 3
    }

    /**
     * Reorder [pc]'s video transceivers to prefer H264 where available. No-op (logged) if this
     * build has no H264.
     */
    fun preferCodecs(factory: PeerConnectionFactory?, pc: RTCPeerConnection?, tag: String = TAG) {
        factory ?: return
        pc ?: return
        try {
            // Kotlin's sortedWith is stable, so [VP8, H264, RTX, VP9] becomes [H264, VP9, VP8,
            // RTX].
            val ordered = factory.getRtpReceiverCapabilities(MediaType.VIDEO).codecs
                .sortedWith { a, b -> rank(a).compareTo(rank(b)) }
            // When H264 is absent, no transceiver is changed.
            if (ordered.none { it.name.equals("H264", ignoreCase = true) }) {
                Log.w(tag, "no H264 in this build — codec order left as is")
                return
            }
            // A transceiver whose receiver or track can't be read is treated as not video.
            val applied = pc.transceivers
                .filter { runCatching { it.receiver?.track?.kind == "video" }.getOrDefault(false) }
                .onEach { it.setCodecPreferences(ordered) }
                .size
            // distinct collapses repeated codec names, so the log lists each name once.
            if (applied > 0) Log.i(tag, "video codec preference on $applied transceiver(s): " +
                ordered.map { it.name }.distinct().joinToString())
        } catch (e: Throwable) {
            // A throw partway through the loop leaves the transceivers already handled with their
            // new preferences.
            Log.w(tag, "codec preference failed: ${e.message}")
        }
    }

    /** Start reading encode/decode/loss stats for [pc] every 10 s into the log. */
    fun startStatsLog(tag: String, pc: () -> RTCPeerConnection?): Timer = Timer("peers-video-stats", true).apply {
        schedule(object : TimerTask() {
            override fun run() {
                // The supplier is read on every tick, so a replaced connection is picked up; null
                // skips only this tick. The caller stops logging by cancelling the returned Timer.
                val p = pc() ?: return
                try {
                    // Errors inside the callback are caught by its own try, apart from errors in
                    // issuing the request.
                    p.getStats { report ->
                        try {
                            val all = report.stats
                            val lines = all.values.mapNotNull { s ->
                                val a = s.attributes
                                if (a["kind"] != "video") return@mapNotNull null
                                when (s.type) {
                                    // Missing attributes print as "?", e.g. "in 1280x720@30 H264
                                    // decoded=900 lost=2 freezes=?".
                                    RTCStatsType.INBOUND_RTP -> "in ${a["frameWidth"] ?: "?"}x${a["frameHeight"] ?: "?"}@${a["framesPerSecond"] ?: "?"}" +
                                        " ${codecOf(all, a["codecId"])} decoded=${a["framesDecoded"] ?: "?"} lost=${a["packetsLost"] ?: "?"} freezes=${a["freezeCount"] ?: "?"}"
                                    RTCStatsType.OUTBOUND_RTP -> "out ${a["frameWidth"] ?: "?"}x${a["frameHeight"] ?: "?"}@${a["framesPerSecond"] ?: "?"}" +
                                        " ${codecOf(all, a["codecId"])} limited=${a["qualityLimitationReason"] ?: "?"}"
                                    else -> null
                                }
                            }
                            if (lines.isNotEmpty()) Log.i(tag, "video stats: " + lines.joinToString(" · "))
                        } catch (_: Throwable) {}
                    }
                } catch (_: Throwable) {}
            }
        }, 5_000, STATS_INTERVAL_MS)
    }

    private fun codecOf(all: Map<String, RTCStats>, id: Any?): String {
        // Non-string or unknown ids and a missing mimeType give "?"; "video/VP8" yields "VP8".
        val codec = (id as? String)?.let { all[it]?.attributes?.get("mimeType") as? String }
        return codec?.removePrefix("video/") ?: "?"
    }
}
