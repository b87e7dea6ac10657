/*
 * Checks what MainActivity does at start for a signed-in user. A redirect_url extra opens
 * HomeActivity and then a view of that URL, creates the announcements channel and binds a
 * custom-tabs connection. A plain start launches AlarmService, which arms one daily 17:50 alarm,
 * and the user's Users record ends up with the locally saved reply totals. standInDbNode is shared
 * with LoginActivityTest as a synchronous read of a database node. setUp clears the WorkManager
 * and androidx.startup singletons before TestApp.start(), so each test builds them afresh.
 */
package com.bellaren.whatsresponder

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.bellaren.whatsresponder.activity.HomeActivity
import com.bellaren.whatsresponder.model.SignupModel
import com.bellaren.whatsresponder.service.AlarmService
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/** The stand-in database's node at path, null when it holds nothing; polls up to 5 s until until(node). */
internal fun standInDbNode(path: String, until: (DataSnapshot) -> Boolean = { true }): DataSnapshot? {
    // Each round starts a new single-value read and keeps the last snapshot delivered; 250 rounds
    // with a 20 ms sleep give the 5 s bound.
    var node: DataSnapshot? = null
    for (i in 0 until 250) {
        Firebase.database.reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { node = snapshot }
            override fun onCancelled(error: DatabaseError) {}
        })
        // Idling the main looper delivers the listener callback before node is checked.
        ShadowLooper.idleMainLooper()
        // The default until accepts the first snapshot, so a plain call reads once.
        // MainActivityTest passes { it.exists() } because the record may appear only after a later
        // round.
        if (until(node!!)) break
        Thread.sleep(20)
    }
    // An empty node becomes null. If until never held, the last snapshot is still returned.
    return node!!.takeIf { it.exists() }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // WorkManager (and androidx.startup) keep an earlier test's application and work database; start them afresh.
        for (f in listOf("sDefaultInstance", "sDelegatedInstance")) WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // As on a phone, the app runs in its default process, where WorkManager runs work at once.
        app.applicationInfo.processName = app.packageName
        // Runs after the singleton reset, then signIn provides the current user whose uid the
        // second test reads.
        TestApp.start()
        TestApp.signIn()
    }

    @Test
    fun signedInUserGetsNotificationRedirectThenHomeAndTheChannel() {
        val start = Intent(app, MainActivity::class.java).putExtra("redirect_url", "https://service.example/news")
        val main = Robolectric.buildActivity(MainActivity::class.java, start).setup().get()
        // nextStartedActivity pops launches in order: HomeActivity first, then the ACTION_VIEW for
        // redirect_url.
        assertEquals(HomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://service.example/news", view.action to view.dataString)
        // MainActivity finishes itself after handing off to both activities.
        assertTrue(main.isFinishing)
        assertEquals("Announcements", app.getSystemService(NotificationManager::class.java).getNotificationChannel(AppCache.NOTIFICATION_COMMON_CHANNEL_ID).name)
        assertTrue(shadowOf(app).boundServiceConnections.any { it is CustomTabsServiceConnection })
    }

    @Test
    fun startArmsDailyAlarmAt1750AndSyncWorkerWritesStats() {
        // Totals of 3 and 1 are saved before MainActivity starts, and they must reach the Users
        // record unchanged.
        LocalStorage(app).save("total_replies", 3)
        LocalStorage(app).save("total_group_reply", 1)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Skips any other started services until it reaches the AlarmService start; first() throws
        // if there is none.
        val alarmStart = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == AlarmService::class.java.name }
        Robolectric.buildService(AlarmService::class.java, alarmStart).create().startCommand(0, 1)
        (Robolectric.buildService(AlarmService::class.java).create().get() as Service).onStartCommand(null, 0, 2)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The trigger time is read in the default time zone, so 17:50:00 is local wall-clock time,
        // repeating every INTERVAL_DAY.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(listOf(AlarmManager.RTC_WAKEUP, 17, 50, 0), listOf(alarm.type, at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE], at[Calendar.SECOND]))
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        // Polls until the record exists, because it may not be written yet on the first read.
        val user = standInDbNode("Users/" + Firebase.auth.currentUser!!.uid) { it.exists() }!!.getValue(SignupModel::class.java)!!
        assertEquals(3 to 1, user.totalReplies to user.totalGroupReplies)
    }
}
