package club.sydelix.shared

import com.sun.jna.platform.win32.Crypt32Util

/**
 * Seals small secrets to the logged-in OS user account, so they are unreadable by other accounts
 * on the same machine.
 *
 * Backend: Windows **DPAPI** via JNA's `Crypt32Util` (scoped to the current Windows user). On other
 * platforms wrap and unwrap return null.
 */
object KeyWrap {

    /** True when OS key wrapping is available on this host. False off Windows. */
    val available: Boolean
        get() = com.sun.jna.Platform.isWindows()

    /** Wrap [raw] to the current OS user. Returns null when unsupported or on failure. */
    fun wrap(raw: ByteArray): ByteArray? {
        // Off Windows there is no DPAPI, so callers get null, the same result as a failed seal,
        // and must handle both the same way.
        if (!available) return null
        return try {
            Crypt32Util.cryptProtectData(raw)
        } catch (e: Throwable) {
            // Any JNA or DPAPI error, including a missing native library, becomes null instead of
            // an exception.
            null
        }
    }

    /** Unwrap a blob produced by [wrap] on this machine + user. Returns null on failure/unsupported. */
    fun unwrap(blob: ByteArray): ByteArray? {
        if (!available) return null
        return try {
            // Only the same Windows user can unseal the blob, so a blob from another account
            // returns null here.
            Crypt32Util.cryptUnprotectData(blob)
        } catch (e: Throwable) {
            null
        }
    }
}
