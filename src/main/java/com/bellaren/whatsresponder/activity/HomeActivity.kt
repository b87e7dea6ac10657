/*
 * Adds HomeFragment, which lists the rules, and ties the status switch to LocalStorage and to
 * NotificationReceiver. Each flip stores the new value and sends the receiver a start or stop
 * foreground action. The menu starts the settings and direct message screens and opens the
 * donation dialog.
 */
package com.bellaren.whatsresponder.activity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.bellaren.whatsresponder.LocalStorage
import com.bellaren.whatsresponder.NotificationReceiver
import com.bellaren.whatsresponder.R
import com.bellaren.whatsresponder.activity.ui.home.HomeFragment
import com.bellaren.whatsresponder.ui.Extensions
import com.google.android.material.switchmaterial.SwitchMaterial
import org.jetbrains.anko.intentFor

/**
 * The rule list, the app's on / off switch and the menu of the other screens.
 */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // On recreation the fragment manager restores the existing HomeFragment, so adding another
        // one would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.homeContainer, HomeFragment()).commit()
        }
        val storage = LocalStorage(this)
        val switchStatus = findViewById<SwitchMaterial>(R.id.switchStatus)
        // The stored value is set before the listener is attached, so showing it neither stores it
        // again nor starts the service.
        switchStatus.isChecked = storage.status
        switchStatus.setOnCheckedChangeListener { _, on ->
            storage.status = on
            val action = if (on) NotificationReceiver.ACTION_START_FOREGROUND_SERVICE else NotificationReceiver.ACTION_STOP_FOREGROUND_SERVICE
            startService(Intent(this, NotificationReceiver::class.java).setAction(action))
            // The cast needs the HomeFragment added in onCreate to be in the container.
            val home = supportFragmentManager.findFragmentById(R.id.homeContainer) as HomeFragment
            // Turning on without notification listener access sends the user to the system screen
            // that grants it; turning off never does.
            if (on && !home.hasNotificationPermission()) {
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> startActivity(intentFor<SettingsActivity>())
            R.id.action_direct_message -> startActivity(intentFor<DirectMessageActivity>())
            R.id.action_donate -> Extensions.showDonationDialog(this)
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks the three handled items as consumed; any other id goes to the
        // superclass.
        return true
    }
}
