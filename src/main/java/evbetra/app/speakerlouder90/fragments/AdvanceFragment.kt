/*
 * Builds a screen for controlling media playback and adjusting volume, a booster and five
 * equalizer bands. onCreateView inflates the layout and binds views with their listeners. User
 * input is written into the shared SystemVol, SystemEq and SystemBoost objects taken from
 * ApplicationGlobal. The update methods then read those objects back and redraw the knobs,
 * sliders, labels and on/off images. Transport actions go through transportControls and
 * mediaController, and mediaCallBack keeps the title and play icon current. State is re-read each
 * time the screen resumes or is shown again.
 */
package evbetra.app.speakerlouder90.fragments

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar

import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.playerState
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemEq
import evbetra.app.speakerlouder90.vol_util.SystemVol

/**
 * Holds nullable view references that are filled in by setUpViews. Every use is a safe call, so a
 * view missing from the layout leaves that control inert rather than failing.
 */
class AdvanceFragment : BaseFragment() {
    private var tvMusicName: TextView? = null
    private var seekBarEq1: VerticalSeekBar? = null
    private var seekBarEq2: VerticalSeekBar? = null
    private var seekBarEq3: VerticalSeekBar? = null
    private var seekBarEq4: VerticalSeekBar? = null
    private var seekBarEq5: VerticalSeekBar? = null
    private var ivEqBackground : ImageView? = null
    private var ivVolBackground : ImageView? = null
    private var ivBoostBackground : ImageView? = null
    private var analogVolume: AnalogController? = null
    private var ivAnalogVolume : ImageView? = null
    private var tvVolumeValue : TextView? = null
    private var analogBooster: AnalogController? = null
    private var ivAnalogBooster : ImageView? = null
    private var tvBoostValue : TextView? = null
    private var ivPlayPause : ImageView? = null
    private var btnRemoveAds : Button? = null

    /**
     * These point at the app-wide instances assigned in initUtils, so changes made here are
     * visible to any other code that reads the same ApplicationGlobal objects.
     */
    private var sharedPrefManager: SharedPrefManager? = null
    private var systemVol: SystemVol? = null
    private var systemEq : SystemEq? = null
    private var systemBoost : SystemBoost? = null

    /**
     * A single listener serves every button, and the view id selects the branch. Each branch shows
     * the interstitial first and then performs the action. On/off branches change the shared state
     * and then call the matching update method to redraw from it.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            when (view?.id) {
                R.id.iv_previous -> {
                    // Only the three transport buttons check notification listener access. The
                    // action runs either way, even while the permission dialog is showing.
                    askNotificationPermission()
                    CommonFunc.showInterstitialButtonClick(requireActivity())
                    previousSong()
                }
                R.id.iv_play_pause -> {
                    askNotificationPermission()
                    CommonFunc.showInterstitialButtonClick(requireActivity())
                    playPauseSong()
                }
                R.id.iv_next -> {
                    askNotificationPermission()
                    CommonFunc.showInterstitialButtonClick(requireActivity())
                    nextSong()
                }
                // On and off are separate views, so pressing one that is already in effect calls
                // mute or unMute again without toggling.
                R.id.tv_equalizer_off -> {
                    CommonFunc.showInterstitialButtonClick(requireActivity())
                    systemEq?.mute()

                    updateEquilazer()
                }
                R.id.tv_equalizer_on -> {
                    CommonFunc.showInterstitialButtonClick(requireActivity())
                    systemEq?.unMute()

                    updateEquilazer()
                }
                R.id.tv_volume_off -> {
                    CommonFunc.showInterstitialButtonClick(requireActivity())
                    systemVol?.mute()
                    updateVolume()
                }
                R.id.tv_volume_on -> {
                    CommonFunc.showInterstitialButtonClick(requireActivity())
                    systemVol?.unMute()
                    updateVolume()
                }
                R.id.tv_booster_off -> {
                    CommonFunc.showInterstitialButtonClick(requireActivity())
                    systemBoost?.mute()
                    updateBoost()
                }
                R.id.tv_booster_on -> {
                    CommonFunc.showInterstitialButtonClick(requireActivity())
                    systemBoost?.unMute()
                    updateBoost()
                }
                R.id.btn_removeAds -> {
                    CommonFunc.showInterstitialButtonClick(requireActivity())
                    (activity as? MainActivity)?.premiumPopup()
                }
            }
        }
    }

    /**
     * Handles all five equalizer sliders and tells them apart by identity. Changes with fromUser
     * false are ignored. That matters because updateEquilazer sets progress programmatically, and
     * without the check each redraw would write the same values back.
     */
    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // Any drag of a band unmutes both the volume and the equalizer before the band
                // value is stored.
                systemVol?.unMute()
                systemEq?.unMute()

                when (seekBar) {
                    seekBarEq1 -> systemEq?.eq1 = progress
                    seekBarEq2 -> systemEq?.eq2 = progress
                    seekBarEq3 -> systemEq?.eq3 = progress
                    seekBarEq4 -> systemEq?.eq4 = progress
                    seekBarEq5 -> systemEq?.eq5 = progress
                }

                // Both panels are redrawn because unMute above may have changed their on/off
                // images.
                updateVolume()
                updateEquilazer()
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        // The interstitial is requested once when the finger lifts, not on every progress step.
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            CommonFunc.showInterstitialButtonClick(requireActivity())
        }
    }

    /**
     * The id is the value passed at registration in setUpViews: 1 for the volume knob and 2 for
     * the booster. Any other id is ignored.
     */
    private val analogListener = object : AnalogController.OnProgressChangeListener {
        override fun onProgressChanged(progress: Int, id: Int) {
            if (id == 1) {
                systemVol?.changeVolume(progress)
                // Passing true skips writing progress back to the knob that produced this change.
                updateVolume(true)
            } else if (id == 2) {
                // A booster change also unmutes the volume, so both panels are redrawn afterwards.
                systemVol?.unMute()
                systemBoost?.unMute()
                systemBoost?.changeBoost(progress)
                updateVolume()
                updateBoost()
            }

        }
    }

    /**
     * These are public so code outside this class can set them. This class only reads
     * mediaController and transportControls, and it treats null as not connected yet.
     */
    var mediaController: MediaController? = null
    /**
     * Being lateinit, reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var componentsName: ComponentName
    var transportControls: MediaController.TransportControls? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        className = "AdvanceFragment"
        log("onCreateView")
        val view = inflater.inflate(R.layout.fragment_advance, container, false)
        // initUtils must run before setUpViews, because setUpViews reads systemEq for the slider
        // maximum and the band labels.
        initUtils()
        setUpViews(view)
        (activity as MainActivity).setUpUserManual(btnRemoveAds)
        return view
    }

    override fun onResume() {
        super.onResume()
        log("onResume")

        // Every panel is redrawn from the shared objects on each resume, since this screen keeps
        // no copy of its own.
        updateVolume()
        updateBoost()
        updateEquilazer()
        updateIAP()
        updateMusic()

        // Calls playerState with this fragment and a block that refreshes the title, but only
        // while no transport controls are set.
        if (transportControls == null) {
            playerState(this) {
                updateText()
            }
        }
    }

    /**
     * A fragment hidden with hide/show does not get onResume, so the same refresh runs here when
     * it becomes visible again. updateIAP is not repeated on this path.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            updateVolume()
            updateBoost()
            updateEquilazer()
            updateMusic()
        }
    }

    private fun initUtils() {
        log("initUtils")

        sharedPrefManager = ApplicationGlobal.instance.sharedPrefManager
        systemVol = ApplicationGlobal.instance.systemVolume
        systemBoost = ApplicationGlobal.instance.systemBoost
        systemEq = ApplicationGlobal.instance.systemEq
    }

    private fun setUpViews(view: View) {
        log("setUpViews")
        tvMusicName = view.findViewById(R.id.tv_music_title)
        ivPlayPause = view.findViewById(R.id.iv_play_pause)

        seekBarEq1 = view.findViewById(R.id.sb_eq_1)
        seekBarEq2 = view.findViewById(R.id.sb_eq_2)
        seekBarEq3 = view.findViewById(R.id.sb_eq_3)
        seekBarEq4 = view.findViewById(R.id.sb_eq_4)
        seekBarEq5 = view.findViewById(R.id.sb_eq_5)
        ivEqBackground = view.findViewById(R.id.iv_equalizer_state)
        ivVolBackground = view.findViewById(R.id.iv_volume_state)
        ivBoostBackground = view.findViewById(R.id.iv_boost_state)
        analogVolume = view.findViewById(R.id.analog_volume)
        ivAnalogVolume = view.findViewById(R.id.iv_volume_indicator)
        tvVolumeValue = view.findViewById(R.id.tv_volume_value)
        analogBooster = view.findViewById(R.id.analog_booster)
        ivAnalogBooster = view.findViewById(R.id.iv_booster_indicator)
        tvBoostValue = view.findViewById(R.id.tv_booster_value)
        btnRemoveAds = view.findViewById(R.id.btn_removeAds)

        view.findViewById<ImageView>(R.id.iv_previous).setOnClickListener(clickListener)
        ivPlayPause?.setOnClickListener(clickListener)
        view.findViewById<ImageView>(R.id.iv_next).setOnClickListener(clickListener)
        seekBarEq1?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq2?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq3?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq4?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq5?.setOnSeekBarChangeListener(seekBarChangeListener)
        view.findViewById<TextView>(R.id.tv_equalizer_off)?.setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.tv_equalizer_on)?.setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.tv_volume_off)?.setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.tv_volume_on)?.setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.tv_booster_off)?.setOnClickListener(clickListener)
        view.findViewById<TextView>(R.id.tv_booster_on)?.setOnClickListener(clickListener)
        analogVolume?.setOnProgressChangedListener(analogListener, 1)
        analogBooster?.setOnProgressChangedListener(analogListener, 2)
        btnRemoveAds?.setOnClickListener(clickListener)

        tvMusicName?.isSelected = true
        analogVolume?.setSelectedColor(ContextCompat.getColor(requireContext(), R.color.blue))
        analogBooster?.setSelectedColor(ContextCompat.getColor(requireContext(), R.color.pink))

        // Falls back to 100 when systemEq is null, so the sliders still get a usable range.
        seekBarEq1?.max = systemEq?.rangeDifference ?: 100
        seekBarEq2?.max = systemEq?.rangeDifference ?: 100
        seekBarEq3?.max = systemEq?.rangeDifference ?: 100
        seekBarEq4?.max = systemEq?.rangeDifference ?: 100
        seekBarEq5?.max = systemEq?.rangeDifference ?: 100

        // Band labels are set once at view creation and are not refreshed later.
        view.findViewById<TextView>(R.id.tv_eq_1).text = systemEq?.eq1Text
        view.findViewById<TextView>(R.id.tv_eq_2).text = systemEq?.eq2Text
        view.findViewById<TextView>(R.id.tv_eq_3).text = systemEq?.eq3Text
        view.findViewById<TextView>(R.id.tv_eq_4).text = systemEq?.eq4Text
        view.findViewById<TextView>(R.id.tv_eq_5).text = systemEq?.eq5Text
    }

    @SuppressLint("SetTextI18n")
    fun updateVolume(fromAnalog: Boolean = false) {
        log("updateVolume")
        val percentage = systemVol?.currentVolumePercentage ?: 0

        // When fromAnalog is true, the user is turning the knob, and rewriting its progress with
        // the halved value could move it under their finger.
        if (!fromAnalog) analogVolume?.progress = percentage / 2
        ivAnalogVolume?.rotation = (percentage / 2) * 5.8f - 150
        tvVolumeValue?.text = "${getString(R.string.volume)} ${percentage.toString()}"
        ivVolBackground?.setImageResource(if (systemVol?.isMute == true) R.drawable.button_off else R.drawable.button_on)
    }

    @SuppressLint("SetTextI18n")
    private fun updateBoost() {
        log("updateBoost")
        val percentage = systemBoost?.currentBoostPercentage ?: 0

        analogBooster?.progress = percentage / 2
        ivAnalogBooster?.rotation = (percentage / 2) * 5.8f - 150
        tvBoostValue?.text = "${getString(R.string.booster)} ${percentage.toString()}"
        ivBoostBackground?.setImageResource(if (systemBoost?.isMute == true) R.drawable.button_off else R.drawable.button_on)
    }

    /**
     * A null systemEq puts every slider at 0, and the image only shows off when isMute is exactly
     * true.
     */
    private fun updateEquilazer() {
        log("updateEquilazer")
        seekBarEq1?.progress = systemEq?.eq1 ?: 0
        seekBarEq2?.progress = systemEq?.eq2 ?: 0
        seekBarEq3?.progress = systemEq?.eq3 ?: 0
        seekBarEq4?.progress = systemEq?.eq4 ?: 0
        seekBarEq5?.progress = systemEq?.eq5 ?: 0
        ivEqBackground?.setImageResource(if (systemEq?.isMute == true) R.drawable.button_off else R.drawable.button_on)
    }

    /**
     * Hides the remove-ads button when the "premiumpass" preference is true. A missing key or a
     * null sharedPrefManager counts as not premium.
     */
    fun updateIAP() {
        log("updateIAP")
        if (sharedPrefManager?.getBoolean("premiumpass", false) == true) {
            btnRemoveAds?.visibility = View.GONE
        } else {
            btnRemoveAds?.visibility = View.VISIBLE
        }
    }

    /**
     * If playerState does not set transportControls at once, the skip below is a no-op for this
     * tap.
     */
    private fun previousSong() {
        if (transportControls == null ) playerState(this) { updateText() }
        transportControls?.skipToPrevious()
    }

    private fun nextSong() {
        if (transportControls == null ) playerState(this) { updateText() }
        transportControls?.skipToNext()
    }

    /**
     * Pauses only when the state is exactly STATE_PLAYING. A null state, buffering, stopped or any
     * other state sends play.
     */
    private fun playPauseSong() {
        if (transportControls == null ) playerState(this) { updateText() }
        val state = mediaController?.playbackState
        if (state != null && state.state == PlaybackState.STATE_PLAYING)
            transportControls?.pause()
        else
            transportControls?.play()
    }

    /**
     * AudioManager.isMusicActive reports whether any music stream is playing, not only the session
     * held by mediaController.
     */
    private fun updateMusic() {
        if (systemVol?.audioManager?.isMusicActive == true) {
            ivPlayPause?.setImageResource(R.drawable.ic_pause)
        } else {
            ivPlayPause?.setImageResource(R.drawable.ic_play)
        }
    }


    /**
     * The title is replaced only when a controller exists. A missing title in the metadata sets
     * the text to null, which clears it.
     */
    private fun updateText() {
        if (mediaController != null) {
            tvMusicName?.text = mediaController?.metadata?.getText(MediaMetadata.METADATA_KEY_TITLE)
        }
    }

    /**
     * Redraws the title on metadata changes and the play/pause icon on state changes. Only the
     * paused and playing states switch the icon; every other state leaves it as it was.
     */
    val mediaCallBack = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            super.onMetadataChanged(metadata)
            updateText()
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            super.onPlaybackStateChanged(state)
            if (state?.state == PlaybackState.STATE_PAUSED) {
                ivPlayPause?.setImageResource(R.drawable.ic_play)
            } else if (state?.state == PlaybackState.STATE_PLAYING) {
                ivPlayPause?.setImageResource(R.drawable.ic_pause)
            }
        }
    }

    /**
     * The dialog appears only when this app is missing from the enabled notification listeners.
     * Its positive action opens the notification listener settings with
     * MainActivity.NOTIFICATION_PERMISSION as the request code.
     */
    private fun askNotificationPermission() {
        log("askNotificationPermission")
        if (!isNotificationPermission(requireContext())) {
            // only the message and the positive action are given, the rest keep their defaults
            CommonFunc.alert(
                requireContext(),
                getString(R.string.pm_notification),
                okClick = {
                    val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                    startActivityForResult(intent, MainActivity.NOTIFICATION_PERMISSION)
                }
            )
        }
    }

    /**
     * Reads the secure setting holding a colon-separated list of flattened component names. It
     * returns true as soon as any entry's package matches this app's package. On API levels below
     * LOLLIPOP_MR1 it returns true without checking.
     */
    private fun isNotificationPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val pkgName: String = context.packageName
            val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            // A null or empty setting means no listeners are enabled, so control falls through to
            // false.
            if (!TextUtils.isEmpty(flat)) {
                val names = flat.split(":")
                for (name in names) {
                    // Entries that cannot be parsed into a ComponentName come back as null and are
                    // skipped, not treated as a match.
                    val cn = ComponentName.unflattenFromString(name)
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.packageName)) {
                            return true
                        }
                    }
                }
            }
        } else {
            return true
        }
        return false
    }


}
