package club.sydelix.shared

import java.io.File

/**
 * Platform seam: where storage and logging live on each target.
 */
interface Platform {
    /** Durable storage root. */
    val dataDir: File

    /** Cache root under [dataDir]; created on access. */
    val cacheDir: File get() = File(dataDir, "cache").apply { mkdirs() }

    /** Diagnostic logging. */
    fun log(tag: String, msg: String, error: Throwable? = null)
}
