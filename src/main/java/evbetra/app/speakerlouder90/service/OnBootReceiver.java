/*
 * Starts SpeakerBoostService as a foreground service whenever this receiver gets a broadcast,
 * without checking the intent's action, and drops any exception the start throws.
 */
package evbetra.app.speakerlouder90.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the Foreground Service.
        Intent serviceIntent = new Intent(context, SpeakerBoostService.class);

        try {
            // ContextCompat calls startForegroundService on Android 8.0 and later and plain
            // startService on older versions.
            ContextCompat.startForegroundService(context, serviceIntent);
        } catch (Exception e) {
            // Failures to start the service are ignored.
        }
    }
}
