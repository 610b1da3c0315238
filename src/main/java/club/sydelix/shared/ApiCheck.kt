package club.sydelix.shared

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

import kotlinx.coroutines.runBlocking

import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONObject

/** Exercises the real API endpoints and the real crypto end to end. */
fun main() = runBlocking {
    // The setting the Engine applies too: the server base saved in the profile's preferences.
    Identity.serverBase().takeIf { it.isNotEmpty() }?.let { PeersApi.setBase(it) }
    println("base = ${PeersApi.base}")

    // 1. human challenge over the real wire
    val hc = PeersApi.humanChallenge()
    hc.onSuccess { (id, tiles) -> println("human_challenge OK: id=${id.take(8)}… tiles=${tiles.size}") }
    hc.onFailure { println("human_challenge FAILED: ${it.message}") }

    // 2. a peer that definitely doesn't exist must report stale (proves wiring + field mapping)
    val stale = PeersApi.identityStale("00000000-0000-0000-0000-000000000000")
    println("check_peer(random uuid) → stale=$stale (expected true)")

    // 3. real X25519 + key derivation: both sides derive the same key, and AES-GCM round-trips
    val aPriv = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
    val bPriv = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
    val aPub = ByteArray(32).also { X25519.generatePublicKey(aPriv, 0, it, 0) }
    val bPub = ByteArray(32).also { X25519.generatePublicKey(bPriv, 0, it, 0) }
    val keyA = E2ee.deriveKey(aPriv, bPub, "A-UUID", "b-uuid")!!
    // Each side passes its own id first and the peer's id second, so swapping the order here is
    // what makes the two derived keys match.
    val keyB = E2ee.deriveKey(bPriv, aPub, "b-uuid", "A-UUID")!!   // other side: remoteId is "us"
    println("pair key symmetric: ${keyA.encoded.contentEquals(keyB.encoded)} (expected true)")

    // AES-GCM needs a fresh 12-byte nonce for every encryption under the same key.
    val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.ENCRYPT_MODE, keyA, GCMParameterSpec(128, nonce)); doFinal("hello from windows".toByteArray()) }
    val pt = Cipher.getInstance("AES/GCM/NoPadding").run {
        // Decrypting with keyB only succeeds when both sides derived the same key, because GCM tag
        // verification fails otherwise.
        init(Cipher.DECRYPT_MODE, keyB, GCMParameterSpec(128, nonce)); doFinal(ct) }
    println("round trip: '${String(pt)}'")

    // 3b. fixed test vectors: known private/public keys with several uuid formats,
    //     each derived key compared against the expected one.
    val sa = ByteArray(32) { 0x11 }; val sb = ByteArray(32) { 0x22 }
    val pubB = ByteArray(32).also { X25519.generatePublicKey(sb, 0, it, 0) }
    val uuidA = "a".repeat(32); val uuidB = "b".repeat(32)
    for ((u1, u2) in listOf(
        "aaaa" to "bbbb",
        uuidA to uuidB,
        "aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa" to "bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb",
    )) {
        val k = E2ee.deriveKey(sa, pubB, u1, u2)!!.encoded.joinToString("") { b -> "%02x".format(b) }
        // Every uuid pair is compared against one expected key, so a MATCH on all three lines
        // shows the id format doesn't change the derived key.
        val tag = if (k == "db653870a3456fb44f2841650180174dff9feb63cdecb1a26d6d7af76dcfd764") "MATCH" else ""
        println("vector uuids '$u1'/'$u2' → $k $tag")
    }

    // 4. DPAPI wrap available here?
    println("DPAPI wrap available on this host: ${KeyWrap.available}")

    // 5. device-link pairing: session → sealed blob → opened again
    val session = DeviceLink.newSession()
    val blob = DeviceLink.seal(session.code, session.pub, JSONObject()
        .put("peerId", "a".repeat(32)).put("name", "Phone").put("peerCode", "ABC123")
        .put("aboutMe", "").put("e2eePriv", Base64.getEncoder().encodeToString(sa)))
    // The check passes only if the session that produced the code and public key can open the blob
    // again.
    val got = DeviceLink.openForCheck(session, blob)
    println("device link round trip: ${got?.name == "Phone" && got.peerCode == "ABC123"} (expected true); QR = ${session.qrUrl.take(60)}…")
}
