package com.lannovio.hush.widget

/** One widget's settings. */
data class WidgetConfig(
    val source: String = SOURCE_ANYONE,
    val taps: Int = 3,
    val hideAfter: Int = 10,
    val hint: Boolean = true,
    val showEvents: Boolean = false,
    val city: String = "Chennai",
    val lat: Double = 13.0827,
    val lon: Double = 80.2707,
)
