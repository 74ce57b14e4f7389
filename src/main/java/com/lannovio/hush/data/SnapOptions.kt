/*
 * Snap settings as chosen; unlike SnapInsert, caption here is non-null.
 */
package com.lannovio.hush.data

data class SnapOptions(
    val mode: SnapMode,
    val viewSeconds: Int?,
    val allowSave: Boolean,
    val caption: String,
)
