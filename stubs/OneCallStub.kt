/*
 * Stand-in for the weather service's One Call 3.0 endpoint, which these machines cannot reach.
 * Plain HTTP on this machine (the JDK's built-in server). It answers
 * GET /data/3.0/onecall?lat=..&lon=..&appid=.. with the One Call JSON that it holds for that
 * place: one data file per place, read at its start from the folder it is given, matched by the
 * file's own "lat" and "lon" as numbers. 401 without appid, 400 for a latitude or longitude that
 * is not a number, 404 for a place it holds nothing for.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class OneCallStub(dataDir: File) {
    private val places: Map<Pair<Double, Double>, ByteArray> = dataDir.listFiles { f -> f.name.endsWith(".json") }!!
        .map { it.readText() }.associateBy({ json -> Pair(number(json, "lat"), number(json, "lon")) }, { json -> json.toByteArray() })
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/data/3.0/onecall") { exchange -> answer(exchange) }
        server.start()
    }

    /** The address to give the widgets as their service address (the "welroren.api" setting). */
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val lat = query["lat"]?.toDoubleOrNull()
        val lon = query["lon"]?.toDoubleOrNull()
        val body = if (lat == null || lon == null) null else places[lat to lon]
        val (status, text) = when {
            exchange.requestURI.path != "/data/3.0/onecall" -> 404 to """{"cod":404,"message":"Not found"}""".toByteArray()
            // Any non-empty appid passes here, unlike the real One Call service, which answers 401
            // to a key it does not know.
            query["appid"].isNullOrEmpty() -> 401 to """{"cod":401,"message":"Invalid API key"}""".toByteArray()
            lat == null || lon == null -> 400 to """{"cod":"400","message":"wrong latitude or longitude"}""".toByteArray()
            // Only coordinates that exactly equal a held file's numbers get an answer; the real
            // service answers for any valid latitude and longitude.
            body == null -> 404 to """{"cod":"404","message":"no data for this place"}""".toByteArray()
            else -> 200 to body
        }
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, text.size.toLong())
        exchange.responseBody.use { it.write(text) }
    }

    /** Read from the text, not parsed, so that a file cut short on purpose is still served. */
    private fun number(json: String, key: String): Double =
        Regex("\"$key\"\\s*:\\s*(-?[0-9.]+)").find(json)!!.groupValues[1].toDouble()
}
