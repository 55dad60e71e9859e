package com.norrilio.flick

/**
 * Navigation destinations within Flick's single-Activity shell.
 */
enum class Screen {
    /** Home screen. */
    HOME,
    /** Device settings screen. */
    SETTINGS,
    /** Pairing scanner screen. */
    SCANNER,
}
