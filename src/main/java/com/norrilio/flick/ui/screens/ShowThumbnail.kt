/*
 * Stores a decoded bitmap in Compose state so readers of it recompose.
 */
package com.norrilio.flick.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

fun showThumbnail(decoded: Bitmap, bitmap: MutableState<Bitmap?>) { bitmap.value = decoded }
