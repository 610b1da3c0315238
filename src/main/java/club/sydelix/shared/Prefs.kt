/*
 * Keeps string key/value settings in a properties file named after the store inside the platform's
 * data directory. The file is read once when the store is built, and a read failure is logged and
 * leaves the store empty. Typed getters parse the stored string and fall back to the caller's
 * default. Every change rewrites the whole file at once. All public methods lock on the instance.
 */
package club.sydelix.shared

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/** Data-dir-backed key/value store. */
class Prefs(name: String, private val platform: Platform = DesktopPlatform) {
    private val file = File(platform.dataDir, "$name.properties")
    private val props = Properties()

    init {
        if (file.exists()) {
            runCatching { FileInputStream(file).use { props.load(it) } }
                .onFailure { platform.log("Prefs", "cannot read ${file.name}", it) }
        }
    }

    @Synchronized fun getString(key: String, default: String = ""): String =
        props.getProperty(key) ?: default
    @Synchronized fun getBoolean(key: String, default: Boolean): Boolean =
        props.getProperty(key)?.toBooleanStrictOrNull() ?: default
    @Synchronized fun getInt(key: String, default: Int): Int =
        props.getProperty(key)?.toIntOrNull() ?: default
    @Synchronized operator fun contains(key: String): Boolean = props.containsKey(key)

    /** Enumerates the persisted keys. */
    @Synchronized fun keys(): Set<String> = props.stringPropertyNames()

    @Synchronized fun put(key: String, value: String) { props.setProperty(key, value); flush() }
    @Synchronized fun put(key: String, value: Boolean) = put(key, value.toString())
    @Synchronized fun put(key: String, value: Int) = put(key, value.toString())
    @Synchronized fun remove(key: String) { props.remove(key); flush() }

    /** Wipes every preference. */
    @Synchronized fun clear() { props.clear(); flush() }

    private fun flush() {
        // Atomic replace so a crash mid-write can't truncate the prefs file.
        runCatching {
            val tmp = File(file.parentFile, file.name + ".tmp")
            FileOutputStream(tmp).use { props.store(it, null) }
            // When the first rename fails, for example because the platform will not rename onto
            // an existing file, the old file is deleted and the rename is tried once more.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }.onFailure { platform.log("Prefs", "cannot write ${file.name}", it) }
    }
}
