@file:JvmName("FriendRepositoryKt")

package com.lannovio.hush.data

const val MAX_FRIENDS = 10

/**
 * Pulls a "HUSH-XXXX" code out of free-form input, ignoring case and spaces.
 */
fun extractInviteCode(raw: String): String? =
    CODE_PATTERN.find(raw.uppercase().replace(" ", ""))?.value

/**
 * Builds the payload to encode into an invite code's QR.
 */
fun inviteQrPayload(code: String): String = "hush://add/$code"

/**
 * Input is uppercased and stripped of spaces first, so "hush - ab12" yields "HUSH-AB12".
 */
private val CODE_PATTERN = Regex("HUSH-[A-Z0-9]{4}")
