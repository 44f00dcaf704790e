package evbetra.app.speakerlouder90

import android.media.audiofx.Equalizer
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

/**
 * The device's part of the host: an equalizer that answers like a phone's five-band one
 * (levels -1500..1500 mB, all bands flat), which Robolectric's own shadow leaves unanswered.
 * A test may give it more [bands] (AppTest sets five again).
 */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    companion object {
        /**
         * Shared by all tests, so a test that changes it affects later ones unless it is set back.
         */
        var bands: Short = 5
    }

    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        // A duplicate, so setting native byte order here leaves the caller's buffer order
        // unchanged.
        val key = parameter.duplicate().order(ByteOrder.nativeOrder())
        val value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        when (key.getInt(0)) {
            Equalizer.PARAM_NUM_BANDS -> value.putShort(bands)
            Equalizer.PARAM_LEVEL_RANGE -> value.putShort(-1500).putShort(1500)
            Equalizer.PARAM_BAND_LEVEL -> value.putShort(0)
            // The int at offset 4 is the band index. Six frequencies, in milliHertz (60000 is 60
            // Hz), so up to six bands answer and a seventh throws.
            Equalizer.PARAM_CENTER_FREQ -> value.putInt(intArrayOf(60000, 230000, 910000, 3600000, 14000000, 18000000)[key.getInt(4)])
            else -> return super.getDefaultParameter(parameter)
        }
        // Returns only the bytes written: 2 for one short, 4 for the level range or a frequency.
        return Optional.of(ByteBuffer.wrap(value.array(), 0, value.position()))
    }
}
