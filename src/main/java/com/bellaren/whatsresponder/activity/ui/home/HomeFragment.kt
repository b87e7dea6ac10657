/*
 * Shows the user's configured reply rules in a drag list with native ads placed among them, and
 * starts the rule editor from the add button or the empty-state image. onCreateView builds the
 * adapter over the shared rules list, and onViewCreated then loads the rules, the bottom banner
 * and the native ads. The rules are read from LocalStorage on a background thread and copied into
 * rules on the UI thread. onResume repeats that load, and the ads list keeps received native ads
 * so each reload can hand them back to the adapter. The fragment also fetches the Firebase
 * instance token, saves it, and subscribes to topics according to paid status.
 */
package com.bellaren.whatsresponder.activity.ui.home

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.bellaren.whatsresponder.AppCache
import com.bellaren.whatsresponder.LocalStorage
import com.bellaren.whatsresponder.R
import com.bellaren.whatsresponder.RulesDraggableAdapter
import com.bellaren.whatsresponder.activity.AddRuleActivity
import com.bellaren.whatsresponder.model.RuleModel
import com.bellaren.whatsresponder.service.FirebaseServer
import com.wonshinhyo.dragrecyclerview.DragRecyclerView
import com.android.billingclient.api.BillingClient
import java.util.Vector

/**
 * Also serves as the click listener for option views, where only txtoptions is routed, to the rule
 * editor.
 */
class HomeFragment(

) : Fragment(), View.OnClickListener
{
    lateinit var root: View
    var builder: AlertDialog.Builder? = null
    // Native ads received so far, kept so loadRules can give them to the adapter again after each
    // refill; stays null until onViewCreated assigns it.
    var ads: MutableList<UnifiedNativeAd>? = null
    var hint: TextView? = null
    private lateinit var listrules: DragRecyclerView
    private lateinit var adapter: RulesDraggableAdapter
    // The adapter is built over this same list object, so refilling it and calling
    // notifyDataSetChanged is how the list on screen changes.
    internal val rules: MutableList<RuleModel> = Vector()

    // Built once and reused for both the banner and the native ad loads.
    private val adRequest = AdRequest.Builder().build()
    private var billingClient: BillingClient? = null
    private var progressBar: ProgressDialog? = null
    // Captured in onCreateView; showProgressBar, closeProgressBar and loadRules dereference it
    // with !!, so they need onCreateView to have run first.
    var activity: Activity? = null
    // Created in onCreateView; loadRules and the token callback dereference it with !!.
    internal var lStorage: LocalStorage? = null

    protected fun getProgressBar(): ProgressDialog? {
        return progressBar
    }

    protected fun setProgressBar(progressBar: ProgressDialog?) {
        this.progressBar = progressBar
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        root = inflater.inflate(R.layout.fragment_home, container, false)
        activity = getActivity()
        // Must come after activity is set, because the dialog is constructed from it.
        initializeProgressBar()
        builder = AlertDialog.Builder(activity)

        listrules = root.findViewById(R.id.listrules)
        hint = root.findViewById(R.id.txt_hint)
        adapter = object : RulesDraggableAdapter(requireContext(), rules as MutableList<RuleModel?>)
        {
            override fun ruleToggled(st: CompoundButton)
            {
                Log.d(TAG, "ruleToggled: ${st.isChecked}")
                // The toggle's tag carries the rule it belongs to. The change is stored first,
                // then copied into the in-memory list.
                val rule = st.tag as RuleModel
                rule.enabled = st.isChecked
                LocalStorage(context).updateConfiguredRuleToList(rule)
                // Matching is by id, so the list entry agrees even when the tag holds a different
                // instance. Example: turning off rule id 7 stores enabled=false, then the first
                // entry with id 7 is set to false and the loop stops.
                for (i in 0 until rules.size)
                {
                    if (rules[i].id == rule.id)
                    {
                        rules[i].enabled = rule.enabled
                        break
                    }
                }
            }

            override fun optionClicked(view: View?)
            {
            }
        }
        this.listrules.setAdapter(adapter)
        // Swipe, handle drag and long-press drag are all off, so the user cannot reorder or remove
        // rows from this screen.
        adapter.setSwipeEnabled(false)
        adapter.setHandleDragEnabled(false)
        adapter.setLongPressDragEnabled(false)
        lStorage = LocalStorage(context)
        handleFirebaseThings()
        // Any paidStatus other than 1, including a default, goes through upgradePremiumClick.
        if (LocalStorage(context).paidStatus != 1)
        {
            upgradePremiumClick(null)
        }
        root.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { startActivity(Intent(context, AddRuleActivity::class.java)) }
        // Tapping the empty-state image behaves exactly like tapping the add button.
        root.findViewById<ImageView>(R.id.noDataIV).setOnClickListener { root.findViewById<FloatingActionButton>(R.id.fab).callOnClick() }

        return root
    }

    fun getAdRequest(): AdRequest {
        return adRequest
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadRules()
            this.view!!.findViewById<AdView>(R.id.adViewBottom).loadAd(getAdRequest())

        ads = ArrayList()
        // Ad n goes to position 3·n, so with up to five ads requested below, the positions are 3,
        // 6, 9, 12 and 15. The counter advances even when an insertion throws, which keeps later
        // ads on that spacing.
        var adInsertCounter = 1
            val adLoader =
                AdLoader.Builder(context, getString(R.string.adunit_native_home))
                    .forUnifiedNativeAd { ad: UnifiedNativeAd ->
                        runCatching {
                            adapter.addNativeAdAtPosition(3 * adInsertCounter, ad)
                            ads?.add(ad)
                        }
                        adInsertCounter++
                    }
                    .withAdListener(object : AdListener()
                    {
                        override fun onAdFailedToLoad(adError: LoadAdError)
                        {
                        }
                    })
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
            // Requests up to five native ads; each one that arrives goes through the callback
            // above.
            adLoader.loadAds(getAdRequest(), 5)
    }

    internal fun showHintForEmptyRules(show: Boolean) {
        // show=true hides the list and shows the hint; false does the reverse. The hint is derived
        // from the list's visibility, so the two are never visible together.
        listrules.visibility = if (!show) View.VISIBLE else View.GONE
        hint!!.visibility = if (listrules.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        // If the view is already gone this yields null and the image is left as it was.
        val imageView = view?.findViewById<ImageView>(R.id.noDataIV)
        imageView?.let {
            it.isVisible = hint!!.visibility == View.VISIBLE
        }
    }

    fun showProgressBar() {
        // Posted to the UI thread so background threads can call it; needs initializeProgressBar
        // to have run.
        activity!!.runOnUiThread { progressBar!!.show() }
    }

    private fun initializeProgressBar() {
        progressBar = ProgressDialog(activity)
        progressBar!!.setCancelable(false)
        progressBar!!.setMessage("Please wait...")
        progressBar!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressBar!!.isIndeterminate = true
    }

    fun closeProgressBar() {
        // Any exception from dismissing, for example after the window is gone, is ignored.
        activity!!.runOnUiThread {
            try {
                progressBar!!.dismiss()
            } catch (e: Exception) {
            }
        }
    }

    fun hasNotificationPermission(): Boolean {
        try {
            // The setting lists the enabled notification listeners as one string, and a substring
            // match on the package name decides the result. A missing setting fails the non-null
            // String assignment, is caught, and yields false.
            val sets: String = Settings.Secure.getString(
                context!!.contentResolver,
                "enabled_notification_listeners"
            )
            return sets.contains(context!!.packageName)
        } catch (ex: Exception) {
            Log.e(TAG, "Exception: " + ex.message)
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to the screen, so rules saved in AddRuleActivity show up without
        // a restart.
        loadRules()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun loadRules() {
        val t: Thread = object : Thread() {
            override fun run() {
                try {
                    // Storage is read off the main thread; only the list update below touches the
                    // UI.
                    val stored = lStorage!!.getConfiguredRules()
                    // The list the adapter reads is refilled on the UI thread, so two loads (view
                    // creation and resume) cannot interleave and list every rule twice.
                    activity!!.runOnUiThread {
                        rules.clear()
                        rules.addAll(stored)
                        adapter.notifyDataSetChanged()
                        showHintForEmptyRules(rules.isEmpty())
                        // Stored ads are handed to the adapter again at 3, 6, 9… by their index,
                        // the same spacing as the first load.
                        ads?.let {
                                for (i in it.indices) {
                                    adapter.addNativeAdAtPosition((i + 1) * 3, it[i])
                                }
                            }
                    }
                } catch (ex: Exception) {
                    // On failure the list keeps whatever it showed before.
                    Log.e(TAG, "Exception: " + ex.message)
                }
            }
        }
        t.start()
    }

    fun addRuleClick(v: View?) {
        Log.d(TAG, "addRuleClick")
        startActivity(Intent(context, AddRuleActivity::class.java))
    }

    private fun handleFirebaseThings() {
        Log.d(TAG, "handleFirebaseThings")

        // Get token
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener { task: Task<InstanceIdResult> ->
                    if (!task.isSuccessful) {
                        Log.w(TAG, "fcm: getInstanceId failed", task.exception)
                        // Without a token, no topic subscription or unsubscription happens.
                        return@addOnCompleteListener
                    }

                    // Get new Instance ID token
                    val token = task.result!!.token
                    Log.d(TAG, "fcm: Token: $token")

                    // save token on the server
                    FirebaseServer.saveToken(task.result!!)
                    subscribeToCommonNotifications()
                    // This branch uses isPaidUser, while onCreateView checks paidStatus.
                    if (!lStorage!!.isPaidUser)     {
                        subscribeToFreeUserTopic()
                    }   else {
                        unsubcribeFromFreeUserTopic()
                    }
                }
    }

    private fun subscribeToCommonNotifications() {
        Log.d(TAG, "subscribeToCommonNotifications")
        // The two subscriptions are independent, and each reports its own outcome in the log.
        FirebaseMessaging.getInstance().subscribeToTopic("firstreply_common")
                .addOnCompleteListener { task: Task<Void?> ->
                    if (!task.isSuccessful) {
                        Log.e(TAG, "fcm: Error in subscribing to firstreply_common: " + task.exception!!.message)
                    }
                    Log.d(TAG, "fcm: Subscribed to firstreply_common")
                }
        FirebaseMessaging.getInstance().subscribeToTopic("sticky_notification")
                .addOnCompleteListener { task: Task<Void?> ->
                    if (!task.isSuccessful) {
                        Log.e(TAG, "fcm: Error in subscribing to sticky_notification: " + task.exception!!.message)
                    }
                    Log.d(TAG, "fcm: Subscribed to sticky_notification")
                }
    }

    private fun subscribeToFreeUserTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_FREE_USER)
            .addOnCompleteListener{ task: Task<Void?> ->
                if (!task.isSuccessful) {
                    Log.e(TAG, "fcm: Error in subscribing to free user: " + task.exception!!.message)
                }
                Log.d(TAG, "fcm: Subscribed to $TOPIC_FREE_USER")
            }
    }

    companion object {
        val TAG = HomeFragment::class.java.name

        @JvmField var TOPIC_FREE_USER = "free_user"

        /**
         * Lives in the companion so it can be called without a fragment instance.
         */
        fun unsubcribeFromFreeUserTopic() {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_FREE_USER)
                .addOnCompleteListener { task: Task<Void?> ->
                    if (!task.isSuccessful) {
                        Log.e(TAG, "fcm: Error in unsubscribing to free user: " + task.exception!!.message)
                    }
                    Log.d(TAG, "fcm: UnSubscribed to $TOPIC_FREE_USER")
                }
        }
    }

    private fun UPIPaymentprocess() {
        val t: Thread = object : Thread() {
            override fun run() {
            }
        }
        t.start()
    }

    fun upgradePremiumClick(v: View?) {
    }

    fun paymentPopup(){
        // Does nothing when the fragment has no captured activity.
        activity?: return
        val dialog = AlertDialog.Builder(activity).create()
        val inflater = activity!!.layoutInflater
        val dialogView = inflater.inflate(R.layout.payment_popup, null)

        val viewTxt: TextView = dialogView.findViewById<TextView>(R.id.txtprice)
        val btnSave: Button = dialogView.findViewById<Button>(R.id.btn_apply)

        btnSave.setOnClickListener(View.OnClickListener {
        })

        // The price comes from AppCache.upiPayAmount, shown after the escaped currency sign.
        viewTxt.text="\u20b9 ${AppCache.upiPayAmount} Only"

        dialog.setView(dialogView)
        dialog.show()
    }

    override fun onClick(v: View) {
        // Only the txtoptions id is handled; clicks from any other view are ignored.
        when(v.id) {
            R.id.txtoptions -> {
                addRuleClick(v)
            }
        }
    }
}
