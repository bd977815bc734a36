/*
 * Restores the batch-close alarm after the device reboots. When boot completes and the stored user
 * id is not "-1", it cancels any alarm aimed at AlarmReceiver. If a batch close time is saved, it
 * then schedules one wake-up alarm at the next occurrence of that hour and minute.
 */
package com.app.tca.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver {

    MyPreference pref;
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        pref = new MyPreference(context);
        // Other broadcast actions are ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("ALARM","REBOOT SET");

            if(!pref.getUserId().equals("-1")){
                alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The PendingIntent uses request code 0 and an explicit AlarmReceiver intent, so
                // cancel and the later set act on alarms with this same identity, and the cancel
                // clears any earlier schedule.
                alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
                alarmMgr.cancel(alarmIntent);

                Log.d("ALARM","CANCEL");
                // The stored close time can be the text "null" or empty; either one leaves the
                // alarm cancelled.
                if(!pref.getBatchCloseTime().equals("null") && !pref.getBatchCloseTime().equals("")){
                    alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);


                    // The close time is stored as HH:mm:ss and only its hour and minute are kept,
                    // so 17:30:45 fires at 17:30:00. A string that does not parse leaves no alarm
                    // set.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

                    try {
                        Date date = sdf.parse(pref.getBatchCloseTime());

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);

                        Calendar calendarNow = Calendar.getInstance();
                        Calendar calendarSet = Calendar.getInstance();
                        calendarSet.set(Calendar.HOUR_OF_DAY,hour);
                        calendarSet.set(Calendar.MINUTE,minute);
                        calendarSet.set(Calendar.SECOND,0);
                        calendarSet.set(Calendar.MILLISECOND,0);

                        long calTime;

                        // A time that has already passed today moves to the same time tomorrow,
                        // plus 1 ms. For example, at 18:00 a close time of 17:30:00
                        // fires tomorrow at 17:30.
                        if (calendarSet.getTimeInMillis() <= calendarNow.getTimeInMillis()){
                            calendarSet.add(Calendar.DATE, 1);
                            calTime = calendarSet.getTimeInMillis() + 1; //called for next day
                        }else{
                            calTime = calendarSet.getTimeInMillis();
                        }

                        // A one-shot RTC_WAKEUP alarm wakes the device at that wall-clock time;
                        // nothing here repeats it.
                        alarmMgr.set(AlarmManager.RTC_WAKEUP, calTime, alarmIntent);
                        Log.d("ALARM","SET");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
