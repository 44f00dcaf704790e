package evbetra.app.speakerlouder90.activities

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import evbetra.app.speakerlouder90.utils.AdMobManager

/**
 * Rewarded-ad button on the premium bottom sheet.
 * Shows the rewarded ad and, when it completes successfully, stores a reward end time
 * 12 hours ahead and refreshes the IAP state.
 */
internal class WatchAdClickListener(
    private val activity: MainActivity,
    private val bottomSheetDialog: BottomSheetDialog
) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.adMobManager.rewardedAd(activity, object : AdMobManager.InterstitialCallback {
            override fun onAddComplete(success: Boolean) {
                // The sheet closes whether or not the ad finished.
                bottomSheetDialog.dismiss()
                if (success) {
                    activity.sharedPrefManager
                        .putLong("reward_end_time", System.currentTimeMillis() + 43200000)
                    // Called after the end time is stored, so it sees the new reward.
                    activity.updateIAP()
                }
            }
        })
    }
}
