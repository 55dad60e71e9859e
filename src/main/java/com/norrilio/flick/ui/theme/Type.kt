package com.norrilio.flick.ui.theme

import androidx.compose.material3.Typography

/** Material 3's default type scale, the one FlickTheme hands to MaterialTheme. */
val Typography = Typography()
