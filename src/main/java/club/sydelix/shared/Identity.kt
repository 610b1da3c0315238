/*
 * Keeps the local user's identity and app settings in a Prefs store named "identity". The avatar
 * is kept apart as base64 text in profile/avatar.b64 under the data directory. Getters call Prefs
 * on each use, and each setter writes one key. hasProfileFlow tells observers whether a profile
 * exists. It starts false whatever is stored and changes only in save, switchIdentity and
 * clearAll.
 */
package club.sydelix.shared

import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

object Identity {
    /**
     * Created on first use, so nothing touches storage until some method is called.
     */
    private val prefs by lazy { Prefs("identity") }

    fun peerId(): String = prefs.getString("peerId")
    fun name(): String = prefs.getString("name")
    fun peerCode(): String = prefs.getString("peerCode")
    /**
     * True whenever a peer id is stored, independent of hasProfileFlow.
     */
    fun hasProfile(): Boolean = peerId().isNotEmpty()

    fun aboutMe(): String = prefs.getString("aboutMe")
    fun saveAboutMe(about: String) { prefs.put("aboutMe", about) }

    fun saveName(name: String) { prefs.put("name", name) }

    fun savePeerCode(code: String) { prefs.put("peerCode", code) }

    private fun avatarFile(): File {
        // mkdirs runs on every access, so the folder exists before each read or write.
        val dir = File(DesktopPlatform.dataDir, "profile").apply { mkdirs() }
        return File(dir, "avatar.b64")
    }

    /**
     * A missing, empty or unreadable file gives null.
     */
    fun imageBase64(): String? =
        runCatching { avatarFile().takeIf { it.exists() }?.readText()?.takeIf(String::isNotEmpty) }.getOrNull()

    fun saveImageBase64(b64: String?) {
        runCatching {
            // Null or empty deletes the file instead of writing an empty one; errors are
            // swallowed.
            if (b64.isNullOrEmpty()) avatarFile().delete() else avatarFile().writeText(b64)
        }
    }

    fun profileFetched(): Boolean = prefs.getBoolean("profileFetched", false)
    fun saveProfileFetched(v: Boolean) { prefs.put("profileFetched", v) }

    fun heatMapSimulation(): Boolean = prefs.getBoolean("heatMapSimulation", false)
    fun saveHeatMapSimulation(v: Boolean) { prefs.put("heatMapSimulation", v) }
    fun heatMapCamera(): String = prefs.getString("heatMapCamera")
    fun saveHeatMapCamera(v: String) { prefs.put("heatMapCamera", v) }
    fun hideLive(): Boolean = prefs.getBoolean("hideLive", false)
    fun saveHideLive(v: Boolean) { prefs.put("hideLive", v) }
    fun openToFriends(): Boolean = prefs.getBoolean("openToFriends", true)
    fun saveOpenToFriends(v: Boolean) { prefs.put("openToFriends", v) }
    fun friendWording(): Boolean = prefs.getBoolean("useFriendWording", false)
    fun saveFriendWording(v: Boolean) { prefs.put("useFriendWording", v) }

    /**
     * Stores the new peer id and resets name, code, about text, avatar and profileFetched.
     * Settings such as view choices and deviceId are kept.
     */
    fun switchIdentity(peerId: String) {
        prefs.put("peerId", peerId)
        prefs.put("name", "")
        prefs.put("peerCode", "")
        prefs.put("aboutMe", "")
        saveImageBase64(null)
        prefs.put("profileFetched", false)
        // An empty id marks the profile as absent.
        hasProfileFlow.value = peerId.isNotEmpty()
    }

    fun singleCardView(): Boolean = prefs.getBoolean("singleCardView", false)
    fun saveSingleCardView(v: Boolean) { prefs.put("singleCardView", v) }
    fun friendsListView(): Boolean = prefs.getBoolean("friendsListView", true)
    fun saveFriendsListView(v: Boolean) { prefs.put("friendsListView", v) }
    fun audioBeforeVideo(): Boolean = prefs.getBoolean("audioBeforeVideo", false)
    fun saveAudioBeforeVideo(v: Boolean) { prefs.put("audioBeforeVideo", v) }
    fun friendNameTapAction(): Int = prefs.getInt("friendNameTapAction", 0)
    fun saveFriendNameTapAction(v: Int) { prefs.put("friendNameTapAction", v) }

    /**
     * Generated once and stored, so later calls return the same id while the key remains.
     */
    fun deviceId(): String {
        val existing = prefs.getString("deviceId")
        if (existing.isNotEmpty()) return existing
        val fresh = UUID.randomUUID().toString()
        prefs.put("deviceId", fresh)
        return fresh
    }
    /**
     * No setter here; defaults to true when the key is unset.
     */
    fun peersActive(): Boolean = prefs.getBoolean("peersActive", true)
    fun cameraName(): String = prefs.getString("cameraName")
    fun saveCameraName(v: String) { prefs.put("cameraName", v) }
    fun serverBase(): String = prefs.getString("serverBase")
    fun saveServerBase(base: String) { prefs.put("serverBase", base) }
    /** Comma-separated Overpass endpoints; empty means HeatVenues' public mirrors. */
    fun overpassMirrors(): String = prefs.getString("overpassMirrors")
    fun saveOverpassMirrors(v: String) { prefs.put("overpassMirrors", v) }
    /** Nominatim base URL ending in "/"; empty means the public host. */
    fun nominatimBase(): String = prefs.getString("nominatimBase")
    fun saveNominatimBase(v: String) { prefs.put("nominatimBase", v) }
    fun isTestIdentity(): Boolean = prefs.getBoolean("testIdentity", false)
    fun saveTestIdentity(v: Boolean) { prefs.put("testIdentity", v) }

    val hasProfileFlow = MutableStateFlow(false)

    /**
     * Unlike switchIdentity, this sets the flag to true even for an empty peerId and leaves
     * aboutMe and the avatar untouched; a null peerCode is stored as empty.
     */
    fun save(peerId: String, name: String, peerCode: String?) {
        prefs.put("peerId", peerId)
        prefs.put("name", name)
        prefs.put("peerCode", peerCode.orEmpty())
        hasProfileFlow.value = true
    }

    /**
     * Clears the whole Prefs store, settings included, deletes the avatar file and sets
     * hasProfileFlow to false.
     */
    fun clearAll() {
        prefs.clear()
        saveImageBase64(null)
        hasProfileFlow.value = false
    }

    /**
     * Gives code in the same module direct access to the underlying store.
     */
    internal fun raw(): Prefs = prefs
}
