package com.lannovio.hush.ui.edit

/** Interaction mode of the editor. */
internal enum class Tool { MOVE, DRAW, TEXT }
