/*
 * Sets up one system Equalizer on the global output session 0 and keeps up to five band levels in
 * shared preferences; levels are only stored here. The constructor creates and enables the
 * equalizer once through the companion. It then reads the band count and level range, builds a
 * frequency label for each band, and seeds each band's stored level and a default copy from the
 * equalizer's current levels. The eqN properties shift stored millibel levels by rangeLow, so
 * callers see values from 0 to rangeDifference. mute copies the defaults back and clears the on
 * flag.
 */
package evbetra.app.speakerlouder90.vol_util

import android.media.audiofx.Equalizer
import evbetra.app.speakerlouder90.utils.SharedPrefManager

class SystemEq(private val sharedPrefManager: SharedPrefManager?) {

    private val equalizerStateKey = "equalizer_state" //boolean
    private val equalizerBand1Key = "equalizer_1"
    private val equalizerBand2Key = "equalizer_2"
    private val equalizerBand3Key = "equalizer_3"
    private val equalizerBand4Key = "equalizer_4"
    private val equalizerBand5Key = "equalizer_5"
    private val equalizerBand1DefaultKey = "default_equalizer_1"
    private val equalizerBand2DefaultKey = "default_equalizer_2"
    private val equalizerBand3DefaultKey = "default_equalizer_3"
    private val equalizerBand4DefaultKey = "default_equalizer_4"
    private val equalizerBand5DefaultKey = "default_equalizer_5"



   companion object{
       /**
        * Shared by all instances, so later constructions reuse the same equalizer.
        */
       var equalizer: Equalizer? = null
       private const val PRIORITY = 87654325
   }
    // bands : number of frequency bands supported, use getNumberOfBands() to get number
    var bands: Short = 0

    // rangeLow : get the band level range (minimum and maximum), use getBandLevelRange()
    var rangeLow = 0

    // upper end of the band level range
    private var rangeHigh: Int = 0

    // span between the lowest and highest band level
    var rangeDifference: Int = 0

    // Frequency Text
    var texts = arrayOf("", "", "", "", "")

    init {
        // Any failure while creating or reading the equalizer leaves bands and the range at 0, so
        // the label loop and seeding do nothing.
        try {
            if (equalizer == null) {
                equalizer = Equalizer(PRIORITY, 0)
            }
            if(equalizer?.enabled == false) equalizer?.enabled =true
            bands = equalizer?.numberOfBands?:0
            rangeLow = equalizer?.bandLevelRange?.get(0)?.toInt()?: 0
            rangeHigh = equalizer?.bandLevelRange?.get(1)?.toInt()?: 0
            rangeDifference = rangeHigh - rangeLow
        } catch (e: Exception) {
        }
        // Capped at five so a device reporting more bands cannot index past texts.
        for (i in 0 until minOf(bands.toInt(), texts.size)) {
            val equalizerBandIndex = i.toShort()
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
            val frequencyHeader = (equalizer?.getCenterFreq(equalizerBandIndex)?:0) /1000F

            // Up to three digits stays in Hz: 60000 mHz gives "60Hz". 14000000 gives 14000 Hz,
            // shown as "14KHz". 3600000 gives "3.6KHz".
            if (frequencyHeader.toInt().toString().length <= 3) {
                texts[i] = "${frequencyHeader.toInt()}Hz"

            } else {
                if (((frequencyHeader / 1000F) % 1) == 0F) {
                    texts[i] = "${(frequencyHeader / 1000F).toInt()}KHz"
                } else {
                    texts[i] = "${(frequencyHeader / 1000F)}KHz"
                }
            }
        }

        setDefault()

    }

    private fun setDefault() {

        // Only band 1's two keys are checked, so seeding runs once unless those keys are removed.
        if (sharedPrefManager == null || (sharedPrefManager.contain(equalizerBand1DefaultKey) && sharedPrefManager.contain(equalizerBand1Key))) {
            return
        }
        // Bands beyond the fifth match no branch and are not stored.
        for (i in 0 until bands) {

            when (i) {
                0 -> {
                    sharedPrefManager.putInt(equalizerBand1DefaultKey, equalizer?.getBandLevel(0)?.toInt()?: 0)
                    sharedPrefManager.putInt(equalizerBand1Key, equalizer?.getBandLevel(0)?.toInt()?: 0)
                }
                1 -> {
                    sharedPrefManager.putInt(equalizerBand2DefaultKey, equalizer?.getBandLevel(1)?.toInt()?: 0)
                    sharedPrefManager.putInt(equalizerBand2Key, equalizer?.getBandLevel(1)?.toInt()?: 0)
                }
                2 -> {
                    sharedPrefManager.putInt(equalizerBand3DefaultKey, equalizer?.getBandLevel(2)?.toInt()?: 0)
                    sharedPrefManager.putInt(equalizerBand3Key, equalizer?.getBandLevel(2)?.toInt()?: 0)
                }
                3 -> {
                    sharedPrefManager.putInt(equalizerBand4DefaultKey, equalizer?.getBandLevel(3)?.toInt()?: 0)
                    sharedPrefManager.putInt(equalizerBand4Key, equalizer?.getBandLevel(3)?.toInt()?: 0)
                }
                4 -> {
                    sharedPrefManager.putInt(equalizerBand5DefaultKey, equalizer?.getBandLevel(4)?.toInt()?: 0)
                    sharedPrefManager.putInt(equalizerBand5Key, equalizer?.getBandLevel(4)?.toInt()?: 0)
                }
            }

        }
    }

    val isMute: Boolean get() = sharedPrefManager?.getBoolean(equalizerStateKey, true) == false

    fun mute() {

        // Each live band value is overwritten with its seeded default, then the flag is stored
        // false, so isMute turns true.
        sharedPrefManager?.putInt(equalizerBand1Key, sharedPrefManager.getInt(equalizerBand1DefaultKey))
        sharedPrefManager?.putInt(equalizerBand2Key, sharedPrefManager.getInt(equalizerBand2DefaultKey))
        sharedPrefManager?.putInt(equalizerBand3Key, sharedPrefManager.getInt(equalizerBand3DefaultKey))
        sharedPrefManager?.putInt(equalizerBand4Key, sharedPrefManager.getInt(equalizerBand4DefaultKey))
        sharedPrefManager?.putInt(equalizerBand5Key, sharedPrefManager.getInt(equalizerBand5DefaultKey))
        sharedPrefManager?.putBoolean(equalizerStateKey, false)
    }

    fun unMute() {
        sharedPrefManager?.putBoolean(equalizerStateKey, true)
    }



    /**
     * With rangeLow -1500, setting 0 stores -1500, and a stored 0 reads back as 1500.
     */
    var eq1: Int
    set(eq) {
        sharedPrefManager?.putInt(equalizerBand1Key, eq + rangeLow)
    }

    get() {
        // A missing key reads as 0, so the result is -rangeLow.
        return (sharedPrefManager?.getInt(equalizerBand1Key, 0)?: 0) - rangeLow
    }

    val eq1Text: String get() {
        return texts[0]
    }

    var eq2: Int
    set(eq) {
        sharedPrefManager?.putInt(equalizerBand2Key, eq + rangeLow)
    }

    get() {
        return (sharedPrefManager?.getInt(equalizerBand2Key, 0)?: 0) - rangeLow
    }

    val eq2Text: String get() {
        return texts[1]
    }

    var eq3: Int
    set(eq) {
        sharedPrefManager?.putInt(equalizerBand3Key, eq + rangeLow)
    }

    get() {
        return (sharedPrefManager?.getInt(equalizerBand3Key, 0)?: 0) - rangeLow
    }

    val eq3Text: String get() {
        return texts[2]
    }

    var eq4: Int
    set(eq) {
        sharedPrefManager?.putInt(equalizerBand4Key, eq + rangeLow)
    }

    get() {
        return (sharedPrefManager?.getInt(equalizerBand4Key, 0)?: 0) - rangeLow
    }

    val eq4Text: String get() {
        return texts[3]
    }

    var eq5: Int
    set(eq) {
        sharedPrefManager?.putInt(equalizerBand5Key, eq + rangeLow)
    }

    get() {
        return (sharedPrefManager?.getInt(equalizerBand5Key, 0)?: 0) - rangeLow
    }

    val eq5Text: String get() {
        return texts[4]
    }

}
