/*
 * Loads bar, pub, nightclub and beer-garden venues near a point from Overpass mirrors, and looks
 * up a city's coordinates through Nominatim. fetch checks a fresh cache first, then races every
 * mirror through overpass and queryMirror and saves the first result. If every mirror fails, it
 * falls back to a stale cache entry. loadCache and saveCache share memCache with JSON files on
 * disk, and both stores use the same rounded key.
 */
package club.sydelix.shared

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * OSM venue fetcher.
 *
 * Races the Overpass mirrors and keeps results in an on-disk cache
 * (`<cacheDir>/venues/<key>.json`) and in memory.
 */
object HeatVenues {
    /**
     * The key combines the name with the coordinates scaled by 10000 and truncated, as built in
     * queryMirror, so venues with the same name at different spots stay distinct.
     */
    data class Venue(val key: String, val lat: Double, val lon: Double, val name: String)
    data class Place(val name: String, val lat: Double, val lon: Double)

    private const val TAG = "PeersHeat"
    private const val USER_AGENT = "PeersClub-Windows (https://heatmap.example)"
    private const val CACHE_TTL_MS = 24L * 60 * 60 * 1000
    private val MIRRORS = listOf(
        "https://lz4.overpass-api.de/api/interpreter",
        "https://z.overpass-api.de/api/interpreter",
        "https://overpass.openstreetmap.fr/api/interpreter",
    )
    // A saved list replaces the public mirrors, so the query can go to a stand-in where those hosts
    // can't be reached.
    private fun mirrors(): List<String> =
        Identity.overpassMirrors().split(',').map(String::trim).filter(String::isNotEmpty).ifEmpty { MIRRORS }
    /**
     * SupervisorJob keeps one failed mirror coroutine from cancelling the others in the race.
     */
    private val raceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Entries are never evicted, and loadCache returns them without any age check.
     */
    private val memCache = ConcurrentHashMap<String, List<Venue>>()

    /** Bars, pubs, nightclubs and beer gardens within [radius] metres; null if nothing could be loaded. */
    suspend fun fetch(lat: Double, lon: Double, radius: Double): List<Venue>? = withContext(Dispatchers.IO) {
        // Rounded coordinates and 500 m radius buckets form the cache key
        val key = "%.3f_%.3f_%d".format(Locale.US, lat, lon, (radius / 500).toInt())
        val t0 = System.currentTimeMillis()
        val cached = loadCache(key, acceptStale = false)
        // A fresh cache hit skips the network. A successful query is written to both caches before
        // it is returned.
        val fresh = cached ?: overpass(lat, lon, radius)?.also { saveCache(key, it) }
        // A stale entry is only used when both the fresh cache and every mirror have failed.
        val venues = fresh ?: loadCache(key, acceptStale = true)
        val source = when {
            cached != null -> "cache"
            fresh != null -> "overpass"
            venues != null -> "stale cache"
            else -> "FAILED"
        }
        Log.i(TAG, "venues r=${radius.toInt()}m -> ${venues?.size ?: "none"} via $source in ${System.currentTimeMillis() - t0}ms")
        venues
    }

    private suspend fun overpass(lat: Double, lon: Double, radius: Double): List<Venue>? {
        val around = "(around:${radius.toInt()},$lat,$lon)"
        // "out center 150" caps the response at 150 elements and gives ways and relations a center
        // point.
        val query = "[out:json][timeout:8];(" +
            listOf("bar", "pub", "nightclub", "biergarten")
                .joinToString("") { "nwr[\"amenity\"=\"$it\"]$around;" } +
            ");out center 150;"

        // The first mirror to return a result wins.
        val winner = CompletableDeferred<List<Venue>?>()
        val mirrors = mirrors()
        val remaining = AtomicInteger(mirrors.size)
        for (endpoint in mirrors) {
            raceScope.launch {
                val venues = queryMirror(endpoint, query)
                // Only the first complete call takes effect. Later successes and the null fallback
                // are ignored once a result has won.
                if (venues != null) winner.complete(venues)
                // The last coroutine to finish resolves the race with null only if no mirror
                // succeeded. Requests still running after a win are not cancelled.
                if (remaining.decrementAndGet() == 0) winner.complete(null) // all failed
            }
        }
        return winner.await()
    }

    /** POSTs the Overpass query to one mirror; null on failure. */
    private fun queryMirror(endpoint: String, query: String): List<Venue>? = runCatching {
        val conn = (URI(endpoint).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connectTimeout = 4000
            readTimeout = 10000
            doOutput = true
        }
        conn.outputStream.use { it.write(("data=" + URLEncoder.encode(query, "UTF-8")).toByteArray()) }
        if (conn.responseCode != 200) {
            Log.w(TAG, "${URI(endpoint).toURL().host} HTTP ${conn.responseCode}")
            // This return leaves queryMirror directly through the inline runCatching, so a non-200
            // status is not logged by onFailure.
            return null
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        // A response without "elements" counts as success with an empty list, and that empty list
        // can win the race.
        val elements = JSONObject(body).optJSONArray("elements") ?: return emptyList()
        (0 until elements.length()).mapNotNull { i ->
            val el = elements.optJSONObject(i) ?: return@mapNotNull null
            val tags = el.optJSONObject("tags") ?: return@mapNotNull null
            val name = tags.optString("name").ifEmpty { return@mapNotNull null }
            val center = el.optJSONObject("center")
            // Nodes carry lat and lon directly, while ways and relations carry them under
            // "center". If center exists but lacks a field, optDouble yields NaN and the element
            // is dropped below.
            val vLat = center?.optDouble("lat") ?: el.optDouble("lat")
            val vLon = center?.optDouble("lon") ?: el.optDouble("lon")
            if (vLat.isNaN() || vLon.isNaN()) return@mapNotNull null
            Venue("${name}@${(vLat * 10000).toInt()}/${(vLon * 10000).toInt()}", vLat, vLon, name)
        }
    }.onFailure { Log.w(TAG, "${URI(endpoint).toURL().host} failed: ${it.message}") }.getOrNull()

    // MARK: - Disk cache

    private fun cacheFile(key: String): File =
        File(File(DesktopPlatform.cacheDir, "venues").apply { mkdirs() }, "$key.json")

    private fun loadCache(key: String, acceptStale: Boolean): List<Venue>? {
        memCache[key]?.let { return it }
        val f = cacheFile(key)
        if (!f.exists()) return null
        // Disk entries older than 24 hours, measured by file modification time, count only when
        // acceptStale is set. Unreadable or malformed files yield null.
        if (!acceptStale && System.currentTimeMillis() - f.lastModified() > CACHE_TTL_MS) return null
        return runCatching {
            val arr = JSONArray(f.readText())
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                Venue(o.getString("k"), o.getDouble("a"), o.getDouble("o"), o.getString("n"))
            }
        }.getOrNull()?.also { memCache[key] = it }
    }

    private fun saveCache(key: String, venues: List<Venue>) {
        memCache[key] = venues
        runCatching {
            val arr = JSONArray()
            // The short field names k, a, o and n must match those read in loadCache. Disk write
            // errors are swallowed, but the memory copy is already stored.
            for (v in venues) arr.put(JSONObject().put("k", v.key).put("a", v.lat).put("o", v.lon).put("n", v.name))
            cacheFile(key).writeText(arr.toString())
        }
    }

    /** Nominatim city search. */
    suspend fun findCity(query: String): Place? = withContext(Dispatchers.IO) {
        runCatching {
            // The path is appended directly to the base, so a configured base needs a trailing
            // slash.
            val base = Identity.nominatimBase().ifEmpty { "https://nominatim.openstreetmap.org/" }
            val url = base + "search?format=json&limit=1&featuretype=city&q=" +
                URLEncoder.encode(query, "UTF-8")
            val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", USER_AGENT)
                connectTimeout = 5000
                readTimeout = 8000
            }
            if (conn.responseCode != 200) return@runCatching null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val arr = JSONArray(body)
            arr.optJSONObject(0)?.let { Place(it.optString("display_name"), it.optString("lat").toDouble(), it.optString("lon").toDouble()) }
        }.onFailure { Log.w(TAG, "city search failed: ${it.message}") }.getOrNull()
    }
}
