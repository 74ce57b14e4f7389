/*
 * String constants that name the navigation destinations, so every navigation call spells each
 * route the same way.
 */
package com.lannovio.hush.ui

/** Navigation route constants. */
object Routes {
    const val HOME = "home"
    const val CAMERA = "camera"
    const val EDIT = "edit"
    const val SEND = "send"
    const val VIEWER = "viewer"
    const val VAULT = "vault"
    const val SETTINGS = "settings"
    const val ADD_FRIEND = "add_friend"
    const val WIDGETS = "widgets"
}
