/*
 * Schedules an hourly repeating wake-up alarm whose broadcast returns to this receiver, which then
 * starts InventoryService with the UPLOAD_TO_ALL_SITES flag. startScheduledInventory first looks
 * up the pending intent with FLAG_NO_CREATE, so an alarm that already exists is left unchanged.
 */
package com.welnera.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver
{
    public static void startScheduledInventory(Context context)
    {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                                                               PendingIntent.FLAG_NO_CREATE);
        
        // Only schedule when no alarm is registered yet
        if(alarmIntent == null)
        {
            // The first alarm is set for the top of the next hour, e.g. 14:37 gives 15:00:00;
            // milliseconds are not zeroed.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, 1);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            
            alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, alarmIntent);
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent inventoryIntent = new Intent(context, InventoryService.class);
        // The constant is carried as the intent's flags.
        inventoryIntent.setFlags(InventoryService.UPLOAD_TO_ALL_SITES);
        context.startService(inventoryIntent);
    }
}
