// Stand-in for the weather service behind WeatherWorker (an Open-Meteo style forecast API): a small
// HTTP server on 127.0.0.1 serving, for the nearest place within 0.1° of the one asked for, the
// reading a run gives it with [reading], as `/v1/forecast` JSON (current temperature and WMO weather
// code, today's high and low). A place without a reading gets a 404. Point the app's
// `hush.weather.url` setting at `url`.
package stubs.weather

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class WeatherStandIn {

    private data class Reading(val lat: Double, val lon: Double, val temp: Double, val code: Int, val high: Double, val low: Double)

    private val readings = mutableListOf<Reading>()
    private var server: HttpServer? = null

    val url get() = "http://127.0.0.1:${server!!.address.port}"

    /** The weather at [lat], [lon] from now on. */
    fun reading(lat: Double, lon: Double, temp: Double, code: Int, high: Double, low: Double) = synchronized(readings) {
        readings.removeAll { it.lat == lat && it.lon == lon }
        readings += Reading(lat, lon, temp, code, high, low)
    }

    fun start(): String {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/forecast") { exchange ->
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val body = forecast(query)
                val bytes = (body ?: """{"error":true,"reason":"No data for this place"}""").toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        return url
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun forecast(query: Map<String, String>): String? {
        val lat = query["latitude"]?.toDoubleOrNull() ?: return null
        val lon = query["longitude"]?.toDoubleOrNull() ?: return null
        val r = synchronized(readings) {
            readings.filter { abs(it.lat - lat) <= 0.1 && abs(it.lon - lon) <= 0.1 }
                .minByOrNull { abs(it.lat - lat) + abs(it.lon - lon) }
        } ?: return null
        return buildJsonObject {
            put("latitude", r.lat)
            put("longitude", r.lon)
            putJsonObject("current") {
                put("time", LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).toString())
                put("temperature_2m", r.temp)
                put("weather_code", r.code)
            }
            putJsonObject("daily") {
                putJsonArray("time") { add(LocalDate.now().toString()) }
                putJsonArray("temperature_2m_max") { add(r.high) }
                putJsonArray("temperature_2m_min") { add(r.low) }
            }
        }.toString()
    }
}
