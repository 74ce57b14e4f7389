package com.lannovio.hush.widget

import com.lannovio.hush.R

/** A weather reading for one widget. */
data class WeatherNow(
    val temp: Int,
    val code: Int,
    val high: Int,
    val low: Int,
    val updatedAt: Long,
)

/** Words and icons for WMO weather codes. */
object Weather {
    fun describe(code: Int): String = when (code) {
        0 -> "Clear"
        1, 2 -> "Partly cloudy"
        3 -> "Cloudy"
        45, 48 -> "Fog"
        in 51..57 -> "Drizzle"
        in 61..67, in 80..82 -> "Rain"
        in 71..77, 85, 86 -> "Snow"
        in 95..99 -> "Thunderstorm"
        else -> "Cloudy"
    }

    fun icon(code: Int): Int = when (code) {
        0 -> R.drawable.ic_weather_clear
        1, 2 -> R.drawable.ic_weather_partly
        45, 48 -> R.drawable.ic_weather_fog
        in 51..67, in 80..82 -> R.drawable.ic_weather_rain
        in 71..77, 85, 86 -> R.drawable.ic_weather_snow
        in 95..99 -> R.drawable.ic_weather_storm
        else -> R.drawable.ic_weather_cloudy
    }
}
