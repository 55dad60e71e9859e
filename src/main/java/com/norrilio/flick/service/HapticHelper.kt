package com.norrilio.flick.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import com.norrilio.flick.data.FlickPreferences

/**
 * Tells the user how an action ended: a short vibration, when haptics are on, and a message.
 * Callers may be on any thread; both run on the main thread.
 */
object HapticHelper {
    fun triggerPairSuccess(context: Context, pcName: String) = triggerSuccess(context, "Paired with $pcName")

    fun triggerSuccess(context: Context, message: String) = notify(context, message, longArrayOf(0, 40))

    fun triggerError(context: Context, message: String) = notify(context, message, longArrayOf(0, 60, 80, 60))

    private fun notify(context: Context, message: String, pattern: LongArray) {
        val appContext = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            if (FlickPreferences(appContext).isHapticFeedbackEnabled()) {
                appContext.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
        }
    }
}
