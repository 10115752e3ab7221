/*
 * On a received broadcast, re-registers the hourly inventory alarm and records "AlarmStarted" =
 * true in the private "settings.dat" preferences.
 */
package com.welnera.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        AlarmReceiver.startScheduledInventory(context);

        SharedPreferences prefs = context.getSharedPreferences("settings.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putBoolean("AlarmStarted", true);
        // commit writes the preference synchronously, before onReceive returns.
        editor.commit();
    }
}
