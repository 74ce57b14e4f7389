package com.lannovio.hush.ui.theme

import androidx.compose.ui.graphics.Color

/** Hush color palette — single source of truth. */
object Hush {
    /**
     * Values are packed ARGB, and the leading FF alpha byte keeps every color fully opaque.
     */
    val background   = Color(0xFFFFFFFF)
    val surface      = Color(0xFFF6F4EE)
    val raised       = Color(0xFFF3F1EA)
    val line         = Color(0xFFECE9E0)
    val ink          = Color(0xFF17150F)
    val muted        = Color(0xFF625D52)
    /**
     * Yellow is also the theme's primary role, and Ink is drawn on top of it.
     */
    val yellow       = Color(0xFFFFD400)
    val softYellow   = Color(0xFFFFF6CC)
    val darkYellow   = Color(0xFF8A6A00)
    val error        = Color(0xFFB3261E)

    // Avatar accent colors as hex strings
    val avatarColors = listOf("#FFD400", "#FF9E7A", "#7ED9B5", "#8EC5F5", "#C9A8F5", "#E8D2A6")
}
