package club.sydelix.shared

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONObject

/**
 * Device linking: a 10-char code plus a QR that carries the code and this
 * side's X25519 PUBLIC key. The carried identity travels E2E
 * (X25519/HKDF/AES-GCM); the key is derived from BOTH the key agreement and
 * the code.
 */
object DeviceLink {
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // no 0/O 1/I
    /** Domain-separation string for the link key derivation. */
    const val SALT = "sydelix.club-link-v1"

    class Session(val code: String, val priv: ByteArray, val pub: ByteArray,
                  val startedAt: Long = System.currentTimeMillis()) {
        val qrUrl: String
            get() = "https://invite.linkhost.example/link?c=$code&k=" +
                Base64.getUrlEncoder().withoutPadding().encodeToString(pub)
        val expired: Boolean
            get() = System.currentTimeMillis() - startedAt > 290_000L
    }

    fun newSession(): Session {
        val rnd = SecureRandom()
        // 32 symbols over 10 characters give 32^10, about 1.1e15 codes, i.e. 50 bits.
        val code = (1..10).map { ALPHABET[rnd.nextInt(ALPHABET.length)] }.joinToString("")
        val priv = ByteArray(32); X25519.generatePrivateKey(rnd, priv)
        val pub = ByteArray(32); X25519.generatePublicKey(priv, 0, pub, 0)
        return Session(code, priv, pub)
    }

    /** Both halves of the pairing secret meet here → the AES key. */
    fun deriveKey(myPriv: ByteArray, theirPub: ByteArray, code: String): SecretKeySpec? {
        val ss = ByteArray(32)
        // calculateAgreement returns false when the shared secret is all zeros, which happens for
        // low-order peer keys.
        if (!X25519.calculateAgreement(myPriv, 0, theirPub, 0, ss, 0)) return null // low-order peer key
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SALT.toByteArray(), "HmacSHA256"))
        val prk = mac.doFinal(ss) // extract
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        // The code enters the expand step as HKDF info, so a peer that knows only the public key
        // but not the code derives a different key.
        mac.update(code.toByteArray()) // bind the code
        mac.update(0x01.toByte())
        // A single HMAC block of output gives L=32 bytes, making this AES-256.
        return SecretKeySpec(mac.doFinal(), "AES") // expand, L=32
    }

    /** Poll the relay; null while the blob hasn't arrived. Never throws — the
     *  phone polling an absent blob isn't an error. */
    suspend fun poll(session: Session): Result<Linked?> = runCatching {
        val (from, blobB64) = PeersApi.linkDeviceTake(session.code).getOrThrow() ?: return@runCatching null
        val l = open(session, blobB64) ?: error("The link bundle could not be decrypted")
        // The relay's claimed sender must equal the peerId inside the authenticated bundle, so a
        // blob cannot be replayed under another identity.
        check(l.peerId == from) { "Link bundle mismatch" }
        l
    }

    private fun open(session: Session, blobB64: String): Linked? {
        return runCatching {
            val blob = Base64.getDecoder().decode(blobB64)
            // Ephemeral pub (32) plus nonce (12) plus GCM tag (16) is 60 bytes, so at least one
            // ciphertext byte is required beyond the tag; anything shorter is rejected before
            // slicing.
            require(blob.size > 32 + 12 + 16)
            val theirPub = blob.copyOfRange(0, 32)
            val nonce = blob.copyOfRange(32, 32 + 12)
            val ct = blob.copyOfRange(32 + 12, blob.size)
            // Returning null here exits open directly; a low-order peer key and a failed GCM tag
            // both end as null, which poll reports as a decryption failure.
            val key = deriveKey(session.priv, theirPub, session.code) ?: return null
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
            val m = JSONObject(String(c.doFinal(ct)))
            Linked(
                peerId = m.getString("peerId"),
                name = m.optString("name"),
                peerCode = m.optString("peerCode"),
                aboutMe = m.optString("aboutMe"),
                e2eePriv = m.optString("e2eePriv"),
                systems = m.optString("systems"),
                registrations = m.optString("registrations"),
            )
        }.getOrNull()
    }

    internal fun openForCheck(session: Session, blob: String): Linked? = open(session, blob)

    /**
     * Adopt everything a [Linked] carries.
     * `importPrivIfAbsent`, NOT `importPriv`: linking is additive — it never
     * replaces the identities already on this device.
     */
    fun apply(l: Linked) {
        // Runs before Identity.save, so the E2EE key is in place when the identity appears.
        E2ee.importPrivIfAbsent(l.e2eePriv)
        // Seed the systems carried from the linked phone, if any.
        if (l.systems.isNotEmpty()) PeersClubSystems.seedFromLink(l.systems, l.registrations)
        Identity.save(l.peerId, l.name, l.peerCode)
        if (l.aboutMe.isNotEmpty()) Identity.saveAboutMe(l.aboutMe)
        // A fresh identity's history watermark starts at 0 — rewind so a
        // linked device catches up on history.
        DeviceSync.resetHistoryCatchUp()
        Log.i("DeviceLink", "linked to phone identity ${l.peerId.take(8)}…")
    }

    data class Linked(val peerId: String, val name: String, val peerCode: String,
                      val aboutMe: String, val e2eePriv: String,
                      /** System seeds; may be `""`. */
                      val systems: String = "",
                      /** Registration data; may be `""`. */
                      val registrations: String = "")

    /**
     * Seal [payload] to the desktop's link public key [desktopPub]. An ephemeral
     * X25519 keypair is minted and the key is derived with [code]; the result is
     * base64 of ephemeral pub + nonce + ciphertext.
     */
    fun seal(code: String, desktopPub: ByteArray, payload: JSONObject): String {
        val rnd = SecureRandom()
        val priv = ByteArray(32); X25519.generatePrivateKey(rnd, priv)
        val pub = ByteArray(32); X25519.generatePublicKey(priv, 0, pub, 0)
        /**
         * Cannot be null here because the desktop key is used against a fresh private key; a
         * low-order desktop key would still throw.
         */
        val key = deriveKey(priv, desktopPub, code)!!
        /**
         * A fresh ephemeral key per seal means each derived key is used once, so a random 12-byte
         * nonce never repeats under one key.
         */
        val nonce = ByteArray(12); rnd.nextBytes(nonce)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        return Base64.getEncoder().encodeToString(pub + nonce + c.doFinal(payload.toString().toByteArray()))
    }
}
