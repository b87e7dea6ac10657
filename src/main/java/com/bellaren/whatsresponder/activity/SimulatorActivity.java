/*
 * Runs a typed test message through the saved reply rules and shows the chosen reply on screen
 * instead of sending it. tryClick reads the input and calls processIncomingMessage, which skips
 * disabled rules, checks contacts, hours and sender type, and matches the text. It then answers
 * through DialogFlow, a configured HTTP server or the rule's own reply. The final text reaches
 * txtresponse through sendMsg, either at once or later through delayMessage. tryClick must set
 * txtresponse before any reply is written, and init must set session and sessionsClient before the
 * DialogFlow query is built.
 */
package com.bellaren.whatsresponder.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bellaren.whatsresponder.LocalStorage;
import com.bellaren.whatsresponder.NotificationReceiver;
import com.bellaren.whatsresponder.R;
import com.bellaren.whatsresponder.dialogflow.TaskRunner;
import com.bellaren.whatsresponder.model.RuleModel;
import com.bellaren.whatsresponder.ui.UIHelper;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.dialogflow.v2beta1.KnowledgeAnswers;
import com.google.cloud.dialogflow.v2beta1.QueryInput;
import com.google.cloud.dialogflow.v2beta1.SessionName;
import com.google.cloud.dialogflow.v2beta1.SessionsClient;
import com.google.cloud.dialogflow.v2beta1.SessionsSettings;
import com.google.cloud.dialogflow.v2beta1.TextInput;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import kotlin.text.Regex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimulatorActivity extends AppCompatActivity {

    private static final String TAG = SimulatorActivity.class.getCanonicalName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simulator);

        // The Up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home, which
        // closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Simulator");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the test button: any exception from reading the views or from rule processing is
     * logged and shown in a dialog rather than closing the screen.
     */
    public void tryClick(View view) {
        Log.d(TAG, "tryClick");
        try {

            EditText txtincoming = findViewById(R.id.txtincoming);
            // txtresponse is assigned before sendMsg and any reply path runs, because every reply
            // writes through this field.
            txtresponse = findViewById(R.id.txtresponse);

            // The input is lowercased once here, so the exact and contains matches below compare
            // lowercased rule text against it.
            String incoming = txtincoming.getText().toString().toLowerCase();

            // Clears the previous reply first, so a message that no rule answers leaves the
            // response box empty.
            sendMsg("");
            processIncomingMessage(incoming);

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            UIHelper.errorMessageCommon("Error", "Exception: " + e.getMessage(), this);
        }
    }

    public void clearClick(View view) {
        Log.d(TAG, "clearClick");

        EditText txtincoming = findViewById(R.id.txtincoming);
        TextView txtresponse = findViewById(R.id.txtresponse);

        txtincoming.setText("");
        txtresponse.setText("");
    }

    /**
     * Returns the first enabled rule whose incoming text is "*", or null; that rule answers only
     * when no other rule matched.
     */
    private RuleModel allTextReplyRule(List<RuleModel> rules) {
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).incoming.equalsIgnoreCase("*") && rules.get(i).enabled) {
                return rules.get(i);
            }
        }
        return null;
    }

    /**
     * Rules are reloaded from LocalStorage on every call and tried in list order. Every rule that
     * matches replies, not just the first, and each immediate reply overwrites the last, so the
     * latest one written stays visible.
     */
    private void processIncomingMessage(String incoming) {
        LocalStorage localStorage = new LocalStorage(this.getApplicationContext());
        List<RuleModel> rules = localStorage.getConfiguredRules();

        // The catch-all is looked up before the loop and used only after it, if no rule matched.
        RuleModel allTextReplyRule = allTextReplyRule(rules);

        boolean matchFound = false;
        // signature is declared outside the loop, so a value set for one rule is still passed to
        // later rules and to the catch-all.
        String signature = "";
        for (int i = 0; i < rules.size(); i++) {
            RuleModel rule = rules.get(i);

            if (!rule.enabled) {
                continue;
            }

            // The simulator has no sender, so an empty name is checked. A rule with a
            // specific-contacts list then passes only if one entry is empty after trimming.
            String messageFrom = "";
            if (!isContactAllowed(rule, messageFrom)) {
                continue;
            }

            if (!doesFallUnderSpecificTime(rule)) {
                continue;
            }

            String reply = rule.reply;

            // Rules meant for groups never answer here. Any other sender value, including
            // "contact", goes on to matching.
            if (rule.sender.compareTo("group") == 0) {
                continue;
            }

            if (rule.sender.compareTo("contact") == 0) {
                // accept all
            }

            // The signature is added to the plain reply here, and also passed separately so
            // DialogFlow and server replies get it appended.
            if (localStorage.getAppendSignature()) {
                signature = "\r\n\r\n" + localStorage.getSignature();
                reply = reply + signature;
            }

            // The incoming field holds comma-separated alternatives, and one match is enough. For
            // example, "Hello, hi" under "contains" matches "hello there" through its first
            // alternative.
            String incomings[] = rule.incoming.split(",");
            boolean ruleMatch = false;
            for (String msgTmp : incomings) {
                msgTmp = msgTmp.trim(); // remove space
                // "exact" needs equality with the whole lowercased input. "expert_pattern" needs
                // the regex to match the entire input, not part of it. "pattern" needs a "*" in
                // the alternative and a true result from NotificationReceiver.hasPatternMatched.
                if (((rule.match.equals("exact") && msgTmp.toLowerCase().equals(incoming))
                        || (rule.match.equals("contains") && incoming.contains(msgTmp.toLowerCase()))
                        || (rule.match.equals("expert_pattern") && new Regex(msgTmp.toLowerCase()).matches(incoming.toLowerCase()))
                        || (rule.match.equals("pattern") && msgTmp.contains("*")))
                        && (!rule.match.equals("pattern") || NotificationReceiver.hasPatternMatched(msgTmp, incoming))) {
                    ruleMatch = true;
                    break;
                }
            }

            // condition matched
            if (ruleMatch) {
                matchFound = true;
                // DialogFlow and the API get the typed text as their query, as for the catch-all.
                rule.incoming = incoming;

                try {
                    // DialogFlow takes priority over a server config, and either one replaces the
                    // rule's fixed reply.
                    if (rule.dialogFlowEnabled) {
                        processUsingDialogFlow(rule, signature);
                    } else if (rule.getServerInfo() != null) {
                        processUsingAPI(rule, signature, this);
                    } else {
                        triggerReply(rule, reply);
                    }
                } catch (Exception e) {
                    // Failures are only printed, so the remaining rules and the catch-all are
                    // still tried.
                    e.printStackTrace();
                }
            }
        }

        // The catch-all passes the same contact, hour and group checks as ordinary rules, but only
        // when no rule matched.
        if (allTextReplyRule != null && !matchFound && isContactAllowed(allTextReplyRule, "")
                && doesFallUnderSpecificTime(allTextReplyRule) && allTextReplyRule.sender.compareTo("group") != 0) {
            String reply = allTextReplyRule.reply;
            allTextReplyRule.incoming = incoming;
            if (localStorage.getAppendSignature()) {
                reply += "\r\n\r\n" + localStorage.getSignature();
            }

            try {
                if (allTextReplyRule.dialogFlowEnabled) {
                    processUsingDialogFlow(allTextReplyRule, signature);
                } else if (allTextReplyRule.getServerInfo() != null) {
                    processUsingAPI(allTextReplyRule, signature, this);
                } else {
                    triggerReply(allTextReplyRule, reply);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    // =============================================================================================


    private boolean isContactAllowed(RuleModel rule, String messageFrom) {
        // When specificContacts is non-empty, only listed names pass and ignoredContacts is not
        // consulted. Otherwise a non-empty ignoredContacts blocks the listed names. Otherwise
        // everyone passes. Names are trimmed and compared without case, so " Bob " in "Ann, Bob "
        // allows "bob".
        if (rule.getOptions() == null) {
            return true;
        }

        String specificContacts = rule.getOptions().specificContacts;
        String ignoredContacts = rule.getOptions().ignoredContacts;
        boolean hasSpecificContacts = specificContacts != null && !specificContacts.isEmpty();
        boolean hasIgnoredContacts = ignoredContacts != null && !ignoredContacts.isEmpty();

        boolean specificContactFound = false;
        if (specificContacts != null && !specificContacts.isEmpty()) {
            String contactsTmp[] = specificContacts.split(",");
            for (String cont : contactsTmp) {
                cont = cont.trim(); // remove space

                if (cont.equalsIgnoreCase(messageFrom)) {
                    specificContactFound = true;
                    break;
                }
            }
        }

        if (hasSpecificContacts) {
            return specificContactFound;  // important
        }

        boolean ignoreContact = false;
        if (ignoredContacts != null && !ignoredContacts.isEmpty()) {
            String contactsTmp[] = ignoredContacts.split(",");
            for (String cont : contactsTmp) {
                cont = cont.trim(); // remove space
                if (cont.equalsIgnoreCase(messageFrom)) {
                    ignoreContact = true;
                    break;
                }
            }
        }

        if (hasIgnoredContacts) {
            return !ignoreContact; // opposite
        }

        return true;
    }

    /**
     * The option is "start-end" in whole hours, both ends included: "9-17" passes from 09:00 to
     * 17:59. A range that crosses midnight, such as "22-6", passes from 22:00 to 06:59. Unparseable
     * text leaves the rule allowed.
     */
    private boolean doesFallUnderSpecificTime(RuleModel rule) {
        if (rule.getOptions() == null) {
            return true;
        }

        boolean falls = true;
        String specificTime = rule.getOptions().specificTime;
        if (specificTime != null && !specificTime.isEmpty()) {
            try {
                String start = specificTime.split("-")[0].trim();
                // Text without a "-" or with a non-number makes this block throw. The empty catch
                // then leaves falls at true.
                String end = specificTime.split("-")[1].trim();
                Calendar calendar = Calendar.getInstance();
                // The hour comes from the device's local calendar, 0 to 23.
                int currHour = calendar.get(Calendar.HOUR_OF_DAY);
                int startHour = Integer.parseInt(start);
                int endHour = Integer.parseInt(end);
                // With "22-6" at hour 12, start is greater than end, so the OR applies: 22 <= 12
                // is false and 12 <= 6 is false, giving false.
                falls = startHour <= endHour ? startHour <= currHour && currHour <= endHour
                        : startHour <= currHour || currHour <= endHour;
                Log.d("NotificationReceiver", "doesFallUnderSpecificTime: current hour = " + currHour);
                Log.d("NotificationReceiver", "doesFallUnderSpecificTime: " + start + " - " + end + ", falls = " + falls);
            } catch (Exception e) {
            }
        }

        return falls;
    }

    /**
     * Sends a reply, applying the rule's delay and multi-reply options. Without options the reply
     * is shown at once.
     */
    private void triggerReply(RuleModel rule, String reply) {
        try {
            // For pattern rules whose reply holds "*", replyTextWithoutAsterisk is sent in its
            // place, and the shuffle below uses it as one more candidate.
            boolean isPatternReply = rule.match.equals("pattern");
            String replyTextWithoutAsterisk = rule.reply.replace("*", "");
            if (isPatternReply && rule.reply.indexOf("*") >= 0) {
                // For example, a rule reply "Hi *" inside "Hi *\r\n\r\nsig" becomes "Hi
                // \r\n\r\nsig". Only the rule's own text inside reply is replaced.
                reply = reply.replace(rule.reply, replyTextWithoutAsterisk);
            }

            if (rule.getOptions() != null) {

                // random delay if set
                try {
                    // getRandom gives 0 when the bounds are missing or invalid, so the reply is
                    // then posted with no wait.
                    int seconds = getRandom(rule.getOptions().delayMin, rule.getOptions().delayMax);
                    Log.d("NotificationReceiver", "triggerReply: Delayed in second = " + seconds);
                    // In random multi-reply mode the main reply is not sent here; it only joins
                    // the shuffle below as one candidate.
                    if (rule.getOptions().getMultiReply() == null || !rule.getOptions().getMultiReply().random) {
                        delayMessage(reply, seconds);
                    }
                } catch (Exception e) {
                    Log.d("NotificationReceiver", "triggerReply: " + e.getMessage());
                    if (rule.getOptions().getMultiReply() == null || !rule.getOptions().getMultiReply().random) {
                        sendMsg(reply);
                    }
                }

                RuleModel.Options.MultiReply multiReply = rule.getOptions().getMultiReply();
                if (multiReply != null && multiReply.replies != null) {

                    boolean isRandom = multiReply.random;
                    int seconds = 0;
                    if (isRandom) {
                        multiReply.replies.add(replyTextWithoutAsterisk);
                        // After shuffling, the loop sends the first non-empty entry, so each
                        // candidate has the same chance.
                        Collections.shuffle(multiReply.replies);
                    }

                    // The signature, when the setting is on, is added to each message.
                    for (String msg : multiReply.replies) {
                        String msgWithSignature = msg + getSignature();

                        // Empty entries are skipped, so a random pick falls through to the next
                        // non-empty one.
                        if (msg.isEmpty()) {
                            continue;
                        }

                        Log.d("NotificationReceiver", "triggerReply: multi message = " + msg);

                        if (isRandom) {
                            sendMsg(msgWithSignature);
                            break; // only one random reply is sent, so stop right after sending it
                        } else {
                            // delay enabled
                            if (multiReply.delayMin != null && multiReply.delayMax != null) {
                                int delay = getRandom(multiReply.delayMin, multiReply.delayMax);
                                // Delays add up. Draws of 2 and 3 seconds post the first message
                                // at 2 s and the second at 5 s, after the main reply's own delay.
                                seconds += delay;

                                delayMessage(msgWithSignature, seconds);
                            } else {
                                // schedule in direct
                                sendMsg(msgWithSignature);
                            }
                        }
                    }
                }
            } else {
                sendMsg(reply);
            }
        } catch (Exception e) {
            // Failures are reported to Crashlytics and printed; nothing is shown on screen.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Null until the first tryClick. Delayed posts write to whatever view it holds when they fire.
     */
    TextView txtresponse;

    private void sendMsg(String msg) {
        txtresponse.setText(msg);
    }

    private void delayMessage(final String reply, int seconds) {
        Log.d("NotificationReceiver", "delayMessage: for seconds = " + seconds);
        // The delay is in milliseconds on the main looper, so a pending reply still appears after
        // Clear is pressed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> sendMsg(reply), seconds * 1000);
    }

    /**
     * Returns a whole number of seconds between min and max, both included. For "1" and "3",
     * nextInt(3) gives 0 to 2, so the result is 1 to 3. Null, non-numeric text or max below min
     * ends in the catch and gives 0.
     */
    private int getRandom(String delayMin, String delayMax) {
        try {
            int min = Integer.parseInt(delayMin);
            int max = Integer.parseInt(delayMax);
            return min + new Random().nextInt(max - min + 1);
        } catch (Exception e) {
            // safe exception handling
            return 0;
        }
    }

    /**
     * Gives "" when signatures are off, otherwise two CRLF pairs and the stored signature. It is
     * used for multi-reply messages.
     */
    private String getSignature() {
        if (!new LocalStorage(this).getAppendSignature()) return "";
        return "\r\n\r\n" + new LocalStorage(this).getSignature();
    }

    // =============================================================================================

    // dialog flow

    SessionName session;
    SessionsClient sessionsClient;

    /**
     * Sends the rule's incoming text (the typed message) to DialogFlow and passes a non-empty
     * fulfillment text to triggerReply with the signature added.
     */
    private void processUsingDialogFlow(final RuleModel rule, final String signature) {
        try {
            // session name is always unique and random
            final String sessionName = UUID.randomUUID().toString();
            // Each call authenticates again and uses a fresh random session, so no conversation
            // context carries over between tests.
            init(sessionName, rule.dialogFlowFileLocalPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The callback gets either a response or an exception; a non-null exception is shown as a
        // toast and ends processing.
        new TaskRunner((response, e) -> {
            if (response != null) {
                Log.d("NotificationReceiver", "OnChatbotResponse: " + response.toString());
            }

            try {

                if (e != null) {
                    Toast.makeText(this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }


                // print all knowledge answers.
                List<KnowledgeAnswers.Answer> answers = response.getQueryResult().getKnowledgeAnswers().getAnswersList();
                for (KnowledgeAnswers.Answer answer : answers) {
                    Log.d("NotificationReceiver", "processUsingDialogFlow:  - Answer: " + answer.getAnswer());
                    Log.d("NotificationReceiver", "processUsingDialogFlow: " + answer.getMatchConfidence());
                }

                // An empty fulfillment text means no reply is shown.
                String botReply = response.getQueryResult().getFulfillmentText();
                if (!botReply.isEmpty()) {
                    triggerReply(rule, botReply + signature);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, session, sessionsClient, QueryInput.newBuilder().setText(TextInput.newBuilder().setText(rule.incoming).setLanguageCode("en-US")).build()).executeChat();

    }

    /**
     * Posts the message to the rule's server URL as JSON and passes each returned "message" to
     * triggerReply with the signature added.
     */
    public void processUsingAPI(final RuleModel rule, final String signature, final Context context) {
        final RuleModel.WebServerConfig webServerConfig = rule.getServerInfo();
        // A new Volley queue is made on every call; Volley runs the response and error callbacks
        // on the main thread.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        String serverUrl = webServerConfig.serverUrl;

        String appPackageName = context.getPackageName();
        String messengerPackageName = "com.whatsapp";

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("appPackageName", appPackageName);
            jsonBody.put("messengerPackageName", messengerPackageName);

            JSONObject query = new JSONObject();
            query.put("sender", rule.sender);
            // Carries the typed text, because processIncomingMessage overwrote rule.incoming
            // before calling here.
            query.put("message", rule.incoming);
            query.put("isGroup", false);
            query.put("ruleId", rule.id);
            jsonBody.put("query", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, serverUrl, jsonBody,
                response -> {
                    Log.d("NotificationReceiver", "processUsingAPI: " + response.toString());
                    // optJSONArray gives null when "replies" is missing or not an array, which the
                    // loop condition treats as no replies.
                    JSONArray replies = response.optJSONArray("replies");

                    try {
                        // Each "message" in the response array is handled as its own reply; a
                        // response with no "replies" array gives none.
                        for (int i = 0; replies != null && i < replies.length(); i++) {
                            // optString gives "" when an element has no "message", so such an
                            // element still triggers a reply holding only the signature.
                            String reply = new JSONObject(replies.opt(i).toString()).optString("message");
                            triggerReply(rule, reply + signature);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    error.printStackTrace();
                    Log.d("NotificationReceiver", "processUsingAPI: " + error.getMessage());
                    // Network errors, error status codes and unparseable bodies all end here with
                    // the same short toast.
                    Toast.makeText(context, "Could not process server reply. Please check your server configuration",
                            Toast.LENGTH_SHORT).show();
                }) {
            /** Passing some request headers * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Headers set in the config are merged in order, so later maps overwrite earlier
                // keys; Content-Type is then always overwritten below, Authorization only if unset.
                for (Map<String, String> item : webServerConfig.headers) {
                    headers.putAll(item);
                }

                String creds = String.format("%s:%s", "username", "password");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                if (!headers.containsKey("Authorization")) headers.put("Authorization", auth);

                Log.d("NotificationReceiver", "getHeaders: headers = " + headers.keySet().toString());

                return headers;
            }
        };

        // The request is sent in the background; replies arrive through the callbacks above after
        // this method returns.
        requestQueue.add(jsonObjectRequest);
    }


    // Initialize Dialogflow Java client library.
    private void init(String uuid, String filePath) throws IOException {

        // Authenticate with a service account.
        // The file path points to a service account credentials file.
        File credentialsPath = new File(filePath);
        // The file at filePath must hold service-account JSON; a missing file throws IOException,
        // which the caller prints.
        FileInputStream stream = new FileInputStream(credentialsPath);
        GoogleCredentials credentials = GoogleCredentials.fromStream(stream);
        stream.close();
        // The cast fails with ClassCastException for non-service-account credentials; that
        // exception is not an IOException, so it reaches processIncomingMessage's catch.
        String projectId = ((ServiceAccountCredentials) credentials).getProjectId();
        SessionsSettings.Builder settingsBuilder = SessionsSettings.newBuilder();
        SessionsSettings sessionsSettings = settingsBuilder.setCredentialsProvider(FixedCredentialsProvider.create(credentials)).build();
        // The client uses only the loaded credentials and overwrites any client from an earlier
        // call.
        sessionsClient = SessionsClient.create(sessionsSettings);

        // The session name combines the credentials' project with the random id, and the chat
        // query uses it.
        session = SessionName.of(projectId, uuid);

    }

}
