/*
 * Builds the screen for creating or editing an auto-reply rule, turns its inputs into a RuleModel,
 * checks that model against stored rules and then saves it. onCreateView inflates the layout and
 * binds the core views and the add, simulate and reply-to-all buttons. It then calls init for the
 * Dialog Flow, web-server, contact, timing and multi-reply controls, and only after that can
 * fillForEdit restore a rule passed in the host activity's "rule" extra. Saving reads the form in
 * three steps (createRuleModel, then the options and webServerConfig properties, then the Dialog
 * Flow path) before FirebaseServer.saveRule is called with an AddRuleClickCallback. Picker and
 * permission results come back through onActivityResult and onRequestPermissionsResult, keyed by
 * the request codes set in init, and the companion fills a string with a sender name, the incoming
 * message and a time-of-day greeting.
 */
package com.bellaren.whatsresponder.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.bellaren.whatsresponder.LocalStorage
import com.bellaren.whatsresponder.R
import com.bellaren.whatsresponder.model.RuleModel
import com.bellaren.whatsresponder.service.FirebaseServer
import com.bellaren.whatsresponder.ui.AddHeadersRecyclerAdapter
import com.bellaren.whatsresponder.ui.UIHelper
import com.bellaren.whatsresponder.ui.getText
import com.bellaren.whatsresponder.ui.setCustomAdapter
import com.bellaren.whatsresponder.ui.showInfoDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.nbsp.materialfilepicker.MaterialFilePicker
import com.wafflecopter.multicontactpicker.MultiContactPicker

import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

class NewRuleFragment : Fragment() {
    /**
     * onDestroy shows the interstitial ad only while this stays false; nothing in this class
     * assigns it.
     */
    var fromRulesSaved = false
    /**
     * Set by fillForEdit to the rule opened for editing; a call to fillFromTemplate on its own
     * leaves it untouched.
     */
    var currentRm: RuleModel? = null
    /**
     * Empty means no Dialog Flow file is chosen. The add button refuses to save while the Dialog
     * Flow box is checked and this is empty, and addRuleClick enables Dialog Flow only when it is
     * non-empty and the file exists. It is filled from the picker result under request 112, or
     * from an edited rule whose file still exists.
     */
    var dialogFlowFilePath: String = ""

    companion object {
        private val TAG = NewRuleFragment::class.java.name
        /**
         * replaceReplacementConstants addresses these tokens by index, so reordering the list
         * changes which value each token receives.
         */
        val replacementConstants = listOf(
            "%name%", "%first_name%", "%last_name%", "%message%", "%greeting%"
        )

        /**
         * Each replace runs on the result of the previous one, so a name or message that itself
         * contains a later token is substituted too. First and last names come from splitting on
         * single spaces: for "Ann Marie Lee", %first_name% becomes "Ann" and %last_name% becomes
         * "Lee"; for a one-word name "Ann", both become "Ann".
         */
        fun replaceReplacementConstants(
            originalString: String,
            name: String,
            incomingMessage: String
        ): String {
            return originalString.replace(replacementConstants[0], name)
                .replace(replacementConstants[1], name.split(" ").firstOrNull() ?: "")
                .replace(replacementConstants[2], name.split(" ").lastOrNull() ?: "")
                .replace(replacementConstants[3], incomingMessage)
                .replace(replacementConstants[4], getGreeting() ?: "")
        }

        /**
         * Reads the hour in the device's default time zone at the moment of the call, so a reply
         * built at 12:59 greets "Good Morning" and one built at 13:00 greets "Good Afternoon".
         */
        private fun getGreeting(): String? {
            val calendar: Calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            val timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);

            // Branches are tested top to bottom, so the shared boundary hours 12, 16 and 21 go to
            // the earlier greeting. HOUR_OF_DAY runs 0..23: hour 0 is the night's hour 24.
            return if (timeOfDay >= 1 && timeOfDay <= 12) {
                "Good Morning"
            } else if (timeOfDay >= 12 && timeOfDay <= 16) {
                "Good Afternoon"
            } else if (timeOfDay >= 16 && timeOfDay <= 21) {
                "Good Evening"
            } else if (timeOfDay >= 21 && timeOfDay <= 24 || timeOfDay == 0) {
                "Good Night"
            } else {
                null
            }
        }
    }

    /**
     * Replies listed in multiRepliesRecycler. The minus button drops the last one, checking the
     * single-reply radio clears them all, and fillFromTemplate swaps in the stored list.
     * multiReplyObj puts this same list object into the saved model, not a copy.
     */
    var multiReplies: MutableList<String> = mutableListOf()

    // rule center
    private var ruleId: Long = 0
    /**
     * Text the rule matches against incoming messages; the all-messages button sets it to "*".
     */
    lateinit var txtincoming: TextInputEditText
    lateinit var txtresponse: TextInputEditText
    /**
     * Wraps the reply field. It is hidden while Dialog Flow or the web server supplies the reply,
     * which is also when an empty reply is accepted.
     */
    lateinit var txtresponseLayout: View
    lateinit var radiocontains: RadioButton
    lateinit var radioexact: RadioButton
    lateinit var radioboth: RadioButton
    lateinit var radiocontact: RadioButton
    /**
     * A RadioButton that selects the "group" sender value in createRuleModel.
     */
    lateinit var radiogroup: RadioButton
    lateinit var allMsg: View
    lateinit var contactsEditText: EditText
    lateinit var exactinfo: ImageView
    lateinit var containsinfo: ImageView
    /**
     * Holds the web-server header rows; webServerConfig saves its values list and fillFromTemplate
     * replaces that list.
     */
    lateinit var headersRecyclerAdapter: AddHeadersRecyclerAdapter
    // web server
    lateinit var serverInfoLayout: View
    /**
     * webServerConfig reads the same view ids directly, so these fields and its lookups refer to
     * the same views.
     */
    lateinit var serverURL: EditText
    lateinit var serverUName: EditText
    lateinit var serverPass: EditText
    /**
     * Checking this box clears checkBoxDialogFlow and vice versa; webServerConfig returns null
     * while it is unchecked.
     */
    lateinit var checkBoxWebServer: CheckBox
    lateinit var cbServerLayout: View
    //dialog flow
    lateinit var tvFileName: TextView
    lateinit var checkBoxDialogFlow: CheckBox
    lateinit var cbDialogFlowLayout: View
    lateinit var recyclerViewHeaders: RecyclerView

    /**
     * First bound to the add-rule button, then reassigned to the simulate button in onCreateView;
     * the listener already set on the first view stays there.
     */
    lateinit var btn: AppCompatButton
    lateinit var rootView: View
    /**
     * Created at the end of onCreateView, after init and fillForEdit; showProgressBar and
     * closeProgressBar need it to be initialized.
     */
    private lateinit var progressBar: ProgressDialog
    var focusedEditText: EditText? = null

    val interstitialUnitID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    /**
     * One request object shared by the two banner ads and the interstitial.
     */
    private val adRequest = AdRequest.Builder().build()
    /**
     * Lazy so the ad is built on first access in onViewCreated, once the fragment has a context,
     * instead of at construction when context is still null.
     */
    private val interstitialAd by lazy { InterstitialAd(context) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_new_rule, container, false)
        // all btns
        btn = rootView.findViewById(R.id.btnaddrule)
        txtincoming = rootView.findViewById(R.id.txtincoming)
        txtresponse = rootView.findViewById(R.id.txtresponse)
        txtresponseLayout = rootView.findViewById(R.id.txtReponseLayout)
        serverInfoLayout = rootView.findViewById(R.id.serverInfoLayout)
        allMsg = rootView.findViewById(R.id.btn_all)
        radioexact = rootView.findViewById(R.id.radioexact)
        radiocontains = rootView.findViewById(R.id.radiocontains)
        radiocontact = rootView.findViewById(R.id.radiocontact)
        radiogroup = rootView.findViewById(R.id.radiogroup)
        radioboth = rootView.findViewById(R.id.radioboth)
        exactinfo = rootView.findViewById(R.id.img_exactinfo)
        containsinfo = rootView.findViewById(R.id.img_containsinfo)
        contactsEditText = rootView.findViewById(R.id.contactsEditText)

        exactinfo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val builder = AlertDialog.Builder(requireActivity())
                builder.setMessage("Incoming message should match exactly. \n\nExample \nRule = Hi\nIncoming message = Hi")
                    .setCancelable(true)
                    .setPositiveButton("OK", CancelDialogClick)
                val alert = builder.create()
                alert.setTitle("Exact match")
                alert.show()
            }
        })
        containsinfo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val builder = AlertDialog.Builder(requireActivity())
                builder.setMessage("Rule text existing at any place in the incoming message. \n\nExample \nRule = Hey\nIncoming message = Hey How are you?")
                    .setCancelable(true)
                    .setPositiveButton("OK", CancelDialogClick)
                val alert = builder.create()
                alert.setTitle("Similarity match")
                alert.show()
            }
        })
        // Validation runs in order and stops at the first failure. Incoming text is required; the
        // reply may be empty only when Dialog Flow or the web server is checked; a checked Dialog
        // Flow box needs a chosen file. For example, incoming "hi" with an empty reply and the web
        // server checked passes through to addRuleClick.
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val incomingLength = txtincoming.getText.length
                if (incomingLength == 0) {
                    txtincoming.error = "Field is required"
                    txtincoming.requestFocus()
                    return
                }
                val responseLength = txtresponse.getText.length
                if (responseLength == 0 && !checkBoxDialogFlow.isChecked && !checkBoxWebServer.isChecked) {
                    txtresponse.error = "Field is required"
                    txtresponse.requestFocus()
                    return
                }
                if (checkBoxDialogFlow.isChecked && dialogFlowFilePath.isEmpty()) {
                    Toast.makeText(
                        requireContext(),
                        "Dialog Flow Json File Required",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    return
                }
                addRuleClick(view)
            }
        })
        // From here on, btn means the simulate button; the add-rule listener set above stays on
        // its own view.
        btn = rootView.findViewById(R.id.btnsimulate)
        // init must run before fillForEdit below. fillFromTemplate uses checkBoxDialogFlow,
        // tvFileName, the server fields and headersRecyclerAdapter, which are lateinit and only
        // assigned in init.
        init()
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The simulator gets only what createRuleModel fills (incoming, reply, enabled,
                // sender and match), without options, server or Dialog Flow settings.
                val ruleModel = createRuleModel()
                startActivity(Intent(requireActivity(), SimulatorActivity::class.java).apply {
                    putExtra("rule", ruleModel)
                })
            }
        })
        // The rule to edit comes from the host activity's intent, read under the same "rule" key
        // that the simulator extra uses.
        if (requireActivity().intent != null) {
            if (requireActivity().intent.getSerializableExtra("rule") != null) {
                fillForEdit(requireActivity().intent.getSerializableExtra("rule") as RuleModel)
            }
        }
        initializeProgressBar()
        // Turns the form into a reply-to-all rule (exact match, contacts only, incoming "*"), then
        // scrolls to the top so the filled field is visible.
        allMsg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                radioexact.setChecked(true)
                radiocontact.setChecked(true)
                txtincoming.setText("*")
                rootView.findViewById<NestedScrollView>(R.id.nestedScrollView)
                    .smoothScrollTo(0, 0)
                txtincoming.requestFocus()
                val builder = AlertDialog.Builder(requireActivity())
                builder.setMessage("If *(symbol) was set as incoming message, it will reply to all messages if its not matched with existing rules. And we are always suggesting you to making this rule only for individuals not for groups and both.\n\nExample \nRule = *\nIncoming message = Any text..")
                    .setCancelable(true)
                    .setPositiveButton("OK", CancelDialogClick)
                val alert = builder.create()
                alert.setTitle("Reply to all messages")
                alert.show()
            }
        })
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Ads load here rather than in onCreateView because requireView only returns a view once
        // onCreateView has returned it.
        requireView().findViewById<AdView>(R.id.adViewMiddle).loadAd(adRequest)
        requireView().findViewById<AdView>(R.id.adViewUpper).loadAd(adRequest)
        // The unit id has to be set before loadAd. The interstitial is shown later, from
        // addRuleClick or onDestroy.
        interstitialAd.adUnitId = getString(R.string.adunit_interstital_add_rules)
        interstitialAd.loadAd(adRequest)
    }

    /**
     * When the fragment is destroyed while fromRulesSaved is false, the interstitial is shown; the
     * log records whether it had loaded.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy: ad loaded = ${interstitialAd.isLoaded}")
        if (!fromRulesSaved)
            interstitialAd.show()

    }

    /**
     * Binds the Dialog Flow, web-server, contact, timing and multi-reply views and wires their
     * listeners. It is called once from onCreateView, before any of these fields is read.
     */
    private fun init() {
        headersRecyclerAdapter = AddHeadersRecyclerAdapter(requireContext())

        tvFileName = rootView.findViewById(R.id.file_name_tv)
        // dialog flow
        checkBoxDialogFlow = rootView.findViewById(R.id.cbDialogFlow)
        cbDialogFlowLayout = rootView.findViewById(R.id.cbDialogFlowLayout)
        cbServerLayout = rootView.findViewById(R.id.cbCustomServerLayout)
        checkBoxWebServer = rootView.findViewById(R.id.cbCustomServer)

        recyclerViewHeaders = rootView.findViewById(R.id.recyclerHeaderRows)

        //server
        serverURL = rootView.findViewById(R.id.eTserverUrl)
        serverUName = rootView.findViewById(R.id.basicAuthUName)
        serverPass = rootView.findViewById(R.id.basicAuthPass)
        // The server section starts hidden; the web-server checkbox listener or fillFromTemplate
        // shows it.
        serverInfoLayout.visibility = View.GONE

        recyclerViewHeaders.adapter = headersRecyclerAdapter

        val importDialogFlowBtn = rootView.findViewById<Button>(R.id.btnDialogFlowImport)
        // Checking either box hides the reply field and clears the other box. setChecked calls the
        // other box's listener only when its state actually changes, so that box then updates its
        // own views as well.
        checkBoxDialogFlow.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                txtresponseLayout.visibility = if (isChecked) View.GONE else View.VISIBLE
                importDialogFlowBtn.visibility = if (isChecked) View.VISIBLE else View.GONE
                if (isChecked)
                    checkBoxWebServer.isChecked = false
            }

        })
        // listeners
        // onCheckedChange of cbCustomServer
        checkBoxWebServer.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                txtresponseLayout.visibility = if (isChecked) View.GONE else View.VISIBLE
                if (isChecked)
                    checkBoxDialogFlow.isChecked = false
                serverInfoLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
        })

        importDialogFlowBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val readExternalStorage =
                    ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                val writeExternalStorage =
                    ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                // The picker opens only if both storage permissions are held; otherwise they are
                // requested with code 111.
                if (readExternalStorage == PackageManager.PERMISSION_GRANTED &&
                    writeExternalStorage == PackageManager.PERMISSION_GRANTED
                ) {
                    // Only names ending in ".json" match, and the match is case-sensitive, so
                    // "agent.json" is listed but "agent.JSON" is not. The chosen path returns to
                    // onActivityResult under request code 112.
                    MaterialFilePicker()
                        .withSupportFragment(this@NewRuleFragment)
                        // With cross icon on left side of action bar. To indicate this functionality need to press back arrow.
                        .withCloseMenu(true)
                        .withFilter(Pattern.compile(".*\\.(json)$")) // Filtering files and directories by file name using regexp
                        .withFilterDirectories(false)
                        .withTitle("Choose File to Import")
                        .withRequestCode(112)
                        .start() // Start the picker
                } else
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), 111
                    )
            }
        })
        rootView.findViewById<View>(R.id.dialogFLowInfoBtn).apply {
            setOnClickListener {
                requireContext().showInfoDialog(
                    "Experience more powerful conversation with Dialog Flow. " +
                            "You only need to sign in with your Google Account.\n\n" +
                            "Click Setup -> Create Agent -> Download JSON file\n\n" +
                            "When done setting up, please import the same json file using the above button"
                )
            }
        }
        rootView.findViewById<View>(R.id.customServerInfo).apply {
            setOnClickListener {
                requireContext().showInfoDialog("Connect to your own server")
            }
        }
        // Picked contacts are appended to contactsEditText through request 313; without
        // READ_CONTACTS the click asks for it with code 113 instead.
        rootView.findViewById<View>(R.id.contactPicker).apply {
            setOnClickListener {
                val readContact = ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_CONTACTS
                )
                if (readContact == PackageManager.PERMISSION_GRANTED) {
                    MultiContactPicker.Builder(this@NewRuleFragment) //Activity/fragment context
                        .handleColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.colorPrimary
                            )
                        )
                        .bubbleColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.colorPrimary
                            )
                        )
                        .theme(R.style.AppTheme_NoActionBar)
                        .bubbleTextColor(Color.WHITE)
                        .setTitleText("Select Contacts")
                        .setActivityAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out,
                            android.R.anim.fade_in,
                            android.R.anim.fade_out
                        )
                        .showPickerForResult(313)

                } else {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        113
                    )
                }
            }
        }

        // Same picker as above, but its results go to the ignored-contacts field under request
        // 314; both pickers share permission code 113.
        rootView.findViewById<ImageView>(R.id.ignoreContactPicker).apply {
            setOnClickListener {
                val readContact = ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_CONTACTS
                )
                if (readContact == PackageManager.PERMISSION_GRANTED) {
                    MultiContactPicker.Builder(this@NewRuleFragment) //Activity/fragment context
                        .handleColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.colorPrimary
                            )
                        )
                        .bubbleColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.colorPrimary
                            )
                        )
                        .theme(R.style.AppTheme_NoActionBar)
                        .bubbleTextColor(Color.WHITE)
                        .setTitleText("Select Contacts")
                        .setActivityAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out,
                            android.R.anim.fade_in,
                            android.R.anim.fade_out
                        )
                        .showPickerForResult(314)

                } else {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        113
                    )
                }
            }
        }

        // Only toggles the time field; the options property saves that field only while this box
        // is checked.
        rootView.findViewById<CheckBox>(R.id.specificTimeCB)
            .setOnCheckedChangeListener(object :
                CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    rootView.findViewById<EditText>(R.id.specificTimeET).apply {
                        visibility = if (isChecked) View.VISIBLE else View.GONE
                    }
                }
            })

        // add reply clicks
        rootView.findViewById<EditText>(R.id.delayMinET)
            .addTextChangedListener(DelayMaxTextWatcher(rootView))
        rootView.findViewById<MaterialButton>(R.id.plusReplyBtn).setOnClickListener(
            SingleReplyClickListener(rootView,this)
        )
        // Removes the newest reply and rebinds the list; with no replies the click does nothing.
        rootView.findViewById<TextView>(R.id.minusReplyBtn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                if (multiReplies.isNotEmpty()) {
                    multiReplies.removeAt(multiReplies.lastIndex)
                    setMultipleReplyAdapter()
                }
            }
        })
        rootView.findViewById<RadioGroup>(R.id.rg_reply_type).setOnCheckedChangeListener(
            PlusReplyVisibilityListener(rootView)
        )
        // Acts only on becoming checked: switching to single reply discards all extra replies.
        rootView.findViewById<RadioButton>(R.id.rb_single_reply)
            .setOnCheckedChangeListener(object :
                CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        multiReplies.clear()
                        setMultipleReplyAdapter()
                    }
                }

            })

        rootView.findViewById<RadioButton>(R.id.rb_all_reply).setOnCheckedChangeListener(
            MultiDelayCheckListener(rootView)
        )

        rootView.findViewById<ImageView>(R.id.addReplacementBtn).setOnClickListener(
            ReplacementsClickListener(rootView,this)
        )
        rootView.findViewById<ImageView>(R.id.patternInfoBtn).setOnClickListener(
            PatternDialogClickListener(rootView)
        )
        rootView.findViewById<ImageView>(R.id.patternExpertInfoBtn).setOnClickListener(
            ExpertPatternDialogClickListener(rootView)
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // One denied entry aborts, so both storage permissions must be granted before the import
        // is retried.
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(requireContext(), "Permission Denied", Toast.LENGTH_SHORT).show()
                return
            }
        }
        // Only the storage request is retried automatically, by re-clicking import. After a
        // contacts grant the user has to tap the picker again. An interrupted request delivers
        // empty arrays and retries nothing.
        if (permissions.firstOrNull() == Manifest.permission.READ_EXTERNAL_STORAGE)
            rootView.findViewById<View>(R.id.btnDialogFlowImport).callOnClick()
    }

    /**
     * Dispatches by the request codes set in init; a picker closed with any result other than
     * RESULT_OK changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
            // A missing path extra leaves dialogFlowFilePath empty, so the add button still asks
            // for a file.
            dialogFlowFilePath = data!!.getStringExtra("result_file_path") ?: ""
            tvFileName.text = File(dialogFlowFilePath).name
        } else if (requestCode == 313 && resultCode == Activity.RESULT_OK) {
            val results = MultiContactPicker.obtainResult(data)
            // Each picked contact contributes only its first phone number, quoted, with entries
            // joined by ", ". Example: "'111', '222'". Contacts without a number are skipped.
            val numbers: String = results.filter { it.phoneNumbers.isNotEmpty() }.joinToString(", ",
                transform = { "'${it.phoneNumbers.first().number}'" })
            // The separator is added only when both the field and the new numbers are non-empty.
            // "'111'" plus a pick of 222 becomes "'111', '222'"; picking only contacts without
            // numbers appends nothing.
            if (numbers.isNotEmpty() && contactsEditText.text.toString().isNotEmpty())
                contactsEditText.append(", ")
            contactsEditText.append(numbers)
        } else if (requestCode == 314 && resultCode == Activity.RESULT_OK) {
            // Same formatting as request 313, written to the ignored-contacts field.
            val results = MultiContactPicker.obtainResult(data)
            val numbers: String = results.filter { it.phoneNumbers.isNotEmpty() }.joinToString(", ",
                transform = { "'${it.phoneNumbers.first().number}'" })
            if (numbers.isNotEmpty() && rootView.findViewById<EditText>(R.id.ignoreContactsEditText).text.toString().isNotEmpty())
                rootView.findViewById<EditText>(R.id.ignoreContactsEditText).append(", ")
            rootView.findViewById<EditText>(R.id.ignoreContactsEditText).append(numbers)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
    }

    /**
     * fillFromTemplate resets ruleId to 0, so ruleId has to be set after it. In the other order,
     * the edit would save as a new rule with a fresh id.
     */
    private fun fillForEdit(rm: RuleModel) {
        currentRm = rm
        fillFromTemplate(rm,false)
        ruleId = rm.id
    }

    /**
     * With fromTemplate true, the form is filled but ruleId stays 0 and the button keeps its
     * label, so saving creates a new rule. Unknown or missing match values fall back to contains,
     * and sender values other than group or both fall back to contact.
     */
    fun fillFromTemplate(rm:RuleModel,fromTemplate : Boolean = true){
        ruleId = 0
        txtincoming.setText(rm.incoming)
        txtresponse.setText(rm.reply)
        Log.d(TAG, "match: ${rm.match}")
        when {
            rm.match == "exact" -> {
                radioexact.isChecked = true
            }
            rm.match == "pattern" -> {
                rootView.findViewById<RadioButton>(R.id.radioPattern)!!.isChecked = true
            }
            rm.match == "expert_pattern" -> {
                rootView.findViewById<RadioButton>(R.id.radioPatternExpert)!!.isChecked = true
            }
            else -> {
                radiocontains.isChecked = true
            }
        }
        Log.d(TAG, "sender: ${rm.sender}")
        when {
            rm.sender == "group" -> {
                radiogroup.isChecked = true
            }
            rm.sender == "both" -> {
                radioboth.isChecked = true
            }
            else -> {
                radiocontact.isChecked = true
                Log.d(TAG, "checked contact")
            }
        }
        val btn = rootView.findViewById<Button>(R.id.btnaddrule)
        if (!fromTemplate)
         btn.text = "Update Rule"
        // Dialog Flow is restored only if the stored file still exists; otherwise the checkbox and
        // dialogFlowFilePath keep their current values.
        val file = File(rm.dialogFlowFileLocalPath)
        if (file.exists()) {
            checkBoxDialogFlow.isChecked = rm.dialogFlowEnabled
            tvFileName.text = file.name
            dialogFlowFilePath = rm.dialogFlowFileLocalPath
        }
        // Checking the web-server box runs its listener, which clears the Dialog Flow box, so a
        // rule carrying both settings ends up with only the server option checked.
        val serverInfo = rm.getServerInfo()
        if (serverInfo != null) {
            checkBoxWebServer.isChecked = true
            serverURL.setText(serverInfo.serverUrl)
            serverUName.setText(serverInfo.basicAuthUsername)
            serverPass.setText(serverInfo.basicAuthPassword)
            headersRecyclerAdapter.values = serverInfo.headers
            serverInfoLayout.visibility = View.VISIBLE
        } else {
            serverInfoLayout.visibility = View.GONE
            headersRecyclerAdapter.values = mutableListOf()
            checkBoxWebServer.isChecked = false
        }
        // With no stored options, every field below gets null, which TextView.setText shows as
        // empty text.
        val options = rm.getOptions()
        rootView.findViewById<EditText>(R.id.contactsEditText)
            .setText(options?.specificContacts)
        rootView.findViewById<EditText>(R.id.ignoreContactsEditText)
            .setText(options?.ignoredContacts)
        rootView.findViewById<EditText>(R.id.specificTimeET)
            .setText(options?.specificTime)
        // The time field is shown only for a non-blank stored time, and the checkbox then mirrors
        // that visibility, so saving again keeps the time only if it was non-blank.
        rootView.findViewById<EditText>(R.id.specificTimeET)
            .apply { visibility = if (options?.specificTime.isNullOrBlank()) View.GONE else View.VISIBLE }
        rootView.findViewById<CheckBox>(R.id.specificTimeCB)
            .isChecked = rootView.findViewById<EditText>(R.id.specificTimeET).visibility == View.VISIBLE
        rootView.findViewById<EditText>(R.id.delayMinET).setText(options?.delayMin)
        rootView.findViewById<EditText>(R.id.delayMaxET).setText(options?.delayMax)
        // The stored list replaces multiReplies, so the setMultipleReplyAdapter call at the end is
        // needed to show it.
        multiReplies = options?.getMultiReply()?.replies ?: mutableListOf()
        rootView.findViewById<RadioButton>(R.id.rb_random_reply).isChecked =
            options?.getMultiReply()?.random == true
        // multiReplyObj saves the multi-reply delays only when this radio is checked, so replies
        // plus a non-null delayMin mark a rule saved in all-replies mode.
        rootView.findViewById<RadioButton>(R.id.rb_all_reply).isChecked =
            multiReplies.isNotEmpty() && options?.getMultiReply()?.delayMin != null
        rootView.findViewById<EditText>(R.id.multiDelayMinET)
            .setText(options?.getMultiReply()?.delayMin)
        rootView.findViewById<EditText>(R.id.multiDelayMaxET)
            .setText(options?.getMultiReply()?.delayMax)
        setMultipleReplyAdapter()
    }

    /**
     * Captures only incoming, reply, sender and match, and marks the rule enabled. If no sender or
     * match radio is checked, those fields keep whatever RuleModel() starts with. Options, server
     * info and Dialog Flow state are added later by addRuleClick.
     */
    private fun createRuleModel(): RuleModel {
        val rm = RuleModel()
        rm.incoming = txtincoming.text.toString()
        rm.reply = txtresponse.text.toString()
        rm.enabled = true
        if (radiocontact.isChecked) {
            rm.sender = "contact"
        } else if (radiogroup.isChecked) {
            rm.sender = "group"
        } else if (radioboth.isChecked) {
            rm.sender = "both"
        }
        if (radioexact.isChecked) {
            rm.match = "exact"
        } else if (radiocontains.isChecked) {
            rm.match = "contains"
        } else if (rootView.findViewById<RadioButton>(R.id.radioPattern).isChecked) {
            rm.match = "pattern"
        } else if (rootView.findViewById<RadioButton>(R.id.radioPatternExpert).isChecked) {
            rm.match = "expert_pattern"
        }
        return rm
    }

    /**
     * The dialog is not cancelable, so only closeProgressBar removes it.
     */
    private fun initializeProgressBar() {
        progressBar = ProgressDialog(requireActivity())
        progressBar.setCancelable(false) // this is to not allow the progressDialog to be canceled.
        progressBar.setMessage("Please wait...")
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressBar.isIndeterminate = true

    }

    /**
     * Posted through runOnUiThread so it can be called from callbacks off the main thread.
     */
    protected fun showProgressBar() {
        requireActivity().runOnUiThread { progressBar.show() }
    }

    /**
     * Also posts to the UI thread; addRuleClick calls it on its duplicate and error paths.
     */
    fun closeProgressBar() {
        requireActivity().runOnUiThread { progressBar.dismiss() }
    }

    /**
     * New rules (ruleId 0) get the current time in milliseconds as their id; edited rules keep
     * ruleId and carry their Dialog Flow fields into the duplicate check. After the check,
     * options, server info and Dialog Flow state are filled in, the progress dialog and
     * interstitial are shown, and the model goes to FirebaseServer.saveRule together with the
     * fragment, the stored rules and storage.
     */
    private fun addRuleClick(v: View) {
        Log.d(TAG, "addRuleClick")
        try {
            val storage = LocalStorage(requireContext())
            val rm = createRuleModel()
            if (ruleId == 0L) {
                rm.id = Date().time
            } else {
                rm.id = ruleId
                rm.dialogFlowEnabled = checkBoxDialogFlow.isChecked
                rm.dialogFlowFileLocalPath = dialogFlowFilePath
            }
            // The duplicate check runs RuleModel.isADuplicate against every stored rule. At this
            // point rm has no options or server info yet.
            val rules = storage.configuredRules
            for (rule in rules) {
                if (rule.isADuplicate(rm)) {
                    closeProgressBar()
                    UIHelper.errorMessageCommon("Duplicate", "Another rule with same configuration exists", requireActivity())
                    return
                }
            }
            // dialogFlowEnabled here depends on the path being non-empty and the file existing,
            // and it overwrites the values set on the edit path above.
            rm.options = options
            rm.serverInfo = webServerConfig
            rm.dialogFlowEnabled = dialogFlowFilePath.isNotEmpty() && File(dialogFlowFilePath).exists()
            rm.dialogFlowFileLocalPath = dialogFlowFilePath
            Log.d(TAG, "run: adding rule ${rm.id}")
            // Read again and handed to the callback together with storage.
            val rulesLocal = storage.configuredRules
            showProgressBar()
            interstitialAd.show()
            // The model is wrapped in a Ref.ObjectRef, so the callback holds it through a mutable
            // reference.
            FirebaseServer.saveRule(
                rm,
                AddRuleClickCallback(this, rulesLocal, Ref.ObjectRef<RuleModel>().apply { element = rm }, storage)
            )
        } catch (e: Exception) {
            // Any exception thrown while building or submitting the rule ends here with a
            // connection error message.
            Log.e(TAG, "Exception: ${e.message}")
            closeProgressBar()
            UIHelper.errorMessageCommon("Error", "Please check your internet connection.", requireActivity())
        }
    }

    /**
     * Null while the web-server box is unchecked, so such rules save no server info and
     * fillFromTemplate later clears the section. headers is the adapter's own list, not a copy.
     */
    private val webServerConfig: RuleModel.WebServerConfig?
        get() {
            if (!checkBoxWebServer.isChecked) {
                return null
            }
            val serverConfig = RuleModel.WebServerConfig()
            val etUrl =
                rootView.findViewById<EditText>(R.id.eTserverUrl).text.toString()
            val basicAuthUsername =
                rootView.findViewById<EditText>(R.id.basicAuthUName).text.toString()
            val basicAuthPassword =
                rootView.findViewById<EditText>(R.id.basicAuthPass).text.toString()
            serverConfig.serverUrl = etUrl
            serverConfig.basicAuthUsername = basicAuthUsername
            serverConfig.basicAuthPassword = basicAuthPassword
            serverConfig.headers = headersRecyclerAdapter.values
            return serverConfig
        }

    /**
     * Built fresh on each read. The specific time is saved only while its checkbox is checked;
     * with the box off, any text in the field is dropped and specificTime is empty.
     */
    private val options: RuleModel.Options
        get() {
            val options = RuleModel.Options()
            options.specificContacts = contactsEditText.getText
            options.ignoredContacts =
                requireView().findViewById<EditText>(R.id.ignoreContactsEditText).getText
            options.specificTime =
                if (requireView().findViewById<CheckBox>(R.id.specificTimeCB).isChecked)
                    requireView().findViewById<EditText>(
                        R.id.specificTimeET
                    ).getText
                else
                    ""
            options.delayMin =
                requireView().findViewById<EditText>(R.id.delayMinET).getText
            options.delayMax =
                requireView().findViewById<EditText>(R.id.delayMaxET).getText
            options.multiReply = multiReplyObj
            return options
        }

    /**
     * random follows rb_random_reply. The two multi-reply delays are set only in all-replies mode
     * and are null otherwise, which fillFromTemplate uses to restore that mode.
     */
    private val multiReplyObj: RuleModel.Options.MultiReply
        get() {
            val multiReply = RuleModel.Options.MultiReply()
            multiReply.random =
                requireView().findViewById<RadioButton>(R.id.rb_random_reply).isChecked
            multiReply.delayMin =
                if (requireView().findViewById<RadioButton>(R.id.rb_all_reply).isChecked)
                    requireView().findViewById<EditText>(R.id.multiDelayMinET)
                        .getText
                else null
            multiReply.delayMax =
                if (requireView().findViewById<RadioButton>(R.id.rb_all_reply).isChecked)
                    requireView().findViewById<EditText>(R.id.multiDelayMaxET)
                        .getText
                else null
            multiReply.replies = multiReplies
            return multiReply
        }

    /**
     * Rebinds multiRepliesRecycler to the current multiReplies; called after each removal,
     * clearing or replacement of the list.
     */
    fun setMultipleReplyAdapter() {
        rootView.findViewById<RecyclerView>(R.id.multiRepliesRecycler)
            .setCustomAdapter(multiReplies, R.layout.item_new_header_fields,ReplyItemBinder(this) )
    }
}
