package com.bellaren.whatsresponder.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AlarmService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        // We don't provide binding, so return null
        return null
    }

    /**
     * Each start re-arms the alarm; START_STICKY asks the system to restart the service after it
     * is killed, and such a restart brings no intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AlarmReceiver.setAlarmTask(this)
        return Service.START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // Arming in onCreate as well means the alarm is set even before any start command arrives.
        AlarmReceiver.setAlarmTask(this)
    }
}
