package com.lannovio.hush.ui.camera.filters

/**
 * label is display text; NONE makes FilterRenderer.draw return without drawing anything.
 */
enum class Filter(val label: String) {
    NONE("None"),
    DOG("Dog"),
    BLACK_HEARTS("Black hearts"),
    CAT("Cat"),
    BUNNY("Bunny"),
    CROWN("Crown"),
    SHADES("Shades"),
    HEART_EYES("Heart eyes"),
    BLUSH("Blush");

    /** Every filter but NONE is drawn over the faces found in the frame. */
    val needsFaces: Boolean get() = this != NONE
}
