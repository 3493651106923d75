package com.solbemex.fleetpro.common.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards each alarm broadcast to TrackingManager as a recording request.
 */
public class RecordingAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TrackingManager.getInstance().notifyRecording();
    }
}
