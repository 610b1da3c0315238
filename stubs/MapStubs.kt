// Stand-in for the OpenStreetMap Overpass API (/api/interpreter) and the Nominatim search (/search),
// which HeatVenues calls but this machine can't reach. Both answer from a small data file of places.
// Run: MapStubsKt <port> [places.json]
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8091
    val server = startMapStubs(port, File(args.getOrNull(1) ?: "stubs/places.json"))
    println("MapStubs on http://127.0.0.1:${server.address.port}/ (api/interpreter, search)")
}

/** Port 0 takes a free port; read it back from the returned server's address. */
fun startMapStubs(port: Int, data: File): HttpServer {
    val root = JSONObject(data.readText())
    val places = root.getJSONArray("places").objects()
    val cities = root.getJSONArray("cities").objects()
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/api/interpreter") { ex ->
        // Overpass takes the query as form field "data" in a POST body or in the GET query string.
        val form = if (ex.requestMethod == "POST") ex.requestBody.readBytes().decodeToString() else ex.requestURI.rawQuery.orEmpty()
        val query = formParams(form)["data"].orEmpty()
        val elements = runCatching { overpass(query, places) }.getOrElse {
            return@createContext ex.reply(400, "text/plain", "Error: ${it.message}")
        }
        ex.reply(200, "application/json", JSONObject().put("version", 0.6).put("generator", "MapStubs").put("elements", elements).toString())
    }
    server.createContext("/search") { ex ->
        val p = formParams(ex.requestURI.rawQuery.orEmpty())
        val words = p["q"].orEmpty().lowercase().split(Regex("[\\s,]+")).filter(String::isNotEmpty)
        val hits = cities.filter { c ->
            // Like Nominatim's free-text search, every word must occur in the place's full name;
            // featuretype=city holds for every entry, since the file lists only cities there.
            val full = c.getString("display_name").lowercase()
            words.isNotEmpty() && words.all { it in full }
        }.take(p["limit"]?.toIntOrNull() ?: 10)
        val arr = JSONArray()
        // place_id is the hit's 1-based rank here, not an id tied to the place as in Nominatim.
        hits.forEachIndexed { i, c ->
            // Nominatim sends lat/lon as strings.
            arr.put(JSONObject().put("place_id", i + 1).put("osm_type", c.getString("osm_type")).put("osm_id", c.getLong("osm_id"))
                .put("lat", c.getDouble("lat").toString()).put("lon", c.getDouble("lon").toString())
                .put("class", "place").put("type", "city").put("name", c.getString("name"))
                .put("display_name", c.getString("display_name")))
        }
        ex.reply(200, "application/json", arr.toString())
    }
    server.start()
    return server
}

private val STATEMENT = Regex("""(node|way|relation|nwr)\["amenity"="([^"]+)"]\(around:([\d.]+),(-?[\d.]+),(-?[\d.]+)\)""")

/** Evaluates the union of `<type>["amenity"="<kind>"](around:r,lat,lon)` statements HeatVenues sends. */
private fun overpass(query: String, places: List<JSONObject>): JSONArray {
    val statements = STATEMENT.findAll(query).toList()
    require(statements.isNotEmpty()) { "no supported statement in query" }
    val out = Regex("""out( center)?(?: (\d+))?;""").find(query)
    val center = out?.groupValues?.get(1)?.isNotEmpty() == true
    val matched = places.filter { p ->
        statements.any { s ->
            val (type, kind, r, lat, lon) = s.destructured
            (type == "nwr" || type == p.getString("type")) && p.optString("amenity") == kind &&
                metres(lat.toDouble(), lon.toDouble(), p.getDouble("lat"), p.getDouble("lon")) <= r.toDouble()
        }
    }.take(out?.groupValues?.get(2)?.toIntOrNull() ?: Int.MAX_VALUE)
    val elements = JSONArray()
    for (p in matched) {
        val tags = JSONObject().put("amenity", p.getString("amenity"))
        p.optString("name").takeIf(String::isNotEmpty)?.let { tags.put("name", it) }
        val el = JSONObject().put("type", p.getString("type")).put("id", p.getLong("id"))
        val pos = JSONObject().put("lat", p.getDouble("lat")).put("lon", p.getDouble("lon"))
        // Real Overpass gives nodes their own lat/lon and gives ways a centre only with "out center".
        if (p.getString("type") == "node") el.put("lat", pos["lat"]).put("lon", pos["lon"])
        else if (center) el.put("center", pos)
        // A way without "out center" leaves with no position and no node list; Overpass's plain
        // out lists a way's node ids.
        elements.put(el.put("tags", tags))
    }
    return elements
}

private fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val rad = Math.PI / 180
    val h = sin((lat2 - lat1) * rad / 2).pow(2) + cos(lat1 * rad) * cos(lat2 * rad) * sin((lon2 - lon1) * rad / 2).pow(2)
    return 2 * 6_371_000 * asin(sqrt(h))
}

private fun formParams(s: String): Map<String, String> = s.split('&').filter { '=' in it }.associate {
    val (k, v) = it.split('=', limit = 2)
    URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
}

private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

private fun HttpExchange.reply(code: Int, type: String, body: String) {
    val bytes = body.toByteArray()
    responseHeaders.set("Content-Type", "$type; charset=utf-8")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
