/*
 * Wraps AudioManager for the music stream and converts between percentages and the stream's
 * integer volume steps. From Android M, mute uses the stream mute adjustments; earlier versions
 * use setStreamMute, and isMute there treats volume 0 as muted. Integer division rounds each
 * conversion down, so a percentage round trip can lose a step.
 */
package evbetra.app.speakerlouder90.vol_util

import android.content.Context
import android.media.AudioManager
import android.os.Build

class SystemVol(val context: Context) {
    var audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun getSystemMaxVol(): Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    private fun getSystemVol() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    val isMute: Boolean get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
        } else {
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
        }
    }

    fun mute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true)
        }
    }

    fun unMute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false)
        }
    }

    fun changeVolume(volPercentage: Int) {
        val systemMaxVol = getSystemMaxVol()
        // Out-of-range input is clamped. With 15 steps, 50% gives 15*50/100 = 7.
        val volumeAmount: Int = when {
            volPercentage >= 100 -> systemMaxVol
            volPercentage <= 0 -> 0
            else -> (systemMaxVol * volPercentage / 100)
        }
        // Flags 0 shows no system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeAmount, 0)
    }

    val currentVolumePercentage: Int get() {
        val systemMaxVol = getSystemMaxVol()
        val systemVol = getSystemVol()
        // With 15 steps, volume 7 gives 7*100/15 = 46, not the 50 that was set.
        return when {
            systemVol <= 0 -> 0
            systemVol >= systemMaxVol -> 100
            else -> (systemVol * 100 / systemMaxVol)
        }
    }

    fun increaseVolume() {
        // Moves one step; the system keeps the volume within the stream's range.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
    }

    fun decreaseVolume() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)
    }
}
