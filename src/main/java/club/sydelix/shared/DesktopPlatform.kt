package club.sydelix.shared

import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Desktop (JVM) [Platform]: app state lives in the per-user app-data directory —
 * `%APPDATA%\PeersClub` (Windows) or `~/Library/Application Support/PeersClubDesktop` (macOS),
 * else `~/.local/share/PeersClub`.
 *
 * Logging goes to stderr and to a per-day file under `<dataDir>/logs/` (files older than a week
 * are pruned), both behind one lock so lines never interleave.
 */
internal object DesktopPlatform : Platform {

    override val dataDir: File by lazy {
        val os = System.getProperty("os.name").lowercase()
        val home = System.getProperty("user.home")
        when {
            "win" in os -> File(System.getenv("APPDATA") ?: home, "PeersClub")
            "mac" in os -> File(home, "Library/Application Support/PeersClubDesktop")
            else -> File(home, ".local/share/PeersClub")
        }.also { it.mkdirs() }
    }

    /** True when running from a packaged install (jpackage). Cheap — a system property, no filesystem touch. */
    val packaged: Boolean = System.getProperty("jpackage.app-path") != null

    private val logDir by lazy {
        File(dataDir, "logs").also { logDir ->
            logDir.mkdirs()
            // Prune day-files older than a week so the disk never grows unbounded.
            logDir.listFiles()
                ?.filter { System.currentTimeMillis() - it.lastModified() > 7L * 86_400_000 }
                ?.forEach { it.delete() }
        }
    }

    /**
     * The day is fixed when first used, so a process running past midnight keeps writing to the
     * earlier day's file.
     */
    private val logFile by lazy { File(logDir, "peersclub-${LocalDate.now()}.log") }

    private val logTime = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

    @Synchronized
    override fun log(tag: String, msg: String, error: Throwable?) {
        // A line looks like "09:15:02.347 [Tag] message — exception" when an error is given.
        val line = "${LocalTime.now().format(logTime)} [$tag] $msg" + (error?.let { " — $it" } ?: "")
        System.err.println(line)
        // A failed file write is swallowed so logging never throws; the stderr copy is still
        // printed.
        runCatching { logFile.appendText(line + System.lineSeparator()) }
        error?.printStackTrace()
    }
}
