/*
 * Schedules a daily broadcast to this receiver and pushes local reply counters to Firebase.
 * setAlarmTask cancels any earlier alarm for the same PendingIntent, then sets a repeating
 * RTC_WAKEUP alarm that fires at the next 17:50. onReceive compares a stored "DATE" value with
 * today's day of the month and returns early when they match. updateServerStats is called by
 * SyncWorker; it runs FirebaseServer.saveStats on an IO coroutine.
 */
package com.bellaren.whatsresponder.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.bellaren.whatsresponder.LocalStorage
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AlarmReceiver : BroadcastReceiver() {

    private  val TAG = "AlarmReceiver"
    override fun onReceive(context: Context, intent: Intent) {
        var storage = LocalStorage(context)
        // savedDate defaults to 0, which never equals a day of the month (1 to 31), so with no
        // stored value the early return is skipped.
        val savedDate = storage.restore("DATE", 0)
        Log.d(TAG, "onReceive: triggered")

        if (savedDate == Date().date)
        {
            println("Alarm received but no notfication <>")
            return
        }

    }

    fun updateServerStats(context: Context)
    {
        // The caller gets nothing back. An exception from saveStats is caught and printed inside
        // the coroutine, so it never reaches the caller.
        CoroutineScope( Dispatchers.IO).launch {
                try {
                    FirebaseServer.saveStats(context)
                    Log.d(TAG, "updateServerStats: ")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
    }

    companion object
    {
        fun setAlarmTask(context: Context)
        {


            // runCatching discards any failure here, such as a failed AlarmManager cast, so
            // callers like AlarmService never see a scheduling error.
            runCatching {
                    // Construct an intent that will execute the AlarmReceiver
                    val intent = Intent(context, AlarmReceiver::class.java)
                    // Create a PendingIntent to be triggered when the alarm goes off
                    val pIntent = PendingIntent.getBroadcast(context, 101,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT)

                    val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // The intent and request code 101 are the same on every call, so this cancel
                    // removes the alarm set by an earlier call. Repeated calls from AlarmService
                    // therefore replace the alarm rather than adding another.
                    alarm.cancel(pIntent)


                // Repeat daily at 17:50
                val calendar = Calendar.getInstance()
                // If 17:50 has already passed today, the first trigger is tomorrow's.
                calendar.timeInMillis = System.currentTimeMillis()
                calendar.set(Calendar.HOUR_OF_DAY, 17)
                calendar.set(Calendar.MINUTE, 50)
                // MILLISECOND is not reset, so the trigger keeps the current millisecond fraction.
                // At exactly 17:50:00 the <= below still moves it to tomorrow.
                calendar.set(Calendar.SECOND, 0)
                if (calendar.timeInMillis <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_YEAR, 1)


                // At 18:10 the first trigger is 17:50 tomorrow; at 09:00 it is 17:50 today. After
                // that it repeats every INTERVAL_DAY.
                alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, pIntent)

                println("ALARM HAS BEEN SET for "+calendar.timeInMillis)
            }

        }

    }
}
