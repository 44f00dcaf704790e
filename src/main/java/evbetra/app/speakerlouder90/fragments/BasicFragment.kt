/*
 * Shows a screen with a volume bar, a boost bar, a stop button and a remove-ads button, backed by
 * the shared SystemVol, SystemBoost and SharedPrefManager objects held by ApplicationGlobal.
 * onCreateView fetches those objects and then binds the views and listeners. A user drag is passed
 * to the matching object, and the value is then read back to redraw the bar and its label.
 * onResume and onHiddenChanged repeat that read, so the bars show the current state whenever the
 * fragment becomes visible. updateIAP is public and switches the remove-ads button on the premium
 * flag.
 */
package evbetra.app.speakerlouder90.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.StopBoostActivity
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol

class BasicFragment() : BaseFragment() {
    /**
     * View references stay null until setUpViews runs, so every later use goes through ?. and does
     * nothing before the view exists.
     */
    private var sbBoost: SeekBar? = null
    private var tvVolumeValue: TextView? = null
    private var sbVolume: SeekBar? = null
    private var tvBoostValue: TextView? = null
    private var btnRemoveAds: Button? = null

    /**
     * These are filled by initUtils from ApplicationGlobal. While they are null, the update
     * methods show 0 and the listeners change nothing.
     */
    private var sharedPrefManager: SharedPrefManager? = null
    private var systemVol: SystemVol? = null
    private var systemBoost: SystemBoost? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // This is set before the first log call, so logs from here on are tagged BasicFragment
        // instead of the inherited BaseFragment tag.
        className = "BasicFragment"
        log("onCreateView")

        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_basic, container, false)

        // The helpers are fetched before the listeners are attached, so that a drag always finds
        // them set.
        initUtils()
        setUpViews(view)

        return view
    }

    override fun onResume() {
        log("onResume")
        super.onResume()

        // Both bars are re-read from the helpers, so they match the current levels when the screen
        // returns.
        updateVolume()
        updateBoost()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        log("onHiddenChanged : hidden = $hidden")
        super.onHiddenChanged(hidden)

        // This refreshes only when the fragment is shown. A hidden fragment skips the reads.
        if (!hidden) {
            // updateVolume when BasicFragment re-shown to user
            updateVolume()
            updateBoost()
        }
    }

    private fun initUtils() {
        log("initUtils")
        sharedPrefManager = ApplicationGlobal.instance.sharedPrefManager
        systemVol = ApplicationGlobal.instance.systemVolume
        systemBoost = ApplicationGlobal.instance.systemBoost
    }

    private fun setUpViews(view: View) {
        log("setUpViews")

        tvVolumeValue = view.findViewById(R.id.tv_volume_value)
        sbVolume = view.findViewById(R.id.sb_volume)
        tvBoostValue = view.findViewById(R.id.tv_boost_value)
        sbBoost = view.findViewById(R.id.sb_boost)

        val btnStop: Button = view.findViewById(R.id.btn_stop)
        btnRemoveAds = view.findViewById(R.id.btn_remove_ads)

        sbVolume?.incrementProgressBy(2)
        sbBoost?.incrementProgressBy(2)

        // BUTTON
        btnStop.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The boost is muted and the bar redrawn before the service is stopped and the
                // next screen opens.
                systemBoost?.mute()
                updateBoost()

                // requireActivity throws if the fragment is detached. The catch logs that failure,
                // and StopBoostActivity is still launched below.
                try {
                    if (CommonFunc.isSpeakerServiceRunning(
                            requireActivity(),
                            "SpeakerBoostService",
                        )
                    ) {
                        // The service is stopped only when CommonFunc reports it as running under
                        // that name.
                        activity?.stopService(
                            Intent(
                                activity,
                                SpeakerBoostService::class.java,
                            ),
                        )
                    }
                } catch (e: Exception) {
                    log("startSpeakerService : stopService", e)
                }

                startActivity(Intent(activity, StopBoostActivity::class.java))
            }
        })


        btnRemoveAds?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // An interstitial is shown first. The premium popup opens only when the host
                    // is a MainActivity; any other host makes the cast null, so nothing opens.
                    CommonFunc.showInterstitialButtonClick(requireActivity())
                    (activity as? MainActivity)?.premiumPopup()
                }
            })
        }

        sbVolume?.let {
            it.setOnSeekBarChangeListener(volumeSeekBarListener)
        }

        sbBoost?.let {
            it.setOnSeekBarChangeListener(boostSeekBarListener)
        }
    }

    /**
     * updateVolume calls setProgress, which also fires onProgressChanged with fromUser false. The
     * fromUser check keeps those calls from being sent back to SystemVol as a new volume.
     */
    private val volumeSeekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            log("volumeSeekBarListener : onProgressChanged : progress = $progress : fromUser = $fromUser")
            if (fromUser) {
                systemVol?.changeVolume(progress)
                // The label shows the percentage read back from SystemVol, not the raw progress
                // value from the bar.
                updateVolume()
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            log("volumeSeekBarListener : onStartTrackingTouch")
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            log("volumeSeekBarListener : onStopTrackingTouch")
            // An interstitial may be shown after each release of the volume bar.
            CommonFunc.showInterstitialButtonClick(requireActivity())
        }
    }

    private val boostSeekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        // ProgressChanged() will be called whenever the progress changed.(normal/pressed)
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            log("boostSeekBarListener : onProgressChanged : progress = $progress : fromUser = $fromUser")
            // Volume and boost are unmuted before the new boost is applied, so a mute left by the
            // stop button does not keep a dragged level silent.
            if (fromUser) {
                // slideBar dragged by user, include mute
                systemVol?.unMute()
                systemBoost?.unMute()
                systemBoost?.changeBoost(progress)
                updateBoost()
            }
        }

        // This block will be called when the user starts to drag seek bar.(pressed)
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            log("boostSeekBarListener : onStartTrackingTouch")
        }

        // StopTrackingTouch() will be called when the user finish to drag knob in seek bar.(released)
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            log("boostSeekBarListener : onStopTrackingTouch")
            CommonFunc.showInterstitialButtonClick(requireActivity())
        }
    }

    fun updateVolume() {
        log("updateVolume")
        // If systemVol is null, this falls back to 0, and both the bar and the label then show 0.
        val currentVolume = systemVol?.currentVolumePercentage ?: 0

        sbVolume?.setProgress(currentVolume)
        tvVolumeValue?.setText(currentVolume.toString())
    }

    private fun updateBoost() {
        log("updateBoost")
        val currentBoost = systemBoost?.currentBoostPercentage ?: 0

        sbBoost?.setProgress(currentBoost)
        tvBoostValue?.setText(currentBoost.toString())
    }

    /**
     * The button is hidden only when the stored premiumpass flag is true. A missing key or a null
     * manager leaves it visible.
     */
    fun updateIAP() {
        log("updateIAP")
        // IAP
        if (sharedPrefManager?.getBoolean("premiumpass", false) == true) {
            btnRemoveAds?.visibility = View.GONE
        } else {
            btnRemoveAds?.visibility = View.VISIBLE
        }
    }
}
