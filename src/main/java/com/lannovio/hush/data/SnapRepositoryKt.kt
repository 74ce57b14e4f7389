@file:JvmName("SnapRepositoryKt")

package com.lannovio.hush.data

/** View-time choices for a Vanish Mode snap, in seconds, or null for no time limit. */
val VIEW_TIMES = listOf(5, 10, 30, null)
