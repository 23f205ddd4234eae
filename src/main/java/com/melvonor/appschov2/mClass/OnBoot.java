/*
 * On boot completion, or on a broadcast whose action equals BackgroundPuller's canonical class
 * name, schedules the BackgroundPuller service to start repeatedly through AlarmManager.
 */
package com.melvonor.appschov2.mClass;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melvonor.appschov2.util.Config;

public class OnBoot extends BroadcastReceiver {

    private static final String logTag = OnBoot.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(logTag, "onReceive: " + intent.getAction());

        Config config = (Config) context.getApplicationContext();
        if(intent.getAction().equals(BackgroundPuller.class.getCanonicalName()) || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {


            Log.i(logTag, "run: Go schedule");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, BackgroundPuller.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // repeated broadcasts replace the existing alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int alarmType = AlarmManager.ELAPSED_REALTIME;
            // 1000 * 5 * 30 is 150000 ms, two and a half minutes.
            final int REPEAT_INTERVAL = 1000 * 5 * 30;

            // The trigger time 5000 is measured from boot, so once 5 seconds have passed it is
            // already due and the first start comes right away. ELAPSED_REALTIME does not wake a
            // sleeping device.
            alarmManager.setInexactRepeating(alarmType, 5000L, REPEAT_INTERVAL, pendingIntent);
        }

    }
}
