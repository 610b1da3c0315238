/*
 * Gives the device an X25519 identity key and stores it in preferences, wrapped when possible. It
 * publishes the public half and encrypts one-to-one chat text with per-peer AES-GCM keys.
 * configure must run first to load, migrate or mint the private key, which then feeds
 * publicKeyBase64, pairKey and backupKey. Peer public keys enter through storePeerKey and are read
 * back by peerKey. Derived keys stay cached in pairKeys until an import, a peer key change or
 * forgetPairKeys. sealOutgoing and openIncoming rewrite message JSON in place around encrypt and
 * decrypt.
 */
package club.sydelix.shared

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONObject

/**
 * State is shared by all callers; configure, importPrivIfAbsent, clear and pairKey synchronize on
 * this object.
 */
object E2ee {
    private const val TAG = "E2ee"

    @Suppress("DEPRECATION")
    private val prefs get() = Identity.raw()
    private const val KEY_PRIV = "e2eePriv"
    private const val KEY_PRIV_WRAPPED = "e2eePrivWrapped"
    private const val KEY_UPLOADED = "e2eeUploadedPub"
    private const val KEY_PEER_PREFIX = "e2eePeer_"

    /**
     * The identity private key as 32 raw bytes; null until configure or an import runs, and again
     * after clear.
     */
    private var priv: ByteArray? = null

    /**
     * True only while priv was generated here rather than loaded or imported, which lets
     * importPrivIfAbsent overwrite it.
     */
    private var minted = false

    // Cache of derived pair keys (X25519 agreement + HMAC derivation),
    // keyed by salt|myId|peerId.
    private val pairKeys = HashMap<String, SecretKeySpec>()

    private const val KEY_ACCOUNT_PREFIX = "e2eeAccountWrapped_"

    /**
     * Per-account private keys looked up by own peer id; privFor prefers them over priv.
     */
    private val accountPrivs = HashMap<String, ByteArray>()

    @Synchronized
    fun configure() {
        // A key already in memory is kept, so repeated calls never regenerate it.
        if (priv != null) return
        val wrapped = prefs.getString(KEY_PRIV_WRAPPED)
        if (wrapped.isNotEmpty()) {
            val key = runCatching {
                KeyWrap.unwrap(Base64.getDecoder().decode(wrapped))
            }.getOrNull()?.takeIf { it.size == 32 }
            if (key != null) {
                priv = key
                return
            }
            Log.w(TAG, "wrapped key unreadable — regenerating")
            // Removing the unreadable entry lets a later store replace it; control falls through
            // to the legacy plain entry.
            prefs.remove(KEY_PRIV_WRAPPED)
        }
        val legacy = prefs.getString(KEY_PRIV)
        if (legacy.isNotEmpty()) {
            val key = runCatching { Base64.getDecoder().decode(legacy) }.getOrNull()
                ?.takeIf { it.size == 32 }
            if (key != null) {
                priv = key
                // Storing the legacy key again wraps it, and storePrivateKey then deletes the
                // plain copy if wrapping succeeds.
                storePrivateKey(key)
                return
            }
        }
        val raw = ByteArray(32)
        X25519.generatePrivateKey(SecureRandom(), raw)
        priv = raw
        // Marks the key as provisional so a key imported afterwards may replace it.
        minted = true
        storePrivateKey(raw)
        Log.i(TAG, "generated identity keypair")
    }

    fun exportPrivBase64(): String? =
        priv?.let { Base64.getEncoder().encodeToString(it) }

    @Synchronized
    fun importPrivIfAbsent(b64: String) {
        if (b64.isEmpty()) return
        // A loaded or imported key wins; only an absent or freshly minted key is overwritten.
        if (priv != null && !minted) return
        val key = runCatching { Base64.getDecoder().decode(b64) }.getOrNull()
            ?.takeIf { it.size == 32 } ?: return
        val replaced = minted
        priv = key
        minted = false
        // Cached pair keys came from the old private key and would no longer match.
        pairKeys.clear()
        storePrivateKey(key)
        Log.i(TAG, "identity key imported" + if (replaced) " (replaces the key minted before the link)" else "")
    }

    fun clear() = synchronized(this) {
        priv = null
        minted = false
        pairKeys.clear()
    }

    private fun storePrivateKey(raw: ByteArray) {
        val wrapped = KeyWrap.wrap(raw)
        if (wrapped != null) {
            prefs.put(KEY_PRIV_WRAPPED, Base64.getEncoder().encodeToString(wrapped))
            // The plain copy is removed only after the wrapped one has been written.
            if (prefs.getString(KEY_PRIV).isNotEmpty()) {
                prefs.remove(KEY_PRIV)
                Log.i(TAG, "key migrated to DPAPI wrapping")
            }
        } else {
            // Wrapping failed: fall back to storing the key unwrapped.
            if (KeyWrap.available) Log.w(TAG, "DPAPI unavailable — storing key unwrapped")
            // When wrap returns null, the raw key is kept in Base64 where the legacy branch of
            // configure can read it.
            prefs.put(KEY_PRIV, Base64.getEncoder().encodeToString(raw))
        }
    }

    /**
     * The account-specific key comes first, then the shared identity key; null when neither
     * exists.
     */
    private fun privFor(myId: String): ByteArray? = accountPrivs[myId] ?: priv

    fun publicKeyBase64(): String? = publicKeyBase64(Identity.peerId())

    fun publicKeyBase64(myId: String): String? {
        val k = privFor(myId) ?: return null
        val pub = ByteArray(32)
        X25519.generatePublicKey(k, 0, pub, 0)
        return Base64.getEncoder().encodeToString(pub)
    }

    /**
     * SupervisorJob keeps one failed upload from cancelling the other launched uploads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun registerKeyIfNeeded() {
        val pub = publicKeyBase64() ?: return
        val myId = Identity.peerId()
        if (myId.isEmpty()) return
        // The marker is per own id and holds the last accepted public key, so a changed key no
        // longer matches and is uploaded again.
        val k = "$KEY_UPLOADED.$myId"
        if (prefs.getString(k) == pub) return
        scope.launch {
            PeersApi.setE2eeKey(myId, pub)
                .onSuccess {
                    // The marker is written only on success, so a failed upload is retried on the
                    // next call.
                    prefs.put(k, pub)
                    Log.i(TAG, "public key registered")
                }
                .onFailure { t ->
                    Log.w(TAG, "public key registration failed: ${t.message}")
                }
        }
    }

    fun registerKeyOn(system: PeersClubSystem) {
        val myId = system.peerId
        val pub = publicKeyBase64(myId) ?: return
        if (myId.isEmpty()) return
        val k = "$KEY_UPLOADED.$myId"
        if (prefs.getString(k) == pub) return
        scope.launch {
            // An exception or a response without success=true counts as failure and leaves the
            // marker unset.
            val ok = runCatching {
                val body = JSONObject().put("uuid", myId).put("e2ee_pub", pub)
                PeersApi.postAt(system.url, "set_e2ee_key", body).optBoolean("success")
            }.getOrDefault(false)
            if (ok) {
                prefs.put(k, pub)
                Log.i(TAG, "public key registered on ${system.name}")
            }
        }
    }

    fun forgetPairKeys() {
        pairKeys.clear()
    }

    fun storePeerKey(pub: String, peerId: String) {
        if (pub.isEmpty() || peerId.isEmpty()) return
        val k = KEY_PEER_PREFIX + peerId
        val old = prefs.getString(k)
        if (old == pub) return
        // A changed key is logged with a truncated id but still accepted.
        if (old.isNotEmpty()) Log.w(TAG, "key CHANGED for ${peerId.take(8)}")
        prefs.put(k, pub)
        // Drops cached pair keys for this peer under every salt and own id, since cache keys end
        // in "|peerId"; for peer "abc", "salt|me|abc" goes.
        pairKeys.keys.removeAll { it.endsWith("|$peerId") }
    }

    private fun peerKey(peerId: String): ByteArray? {
        val k = KEY_PEER_PREFIX + peerId
        val b64 = prefs.getString(k)
        if (b64.isEmpty()) return null
        return runCatching { Base64.getDecoder().decode(b64) }.getOrNull()
            ?.takeIf { it.size == 32 }
    }

    /**
     * Checks the shared identity key only, not per-account keys.
     */
    fun canEncrypt(peerId: String): Boolean = priv != null && peerKey(peerId) != null

    fun backupKey(): SecretKeySpec? {
        val k = priv ?: return null
        val mac = Mac.getInstance("HmacSHA256")
        // Uses the same extract-then-expand HMAC steps as deriveKey with a fixed salt and info, so
        // the archive key depends only on the identity key and is the same for every peer.
        mac.init(SecretKeySpec("sydelix.club-backup-v1".toByteArray(), "HmacSHA256"))
        val prk = mac.doFinal(k)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update("history-archive".toByteArray())
        // Counter byte 1 closes the single expand block, giving 32 bytes for an AES-256 key.
        mac.update(1)
        return SecretKeySpec(mac.doFinal(), "AES")
    }

    @Synchronized
    private fun pairKey(peerId: String): SecretKeySpec? {
        // The peer's known system, else the default one, selects own id and salt; with neither,
        // the global peer id and default salt apply.
        val system = ChatManager.knownSystem(peerId) ?: PeersClubSystems.defaultSystem()
        val myId = system?.let { PeersClubSystems.peerIdFor(it) } ?: Identity.peerId()
        val salt = system?.e2eeSalt ?: "sydelix.club-e2ee-v1"
        val cacheKey = "$salt|$myId|$peerId"
        pairKeys[cacheKey]?.let { return it }
        val k = privFor(myId) ?: return null
        val theirPub = peerKey(peerId) ?: return null
        // No key is derived or cached for an empty own id.
        if (myId.isEmpty()) return null
        val key = deriveKey(k, theirPub, myId, peerId, salt) ?: return null
        pairKeys[cacheKey] = key
        return key
    }

    // HKDF-SHA256 over the X25519 shared secret; the info string is both ids, lowercased and sorted.
    internal fun deriveKey(
        myPriv: ByteArray, theirPub: ByteArray,
        myId: String, peerId: String,
        salt: String = "sydelix.club-e2ee-v1",
    ): SecretKeySpec? {
        val shared = ByteArray(32)
        // A false agreement result yields null instead of a key.
        if (!X25519.calculateAgreement(myPriv, 0, theirPub, 0, shared, 0)) return null
        // Sorting gives both ends the same info: ids "Bob" and "alice" become "alice|bob" on
        // either side, so both derive one key from the symmetric shared secret.
        val sortedIds = listOf(myId.lowercase(), peerId.lowercase()).sorted().joinToString("|")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt.toByteArray(), "HmacSHA256"))
        val prk = mac.doFinal(shared)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(sortedIds.toByteArray())
        mac.update(1)
        return SecretKeySpec(mac.doFinal(), "AES")
    }

    fun encrypt(plaintext: String, peerId: String): String? {
        val key = pairKey(peerId) ?: return null
        return runCatching {
            // A fresh random 12-byte nonce per message travels as the first 12 bytes of the blob.
            val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
            val ct = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
            // The blob is nonce, ciphertext and 16-byte tag in Base64; any failure returns null.
            Base64.getEncoder().encodeToString(nonce + ct)
        }.getOrNull()
    }

    fun decrypt(blob: String, peerId: String): String? {
        val key = pairKey(peerId) ?: return null
        return runCatching {
            val all = Base64.getDecoder().decode(blob)
            // 28 bytes or fewer, as from an empty plaintext, fail here and decrypt returns null.
            require(all.size > 12 + 16)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, all, 0, 12))
            // doFinal checks the tag, so a wrong key or altered blob throws and becomes null.
            String(cipher.doFinal(all, 12, all.size - 12), Charsets.UTF_8)
        }.getOrNull()
    }

    fun sealOutgoing(json: JSONObject, type: String, target: String) {
        // Only chat messages and edits to a single peer are sealed; group traffic and peers
        // without a stored key go out as plain text.
        if (type != "CHAT_MESSAGE" && type != "CHAT_EDIT") return
        if (target.startsWith("group-") || json.has("groupId")) return
        if (!canEncrypt(target)) return
        var sealed = false
        json.optString("text").takeIf { it.isNotEmpty() }?.let { plain ->
            encrypt(plain, target)?.let { json.put("text", it); sealed = true }
        }
        json.optString("quotedText").takeIf { it.isNotEmpty() }?.let { plain ->
            encrypt(plain, target)?.let { json.put("quotedText", it); sealed = true }
        }
        // The flag is set only if a field was encrypted, so a failed encrypt leaves the message
        // plain and unflagged.
        if (sealed) json.put("e2ee", true)
    }

    fun openIncoming(json: JSONObject): Boolean {
        // Unflagged messages pass through unchanged and are accepted.
        if (!json.optBoolean("e2ee")) return true
        val sender = json.optString("sender")
        // For own echoed messages the other party is the target, since pair keys are keyed by the
        // peer.
        val peerId = if (sender == Identity.peerId()) json.optString("target") else sender
        if (peerId.isEmpty()) return false
        json.optString("text").takeIf { it.isNotEmpty() }?.let { blob ->
            val plain = decrypt(blob, peerId) ?: run {
                Log.w(TAG, "cannot decrypt ${json.optString("type")} from ${peerId.take(8)} — dropped")
                // False tells the caller to drop the message; nothing has been rewritten yet at
                // this point.
                return false
            }
            json.put("text", plain)
        }
        json.optString("quotedText").takeIf { it.isNotEmpty() }?.let { blob ->
            decrypt(blob, peerId)?.let { json.put("quotedText", it) }
                ?: return false
        }
        return true
    }
}
