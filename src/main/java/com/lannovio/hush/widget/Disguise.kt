package com.lannovio.hush.widget

/** What a Hush widget looks like on the home screen, one provider each. */
enum class Disguise(val label: String, val providerClass: Class<out HushWidgetProvider>) {
    CLOCK("Clock", ClockWidget::class.java),
    WEATHER("Weather", WeatherWidget::class.java),
    CALENDAR("Calendar", CalendarWidget::class.java),
    PHOTO("Photo", PhotoWidget::class.java);

    companion object {
        fun ofProvider(className: String): Disguise? = entries.firstOrNull { it.providerClass.name == className }
    }
}
