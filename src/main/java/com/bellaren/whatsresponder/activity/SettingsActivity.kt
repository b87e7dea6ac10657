/*
 * Lets the user view and change the reply settings (the two app switches, whether a signature is
 * appended, and the signature text) and the app-wide night mode. onCreate starts loading a
 * rewarded ad and fills the switches and text field from LocalStorage. updateClick reads those
 * same views back, writes them to LocalStorage, and then shows the ad. The theme row opens a
 * bottom sheet, and a pick there updates both the label and the global default night mode.
 * updateClick uses the lStorage created in onCreate, so it depends on onCreate having run first.
 */
package com.bellaren.whatsresponder.activity

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.whatsresponder.LocalStorage
import com.bellaren.whatsresponder.R
import com.bellaren.whatsresponder.ui.UIHelper
import com.bellaren.whatsresponder.ui.convertToJsonString
import com.bellaren.whatsresponder.ui.setCustomAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.switchmaterial.SwitchMaterial

class SettingsActivity : AppCompatActivity() {

    /**
     * Created and loaded in onCreate, then shown from updateClick.
     */
    lateinit var rewardedAd: RewardedAd
    /**
     * Set to true only by the load callback's success branch.
     */
    var isVideoAdLoaded = false
    private var lStorage: LocalStorage? = null
    /**
     * The order matters because list positions map to night modes in showThemeDialog and to the
     * label in onCreate, so reordering would break both.
     */
    val themes = listOf("System Default", "Light", "Dark")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Loading is asynchronous; success flips isVideoAdLoaded, and failure only logs the error
        // as JSON.
        rewardedAd = RewardedAd(this, getString(R.string.adunit_rewarded_sign_update))
        val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                super.onRewardedAdLoaded()
                isVideoAdLoaded = true
            }

            override fun onRewardedAdFailedToLoad(loadAdError: LoadAdError?) {
                super.onRewardedAdFailedToLoad(loadAdError)
                Log.e(TAG, "onRewardedAdFailedToLoad: ${loadAdError?.convertToJsonString()}")
            }
        }
        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.title = "Settings"
        lStorage = LocalStorage(this)
        // The two app switches come from this settings object, while the append flag and signature
        // come from separate LocalStorage properties.
        val currentSettings = lStorage!!.currentSettings
        val switchWhatsApp = findViewById<SwitchMaterial>(R.id.switchwhatsapp)
        switchWhatsApp.isChecked = currentSettings.whatsApp
        val switchWhatsAppBusiness =
                findViewById<SwitchMaterial>(R.id.switchwhatsappbusiness)
        switchWhatsAppBusiness.isChecked = currentSettings.whatsAppBusiness
        val switchAppend = findViewById<SwitchMaterial>(R.id.switchappend)
        switchAppend.isChecked = lStorage!!.appendSignature
        val txtSignature =
                findViewById<EditText>(R.id.txtsignature)
        txtSignature.setText(lStorage!!.signature)

        val themeTxtView = findViewById<TextView>(R.id.themeTextView)
        // The displayed label is derived from the global default night mode, so any mode other
        // than explicit NO or YES shows "System Default", matching how the picker writes
        // MODE_NIGHT_FOLLOW_SYSTEM for position 0.
        themeTxtView.text = when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> themes[1]
            AppCompatDelegate.MODE_NIGHT_YES -> themes.last()
            else -> themes.first()
        }
        val themeLayout = findViewById<LinearLayout>(R.id.themeLayout)
        themeLayout.setOnClickListener {
            showThemeDialog(it)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The up arrow closes the activity; the item is still passed to super, and its result is
        // returned.
        if (menuItem.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(menuItem)
    }

    fun updateClick(v: View?) {
        Log.d(TAG, "updateClick")
        // A fresh settings object is read here so only the two app flags are overwritten before it
        // is written back.
        val currentSettings = lStorage!!.currentSettings
        val switchWhatsApp =
                findViewById<SwitchMaterial>(R.id.switchwhatsapp)
        currentSettings.whatsApp = switchWhatsApp.isChecked
        val switchWhatsAppBusiness =
                findViewById<SwitchMaterial>(R.id.switchwhatsappbusiness)
        currentSettings.whatsAppBusiness = switchWhatsAppBusiness.isChecked
        // Assigning the changed object back through the currentSettings setter is the step that
        // hands the flags to LocalStorage.
        lStorage!!.currentSettings = currentSettings
        val switchAppend =
                findViewById<SwitchMaterial>(R.id.switchappend)
        lStorage!!.appendSignature = switchAppend.isChecked
        val txtsignature =
                findViewById<EditText>(R.id.txtsignature)
        // The text is stored exactly as typed, including when it is empty.
        lStorage!!.signature = txtsignature.text.toString()
        UIHelper.makeLongToast("Settings updated", this)
        // The ad is shown after the settings are already saved and the toast is raised; the reward
        // callback only logs.
        rewardedAd.show(this, object : RewardedAdCallback() {
            override fun onUserEarnedReward(rewardItem: RewardItem) {
                Log.d("SettingsActivity", "onUserEarnedReward: $rewardItem")
            }
        })
    }

    private fun showThemeDialog(v: View) {
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(R.layout.dialog_list_selector)
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Each row reuses the dropdown item layout's text1 view, padded by 20 pixels on every
        // side.
        recyclerView.setCustomAdapter(themes, R.layout.support_simple_spinner_dropdown_item) { itemView, pos, item ->
            itemView.findViewById<TextView>(android.R.id.text1).apply {
                setPadding(20, 20, 20, 20)
                text = item
            }
            itemView.setOnClickListener {
                // This findViewById runs on the activity, not the dialog, so it updates the label
                // on the settings screen.
                findViewById<TextView>(R.id.themeTextView).text = item
                // The position maps onto the themes list: 1 is "Light", 2 is "Dark", and 0
                // ("System Default") falls through to follow-system night mode.
                val nightMode = when(pos){
                    1 -> AppCompatDelegate.MODE_NIGHT_NO
                    2 -> AppCompatDelegate.MODE_NIGHT_YES
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
                // The setting applies app-wide; for example, picking "Dark" at position 2 sets
                // MODE_NIGHT_YES, and the next onCreate then labels it themes.last(), which is
                // "Dark".
                AppCompatDelegate.setDefaultNightMode(nightMode)
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    companion object {
        /**
         * The fully qualified class name is used as the log tag here, while onUserEarnedReward
         * logs with a literal tag instead.
         */
        private val TAG = SettingsActivity::class.java.name
    }
}
