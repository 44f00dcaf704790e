/*
 * Drives the main screen's advanced and basic fragments the way a finger would, with touch events
 * on knobs and seek bars and clicks on buttons, then checks the audio stream, the saved
 * preferences and the labels that result. The helpers share root, which open sets to the chosen
 * fragment's view, so open must run before v, text, turn or slide. Knob touches turn a step count
 * into an angle around the knob's centre. The music tests plug a recording fake into a media
 * session to see which transport commands the screen sends.
 */
package evbetra.app.speakerlouder90

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.StopBoostActivity
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.fragments.BasicFragment
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.lang.reflect.Proxy
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class BoostScreensTest : AppTest() {
    /**
     * A getter, so each read reaches the current test's application.
     */
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private lateinit var root: View

    /**
     * The fragment is found by a tag equal to its class name; requireView throws if it has no view
     * yet.
     */
    private fun open(fragment: Class<*>): MainActivity {
        val main = launch(MainActivity::class.java).get()
        root = main.supportFragmentManager.findFragmentByTag(fragment.name)!!.requireView()
        return main
    }

    private fun <T : View> v(id: Int): T = root.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Coordinates are local to the view; a downTime of 0 and a metaState of 0 are enough for the
     * views to handle the event.
     */
    private fun touch(view: View, x: Float, y: Float, action: Int = MotionEvent.ACTION_DOWN) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    /** Touches a knob at the angle of [steps] (0 = -150 degrees, 5.8 degrees a step, 0 degrees = up). */
    private fun turn(id: Int, steps: Int) {
        val knob = v<View>(id)
        // Example: 30 steps give -150 + 174 = 24 degrees, and 40 steps give 82 degrees.
        val a = Math.toRadians(-150 + steps * 5.8)
        // A point 50 px from the centre at that angle, with the cosine subtracted because screen y
        // grows downward, so 0 degrees lands straight above the centre.
        touch(knob, knob.width / 2f + 50 * sin(a).toFloat(), knob.height / 2f - 50 * cos(a).toFloat())
    }

    /** Taps a seek bar at [fraction] of its track. */
    private fun slide(id: Int, fraction: Float) {
        val bar = v<SeekBar>(id)
        // The track starts after the left padding and spans the width minus both paddings;
        // fraction 0 is its left end and 1 its right end.
        val x = bar.paddingLeft + fraction * (bar.width - bar.paddingLeft - bar.paddingRight)
        touch(bar, x, bar.height / 2f)
        // DOWN then UP at the same spot, so the bar jumps to the point and the gesture ends.
        touch(bar, x, bar.height / 2f, MotionEvent.ACTION_UP)
    }

    @Test
    fun advanceKnobsEqualizerAndSwitches() {
        skipPermissionPrompts()
        open(AdvanceFragment::class.java)
        // 30 steps (24 degrees) read as 60 on the label and set the music stream to 9.
        turn(R.id.analog_volume, 30)
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume 60", text(R.id.tv_volume_value))
        // 40 steps (82 degrees) set and save a boost of 80.
        turn(R.id.analog_booster, 40)
        assertEquals(80, prefs.getInt("boost_value_per"))
        assertEquals("Booster 80", text(R.id.tv_booster_value))

        val bars = listOf(R.id.sb_eq_1, R.id.sb_eq_2, R.id.sb_eq_3, R.id.sb_eq_4, R.id.sb_eq_5)
        // Sliding each bar to its right end saves 1500 under equalizer_1 through equalizer_5.
        bars.forEachIndexed { i, id -> slide(id, 1f); assertEquals(1500, prefs.getInt("equalizer_${i + 1}")) }
        // Equalizer off copies each default_equalizer value back into equalizer_N, while the bars
        // still read 1500.
        v<View>(R.id.tv_equalizer_off).performClick()
        bars.forEachIndexed { i, id ->
            assertEquals(prefs.getInt("default_equalizer_${i + 1}", -1), prefs.getInt("equalizer_${i + 1}", -1))
            assertEquals(1500, v<SeekBar>(id).progress)
        }

        // The volume off and on buttons mute and unmute the music stream. Booster off clears
        // boost_state and shows 0; booster on brings back the saved 80.
        v<View>(R.id.tv_volume_off).performClick()
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        v<View>(R.id.tv_volume_on).performClick()
        assertEquals(false, audio.isStreamMute(AudioManager.STREAM_MUSIC))
        v<View>(R.id.tv_booster_off).performClick()
        assertEquals(false, prefs.getBoolean("boost_state", true))
        assertEquals("Booster 0", text(R.id.tv_booster_value))
        v<View>(R.id.tv_booster_on).performClick()
        assertEquals(true, prefs.getBoolean("boost_state", false))
        assertEquals("Booster 80", text(R.id.tv_booster_value))
    }

    @Test
    fun aPhoneWithMoreThanFiveBandsShowsTheFirstFive() {
        // Set after clearProcessState, which puts it back to 5 for the next test.
        DeviceEqualizer.bands = 6
        skipPermissionPrompts()
        open(AdvanceFragment::class.java)
        // Only the first five band labels are shown, even though six bands exist.
        assertEquals(listOf("60Hz", "230Hz", "910Hz", "3.6KHz", "14KHz"),
            listOf(R.id.tv_eq_1, R.id.tv_eq_2, R.id.tv_eq_3, R.id.tv_eq_4, R.id.tv_eq_5).map { text(it) })
    }

    @Test
    fun boosterKnobRefusesBoostAboveLimit() {
        skipPermissionPrompts()
        // With a limit of 50, a turn to 80 (40 steps) saves nothing and leaves the -1 default,
        // while 25 steps (-5 degrees) save exactly 50.
        prefs.putInt("boost_limit_per", 50)
        open(AdvanceFragment::class.java)
        turn(R.id.analog_booster, 40)
        assertEquals(-1, prefs.getInt("boost_value_per", -1))
        turn(R.id.analog_booster, 25)
        assertEquals(50, prefs.getInt("boost_value_per"))
    }

    @Test
    fun knobClampsAtBothEnds() {
        skipPermissionPrompts()
        open(AdvanceFragment::class.java)
        // 55 steps give 169 degrees and -4 steps give -173.2 degrees; both lie past the knob's
        // ends and save 100 and 0.
        turn(R.id.analog_booster, 55)
        assertEquals(100, prefs.getInt("boost_value_per"))
        turn(R.id.analog_booster, -4)
        assertEquals(0, prefs.getInt("boost_value_per", -1))
    }

    @Test
    fun basicBarsAndStop() {
        skipPermissionPrompts()
        // The test relies on is_basic to make MainActivity show BasicFragment.
        prefs.putBoolean("is_basic", true)
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Reports SpeakerBoostService as running through the shadow ActivityManager, so the stop
        // button has a running service to stop.
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, SpeakerBoostService::class.java) }))
        val main = open(BasicFragment::class.java)
        // 60 % of the volume bar gives stream volume 9, as 60 on the knob does; 80 % of the boost
        // bar saves 80.
        slide(R.id.sb_volume, 0.6f)
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        slide(R.id.sb_boost, 0.8f)
        assertEquals(80, prefs.getInt("boost_value_per"))
        assertEquals("80", text(R.id.tv_boost_value))

        // Stop clears boost_state, shows 0, stops SpeakerBoostService and opens StopBoostActivity.
        v<View>(R.id.btn_stop).performClick()
        assertEquals(false, prefs.getBoolean("boost_state", true))
        assertEquals("0", text(R.id.tv_boost_value))
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(StopBoostActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun musicControlsActOnActiveSession() {
        skipPermissionPrompts()
        grantNotificationAccess()
        val calls = mutableListOf<String>()
        // A dynamic proxy plays the session controller. hashCode and equals get real answers so
        // the controller can be compared and kept in collections; every other call is recorded by
        // name and returns null.
        val player = Proxy.newProxyInstance(ISessionController::class.java.classLoader,
            arrayOf(ISessionController::class.java)) { p, m, a ->
            when (m.name) { "hashCode" -> 1; "equals" -> p === a[0]; else -> { calls += m.name; null } } } as ISessionController
        // The token is built directly on the proxy, and the shadow session manager then reports
        // this controller as active.
        val controller = MediaController(app, MediaSession.Token(0, player))
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song A").build())
        shadowOf(app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager).addController(controller)
        open(AdvanceFragment::class.java)
        assertEquals("Song A", text(R.id.tv_music_title))

        // Without a playback state, play/pause sends play; once the state is PLAYING it sends
        // pause. registerCallback comes first, when the screen subscribes to the controller.
        for (id in listOf(R.id.iv_previous, R.id.iv_play_pause, R.id.iv_next)) v<View>(id).performClick()
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        v<View>(R.id.iv_play_pause).performClick()
        assertEquals(listOf("registerCallback", "previous", "play", "next", "pause"), calls)
        // With notification access granted, no permission dialog appears.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun musicControlsWithoutAccessAskForIt() {
        skipPermissionPrompts()
        val main = open(AdvanceFragment::class.java)
        // Without notification access, a music button shows the pm_notification dialog, and its
        // positive button opens the notification listener settings.
        v<View>(R.id.iv_next).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.pm_notification), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(main).nextStartedActivity.action)
    }
}
