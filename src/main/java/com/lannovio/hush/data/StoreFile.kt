/*
 * Serializable state of local snaps plus a map from string keys to Long values.
 */
package com.lannovio.hush.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode as empty collections.
 */
@Serializable
internal data class StoreFile(
    val snaps: List<LocalSnap> = emptyList(),
    val lastVanished: Map<String, Long> = emptyMap(),
)
