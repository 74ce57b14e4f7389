/*
 * Two snap modes, each carrying its lowercase string as db.
 */
package com.lannovio.hush.data

enum class SnapMode(val db: String) {
    VANISH("vanish"),
    STAY("stay"),
}
