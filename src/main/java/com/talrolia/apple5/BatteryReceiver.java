/*
 * Receives battery-changed broadcasts and stores EXTRA_LEVEL over EXTRA_SCALE as a percentage in
 * battery, ignoring broadcasts that lack either extra.
 */
package com.talrolia.apple5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the latest battery level from ACTION_BATTERY_CHANGED as a percentage.
 */
public class BatteryReceiver extends BroadcastReceiver {
    float battery;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 30 with scale 200 gives 15; requiring scale above 0 also avoids a
        // division by zero.
        if (level >= 0 && scale > 0) battery = level * 100f / scale;
    }
}
