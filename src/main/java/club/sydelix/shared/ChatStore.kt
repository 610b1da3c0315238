package club.sydelix.shared

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Local chat cache: one JSON file per peer in app storage. This is the
 * message history itself, capped at the most recent [CAP] messages per
 * conversation with pending ones left out. Image, audio and quoted-image
 * payloads are stored as separate files referenced by message id.
 *
 * [onConversationSaved] lets higher-level caches invalidate whenever a
 * single conversation is written, without ChatStore needing to know
 * about them.
 */
object ChatStore {
    /**
     * This is the maximum number of messages kept per conversation file. It also bounds what
     * archivePayload can export.
     */
    private const val CAP = 200

    /** Fires after save(peerId, ...) with the saved conversation's key. */
    var onConversationSaved: ((String) -> Unit)? = null

    /** In-memory searchable text per conversation (lowercased: message
     *  bodies, quotes, document names, contact names). Built lazily on a
     *  background thread and kept in sync by save() and remove(). */
    @Volatile private var textIndex: ConcurrentHashMap<String, String>? = null
    /**
     * This prevents starting a second build thread while one is running. It is cleared before
     * onReady fires.
     */
    @Volatile private var indexBuilding = false
    /** The index a running build fills; saves made meanwhile go into it as well. */
    @Volatile private var indexInBuild: ConcurrentHashMap<String, String>? = null

    private fun chatsDir(): File =
        File(DesktopPlatform.dataDir, "chats").apply { mkdirs() }

    private fun convFile(key: String) = File(chatsDir(), "$key.json")

    /**
     * Directories are created on each lookup, so blob paths always have an existing parent.
     */
    private fun dir(name: String) = File(DesktopPlatform.dataDir, name).apply { mkdirs() }
    private fun imageFile(msgId: String) = fileIn(dir("chat_images"), "$msgId.jpg")
    private fun audioFile(msgId: String) = fileIn(dir("chat_audio"), "$msgId.m4a")
    /** Cached copy of a quoted photo, keyed by the quoting message id. */
    private fun quoteImageFile(msgId: String) = fileIn(dir("chat_images"), "$msgId-quote.jpg")

    /** File [name] directly under [base]; rejects names resolving elsewhere. */
    private fun fileIn(base: File, name: String): File {
        val f = File(base, name)
        // Comparing canonical parents rejects ids containing separators or "..". For example, an
        // id of "../x" resolves outside base and throws here. load and save wrap blob access in
        // runCatching, so a rejected id leaves that blob absent.
        require(f.canonicalFile.parentFile == base.canonicalFile) { "Blob path outside ${base.name}" }
        return f
    }

    fun load(peerId: String): List<ChatMessage> {
        val file = convFile(peerId)
        if (!file.exists()) return emptyList()
        val raw = file.readText()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.getString("id")
                val image = if (o.optBoolean("img")) {
                    // A missing or unreadable blob file yields a null image while the rest of the
                    // message still loads. The "img" flag alone does not guarantee data.
                    runCatching { Base64.getEncoder().encodeToString(imageFile(id).readBytes()) }.getOrNull()
                } else null
                val audio = if (o.optBoolean("aud")) {
                    runCatching { Base64.getEncoder().encodeToString(audioFile(id).readBytes()) }.getOrNull()
                } else null
                val qImg = if (o.optBoolean("qImg")) {
                    runCatching { Base64.getEncoder().encodeToString(quoteImageFile(id).readBytes()) }.getOrNull()
                } else null
                ChatMessage(
                    id = id, text = o.getString("text"), mine = o.getBoolean("mine"),
                    at = o.getLong("at"), system = o.optBoolean("system"), alert = o.optBoolean("alert"),
                    imageBase64 = image, sent = o.optBoolean("sent"), read = o.optBoolean("read"),
                    audioBase64 = audio, audioDuration = if (audio != null) o.optDouble("dur", 0.0) else null,
                    latitude = if (o.has("lat")) o.optDouble("lat") else null,
                    longitude = if (o.has("lng")) o.optDouble("lng") else null,
                    contactCard = o.optString("cCard").takeIf { it.isNotEmpty() },
                    contactName = o.optString("cName").takeIf { it.isNotEmpty() },
                    senderName = o.optString("sName").takeIf { it.isNotEmpty() },
                    senderCode = o.optString("sCode").takeIf { it.isNotEmpty() },
                    quotedAuthorName = o.optString("qName").takeIf { it.isNotEmpty() },
                    quotedText = o.optString("qText").takeIf { it.isNotEmpty() },
                    quotedForward = o.optBoolean("qFwd"),
                    quotedImageBase64 = qImg,
                    quotedLatitude = if (o.has("qLat")) o.optDouble("qLat") else null,
                    quotedLongitude = if (o.has("qLng")) o.optDouble("qLng") else null,
                    quotedContactCard = o.optString("qCard").takeIf { it.isNotEmpty() },
                    quotedContactName = o.optString("qCName").takeIf { it.isNotEmpty() },
                    quotedDocId = o.optString("qDocId").takeIf { it.isNotEmpty() },
                    quotedVideoId = o.optString("qVid").takeIf { it.isNotEmpty() },
                    quotedDocName = o.optString("qDocName").takeIf { it.isNotEmpty() },
                    liveUntil = if (o.has("live")) o.optDouble("live") else null,
                    locationEnded = o.optBoolean("ended"),
                    edited = o.optBoolean("edited"),
                    reaction = o.optString("react").takeIf { it.isNotEmpty() },
                    peerReaction = o.optString("peerReact").takeIf { it.isNotEmpty() },
                    groupReactions = memberReactionsFrom(o.optJSONArray("groupReacts")),
                    docId = o.optString("docId").takeIf { it.isNotEmpty() },
                    docName = o.optString("docName").takeIf { it.isNotEmpty() },
                    docSize = if (o.has("docSize")) o.optInt("docSize") else null,
                    videoId = o.optString("vidId").takeIf { it.isNotEmpty() },
                    pollId = if (o.has("pollId")) o.optInt("pollId") else null,
                    groupInvite = o.optBoolean("gInv"),
                    groupId = if (o.has("gId")) o.optInt("gId") else null,
                    groupName = o.optString("gName").takeIf { it.isNotEmpty() },
                    friendRequest = o.optBoolean("fReq"),
                )
            }
        } catch (e: Throwable) {
            // Any malformed entry, such as a missing "id", "text", "mine" or "at", discards the
            // whole conversation rather than just that message.
            emptyList()
        }
    }

    fun save(peerId: String, list: List<ChatMessage>) {
        val arr = JSONArray()
        // Trimming to CAP happens before pending messages are dropped, so the file can hold fewer
        // than CAP entries. For example, 250 messages with 3 pending among the last 200 save as
        // 197.
        list.takeLast(CAP).filter { !it.pending }.forEach { m ->
            m.imageBase64?.let {
                runCatching {
                    val f = imageFile(m.id)
                    // Blob files are written only when absent. A later save of the same message id
                    // never replaces an existing image, even if the payload differs.
                    if (!f.exists()) f.writeBytes(Base64.getMimeDecoder().decode(it))
                }
            }
            m.audioBase64?.let {
                runCatching {
                    val f = audioFile(m.id)
                    if (!f.exists()) f.writeBytes(Base64.getMimeDecoder().decode(it))
                }
            }
            m.quotedImageBase64?.let {
                runCatching {
                    val f = quoteImageFile(m.id)
                    if (!f.exists()) f.writeBytes(Base64.getMimeDecoder().decode(it))
                }
            }
            val obj = JSONObject().apply {
                put("id", m.id); put("text", m.text); put("mine", m.mine); put("at", m.at)
                put("system", m.system); put("alert", m.alert)
                put("img", m.imageBase64 != null); put("sent", m.sent); put("read", m.read)
                put("aud", m.audioBase64 != null); m.audioDuration?.let { put("dur", it) }
                m.latitude?.let { put("lat", it) }; m.longitude?.let { put("lng", it) }
                m.contactCard?.let { put("cCard", it) }; m.contactName?.let { put("cName", it) }
                m.senderName?.let { put("sName", it) }; m.senderCode?.let { put("sCode", it) }
                m.quotedAuthorName?.let { put("qName", it) }; m.quotedText?.let { put("qText", it) }
                if (m.quotedForward) put("qFwd", true)
                if (m.quotedImageBase64 != null) put("qImg", true)
                m.quotedLatitude?.let { put("qLat", it) }; m.quotedLongitude?.let { put("qLng", it) }
                m.quotedContactCard?.let { put("qCard", it) }; m.quotedContactName?.let { put("qCName", it) }
                m.quotedDocId?.let { put("qDocId", it) }
                m.quotedVideoId?.let { put("qVid", it) }
                m.quotedDocName?.let { put("qDocName", it) }
                m.liveUntil?.let { put("live", it) }; if (m.locationEnded) put("ended", true)
                if (m.edited) put("edited", true)
                m.reaction?.let { put("react", it) }
                m.peerReaction?.let { put("peerReact", it) }
                if (m.groupReactions.isNotEmpty()) {
                    put("groupReacts", memberReactionsJson(m.groupReactions))
                }
                m.docId?.let { put("docId", it) }
                m.docName?.let { put("docName", it) }; m.docSize?.let { put("docSize", it) }
                m.videoId?.let { put("vidId", it) }
                m.pollId?.let { put("pollId", it) }
                if (m.groupInvite) put("gInv", true)
                m.groupId?.let { put("gId", it) }
                m.groupName?.let { put("gName", it) }
                if (m.friendRequest) put("fReq", true)
            }
            arr.put(obj)
        }
        val f = convFile(peerId)
        // An empty result removes the file instead of writing "[]", so conversationKeys stops
        // listing this peer.
        if (arr.length() == 0) f.delete() else f.writeText(arr.toString())
        // The callback runs before the text index is refreshed, so a listener that searches
        // straight away may still see the previous text.
        onConversationSaved?.invoke(peerId)
        // The index is built from the full list passed in, including pending messages and those
        // beyond CAP. It can therefore match text that load() no longer returns.
        updateTextIndex(peerId, list)
    }

    /** Lowercased blob searched for message content: bodies + quotes +
     *  doc/contact names of non-system messages. */
    private fun searchableText(list: List<ChatMessage>): String = buildString {
        for (m in list) {
            if (m.system) continue
            if (m.text.isNotEmpty()) append(m.text).append('\n')
            m.quotedText?.takeIf { it.isNotEmpty() }?.let { append(it).append('\n') }
            m.docName?.let { append(it).append('\n') }
            m.contactName?.let { append(it).append('\n') }
        }
    }.lowercase()

    /** Build the content index on a background daemon thread and report
     *  when it's ready. */
    fun ensureTextIndex(onReady: () -> Unit) {
        // Returns without ever calling onReady when the index already exists or a build is
        // running. Callers must not rely on the callback in those cases.
        if (textIndex != null || indexBuilding) return
        indexBuilding = true
        Thread {
            val built = ConcurrentHashMap<String, String>().also { indexInBuild = it }
            // Each conversation is loaded from disk, so blob files are read and Base64-encoded
            // even though only text is indexed. A save made meanwhile already holds the newer text,
            // and a file that can't be read is left out.
            for (key in conversationKeys()) runCatching { built.putIfAbsent(key, searchableText(load(key))) }
            // The map is published only after every conversation is indexed, so searches see
            // either no index or a complete one.
            textIndex = built
            indexInBuild = null
            indexBuilding = false
            onReady()
        }.apply { isDaemon = true }.start()
    }

    /** Conversations whose text contains every word (index must be built). */
    fun conversationsMatching(words: List<String>): Set<String> {
        val index = textIndex ?: return emptySet()
        // No words yields no matches, not every conversation.
        if (words.isEmpty()) return emptySet()
        // Blobs are already lowercased, so lowercasing the needles makes matching
        // case-insensitive. Each word is a plain substring test, so "cat" matches "concatenate".
        val needles = words.map { it.lowercase() }
        return index.entries
            .filter { (_, blob) -> needles.all { blob.contains(it) } }
            .map { it.key }
            .toSet()
    }

    /** Keep the index fresh after a conversation is rewritten. */
    private fun updateTextIndex(key: String, list: List<ChatMessage>) {
        // This does nothing until ensureTextIndex has started a build.
        (textIndex ?: indexInBuild)?.put(key, searchableText(list))
    }

    /** peerId of every conversation file on disk. */
    fun conversationKeys(): List<String> =
        chatsDir().listFiles { f -> f.name.endsWith(".json") }
            ?.map { it.name.removeSuffix(".json") } ?: emptyList()

    /** Remove one conversation's JSON file and its index entry; blob files
     *  keyed by message id stay until clearAll(). */
    fun remove(key: String) {
        // Blob files for this conversation remain in chat_images and chat_audio after removal.
        runCatching { convFile(key).delete() }
        textIndex?.remove(key)
    }

    /** Drop the in-memory content index (history cleared → stale index). */
    fun clearTextIndex() { textIndex = null }

    fun clearAll() {
        textIndex = null
        // Quoted-image copies live in chat_images, so they are removed along with images.
        chatsDir().listFiles()?.forEach { it.delete() }
        dir("chat_images").listFiles()?.forEach { it.delete() }
        dir("chat_audio").listFiles()?.forEach { it.delete() }
    }

    // ===== Portable conversation export =====
    //
    // The payload is a JSON array of ChatMessage records per peer, with
    // image, audio and quoted-image data inline. Import MERGES by id into
    // the existing ChatStore conversation.

    /** Raw JSON of a conversation file. Returns null when missing or
     *  empty so the caller can suppress a contentless send. */
    fun rawSignature(peerId: String): String? {
        val file = convFile(peerId)
        if (!file.exists()) return null
        val raw = file.readText()
        // A file containing exactly "[]" counts as empty, as does a blank one.
        return if (raw.isBlank() || raw == "[]") null else raw
    }

    /** Serialize a peer's full conversation as UTF-8 JSON bytes for
     *  archive bundling; null when the conversation is empty. Embedded
     *  binary (images, audio) rides along inline. */
    fun archivePayload(peerId: String): ByteArray? {
        val msgs = load(peerId)
        if (msgs.isEmpty()) return null
        val arr = JSONArray()
        // The export reads from disk via load, so it carries at most CAP messages, never pending
        // ones, and only blobs whose files still exist.
        msgs.forEach { m -> arr.put(archiveJson(m)) }
        return arr.toString().toByteArray(Charsets.UTF_8)
    }

    /** Merge an archive payload into a local conversation by id —
     *  skips messages we already hold. Returns the number of messages
     *  in the payload (0 when it can't be parsed or is empty). */
    fun restoreMerge(peerId: String, payload: ByteArray): Int {
        val incoming = try {
            // Any parse failure, including an entry without "id", aborts the whole import and
            // returns 0.
            val arr = JSONArray(String(payload, Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { archiveMessage(it) }
            }
        } catch (_: Throwable) { return 0 }
        // An empty payload leaves the local conversation untouched and its file unwritten.
        if (incoming.isEmpty()) return 0
        val existing = load(peerId)
        // The local copy wins on an id collision, so edits or reactions in the payload for an
        // existing id are ignored.
        val seen = existing.map { it.id }.toHashSet()
        // Sorting by "at" interleaves imported messages chronologically. Messages with equal times
        // keep their order because the sort is stable.
        val merged = (existing + incoming.filter { it.id !in seen }).sortedBy { it.at }
        // save applies CAP, so merging can push the oldest messages out. For example, 150 local
        // plus 100 new keeps only the latest 200.
        save(peerId, merged)
        // The count includes messages skipped as duplicates, so it is the payload size rather than
        // the number added.
        return incoming.size
    }

    private fun archiveJson(m: ChatMessage): JSONObject = JSONObject().apply {
        put("id", m.id); put("text", m.text); put("mine", m.mine); put("at", m.at)
        put("system", m.system); put("alert", m.alert); put("sent", m.sent); put("read", m.read)
        // The archive format differs from the disk format. Blobs travel inline under "image",
        // "audio" and "qImage" instead of as "img", "aud" and "qImg" flags with separate files.
        m.imageBase64?.let { put("image", it) }
        m.audioBase64?.let { put("audio", it) }
        m.audioDuration?.let { put("dur", it) }
        m.latitude?.let { put("lat", it) }; m.longitude?.let { put("lng", it) }
        m.contactCard?.let { put("cCard", it) }; m.contactName?.let { put("cName", it) }
        m.senderName?.let { put("sName", it) }; m.senderCode?.let { put("sCode", it) }
        m.quotedAuthorName?.let { put("qName", it) }; m.quotedText?.let { put("qText", it) }
        if (m.quotedForward) put("qFwd", true)
        m.quotedImageBase64?.let { put("qImage", it) }
        m.quotedLatitude?.let { put("qLat", it) }; m.quotedLongitude?.let { put("qLng", it) }
        m.quotedContactCard?.let { put("qCard", it) }; m.quotedContactName?.let { put("qCName", it) }
        m.quotedDocId?.let { put("qDocId", it) }
        m.quotedVideoId?.let { put("qVid", it) }
        m.quotedDocName?.let { put("qDocName", it) }
        m.liveUntil?.let { put("live", it) }; if (m.locationEnded) put("ended", true)
        if (m.edited) put("edited", true)
        m.reaction?.let { put("react", it) }
        m.peerReaction?.let { put("peerReact", it) }
        if (m.groupReactions.isNotEmpty()) {
            put("groupReacts", memberReactionsJson(m.groupReactions))
        }
        m.docId?.let { put("docId", it) }
        m.docName?.let { put("docName", it) }; m.docSize?.let { put("docSize", it) }
        m.videoId?.let { put("vidId", it) }
        m.pollId?.let { put("pollId", it) }
        if (m.groupInvite) put("gInv", true)
        m.groupId?.let { put("gId", it) }
        m.groupName?.let { put("gName", it) }
        if (m.friendRequest) put("fReq", true)
    }

    /**
     * This is more lenient than load: only "id" is required, missing text becomes "" and a missing
     * "at" becomes 0, which sorts first on merge.
     */
    private fun archiveMessage(o: JSONObject): ChatMessage = ChatMessage(
        id = o.getString("id"), text = o.optString("text"),
        mine = o.optBoolean("mine"), at = o.optLong("at"),
        system = o.optBoolean("system"), alert = o.optBoolean("alert"),
        imageBase64 = o.optString("image").takeIf { it.isNotEmpty() },
        sent = o.optBoolean("sent"), read = o.optBoolean("read"),
        audioBase64 = o.optString("audio").takeIf { it.isNotEmpty() },
        audioDuration = if (o.has("dur")) o.optDouble("dur") else null,
        latitude = if (o.has("lat")) o.optDouble("lat") else null,
        longitude = if (o.has("lng")) o.optDouble("lng") else null,
        contactCard = o.optString("cCard").takeIf { it.isNotEmpty() },
        contactName = o.optString("cName").takeIf { it.isNotEmpty() },
        senderName = o.optString("sName").takeIf { it.isNotEmpty() },
        senderCode = o.optString("sCode").takeIf { it.isNotEmpty() },
        quotedAuthorName = o.optString("qName").takeIf { it.isNotEmpty() },
        quotedText = o.optString("qText").takeIf { it.isNotEmpty() },
        quotedForward = o.optBoolean("qFwd"),
        quotedImageBase64 = o.optString("qImage").takeIf { it.isNotEmpty() },
        quotedLatitude = if (o.has("qLat")) o.optDouble("qLat") else null,
        quotedLongitude = if (o.has("qLng")) o.optDouble("qLng") else null,
        quotedContactCard = o.optString("qCard").takeIf { it.isNotEmpty() },
        quotedContactName = o.optString("qCName").takeIf { it.isNotEmpty() },
        quotedDocId = o.optString("qDocId").takeIf { it.isNotEmpty() },
        quotedVideoId = o.optString("qVid").takeIf { it.isNotEmpty() },
        quotedDocName = o.optString("qDocName").takeIf { it.isNotEmpty() },
        liveUntil = if (o.has("live")) o.optDouble("live") else null,
        locationEnded = o.optBoolean("ended"),
        edited = o.optBoolean("edited"),
        reaction = o.optString("react").takeIf { it.isNotEmpty() },
        peerReaction = o.optString("peerReact").takeIf { it.isNotEmpty() },
        groupReactions = memberReactionsFrom(o.optJSONArray("groupReacts")),
        docId = o.optString("docId").takeIf { it.isNotEmpty() },
        docName = o.optString("docName").takeIf { it.isNotEmpty() },
        docSize = if (o.has("docSize")) o.optInt("docSize") else null,
        videoId = o.optString("vidId").takeIf { it.isNotEmpty() },
        pollId = if (o.has("pollId")) o.optInt("pollId") else null,
        groupInvite = o.optBoolean("gInv"),
        groupId = if (o.has("gId")) o.optInt("gId") else null,
        groupName = o.optString("gName").takeIf { it.isNotEmpty() },
        friendRequest = o.optBoolean("fReq"),
    )

}
