/*
 * Serializable record of receiver, mode, status and snake_case timestamps; a missing opened_at
 * decodes as null.
 */
package com.lannovio.hush.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SentStatus(
  val receiver: String,
  val mode: String,
  val status: String,
  @SerialName("created_at") val createdAt: String,
  @SerialName("opened_at")  val openedAt: String? = null,
)
