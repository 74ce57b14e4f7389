@file:JvmName("WidgetStoreKt")

package com.lannovio.hush.widget

/**
 * This is the source value meaning any sender, and the default for a new widget.
 */
const val SOURCE_ANYONE = "anyone"
