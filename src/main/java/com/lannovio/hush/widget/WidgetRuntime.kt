package com.lannovio.hush.widget

/** Transient tap-to-peek state for one widget. */
data class WidgetRuntime(
    /** When recent grid taps happened. */
    val tapTimes: List<Long> = emptyList(),
    /** End of the current reveal window; 0 = none. Long.MAX_VALUE = no countdown. */
    val revealUntil: Long = 0,
    /** Which snap the reveal is showing. */
    val revealSnapId: String? = null
)
