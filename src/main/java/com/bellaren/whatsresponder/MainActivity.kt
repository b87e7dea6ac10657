/*
 * Runs each start-up step in onCreate, in order. The notification channel comes first, so
 * notifications posted later have a channel. AlarmService and the daily SyncWorker start next,
 * then the optional URL opens. Last, the next screen is chosen by whether a Firebase user is
 * signed in.
 */
package com.bellaren.whatsresponder

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.bellaren.whatsresponder.activity.HomeActivity
import com.bellaren.whatsresponder.activity.LoginActivity
import com.bellaren.whatsresponder.service.AlarmService
import com.bellaren.whatsresponder.service.SyncWorker
import com.bellaren.whatsresponder.ui.UIHelper
import java.util.concurrent.TimeUnit

/**
 * Launcher and target of the app's notifications: sets up what runs in the background, opens a
 * notification's redirect_url, then goes to Login or Home.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UIHelper.createNotificationChannel(AppCache.NOTIFICATION_COMMON_CHANNEL_ID, "Announcements", "News about the app", this)
        UIHelper.initializeChromeCustomTabs(this)
        startService(Intent(this, AlarmService::class.java))
        // KEEP leaves an already scheduled "sync_stats" job alone, so relaunching the app does not
        // restart its one-day period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("sync_stats", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SyncWorker::class.java, 1, TimeUnit.DAYS).build())
        val redirectUrl = intent.getStringExtra("redirect_url")
        // A null or empty extra, as on a normal launch, skips the URL step.
        if (!redirectUrl.isNullOrEmpty()) UIHelper.openUrlIntent(redirectUrl, this)
        startActivity(Intent(this, if (LocalStorage.isLoggedIn()) HomeActivity::class.java else LoginActivity::class.java))
        // finish() keeps this screen out of the back stack, so Back from Home or Login leaves the
        // app.
        finish()
    }
}
