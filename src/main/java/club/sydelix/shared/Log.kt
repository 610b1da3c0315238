/*
 * Forwards tagged log lines to DesktopPlatform.log, with levels shown only as message prefixes.
 */
package club.sydelix.shared

/**
 * Thin logging facade. Routes to `DesktopPlatform.log`.
 */
object Log {
    /**
     * Info lines carry no prefix and no throwable.
     */
    fun i(tag: String, msg: String) = DesktopPlatform.log(tag, msg)
    fun w(tag: String, msg: String, t: Throwable? = null) = DesktopPlatform.log(tag, "WARN: $msg", t)
    fun e(tag: String, msg: String, t: Throwable? = null) = DesktopPlatform.log(tag, "ERROR: $msg", t)
}
