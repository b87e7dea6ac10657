/*
 * Auto-replies to chat notifications from the two messenger packages that the settings enable, by
 * acting as a notification listener. Each qualifying notification is handled on a new thread: the
 * text is lowercased and checked against the stored rules, and the replies go through the
 * notification's own free-form reply action. A matched rule answers in one of three ways: with its
 * fixed text, possibly delayed or in several parts; with a Dialogflow session; or with a POST to a
 * configured web server. Replies are stored in a conversation database, and the last ones are
 * shown on the service's foreground notification with id 1. That notification exists only after
 * the service has been started with the start action.
 */
package com.bellaren.whatsresponder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bellaren.whatsresponder.activity.NewRuleFragment;
import com.bellaren.whatsresponder.dialogflow.TaskRunner;
import com.bellaren.whatsresponder.model.RuleModel;
import com.bellaren.whatsresponder.model.SettingsModel;
import com.bellaren.whatsresponder.ui.ConversationDB;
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Started through onStartCommand, where it uses the two action constants to enter or leave the
 * foreground. The system calls onNotificationPosted for every posted notification.
 */
public class NotificationReceiver extends NotificationListenerService {

    /**
     * Intent actions read by onStartCommand; any other action, or no action, does nothing beyond
     * the superclass call.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * Set by init for each Dialogflow-backed message and read when processUsingDialogFlow runs its
     * chat request; stays null until the first init succeeds.
     */
    SessionsClient sessionsClient;
    SessionName session;

    /**
     * A lowercased notification text that starts with any of these symbols is dropped before rule
     * matching.
     */
    String[] attachmentSymbols = {"\uD83D\uDCF7", "\uD83C\uDFA5", "\uD83D\uDCC4"};


    /**
     * Set only when the foreground service starts; insertAndShowHistory rewrites the history
     * notification only while this is non-null.
     */
    NotificationCompat.Builder notificationCompatBuilder;


    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void sendDebugNotification(String text) {
        // Debug calls throughout the class pass through here with a default duration of 50.
        sendDebugNotification(text, 50);
    }

    // Debug notifications are disabled; this is a no-op.
    private void sendDebugNotification(String text, int duration) {
    }

    /**
     * A notification counts as a group chat only when the group flag is present and true and a
     * conversation title exists. For example, the flag set with no title gives false, so the
     * message is treated as a contact message.
     */
    private boolean isGroup(Bundle extras) {
        Object isGroup = extras.get("android.isGroupConversation");
        String chatTitle = extras.getString("android.conversationTitle");
        if (isGroup != null && (boolean) isGroup) {
            if (chatTitle != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the cheap filters on the calling thread and does the matching and replying on a new
     * thread per notification. Any exception in that thread is sent to Crashlytics and not
     * rethrown.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        Log.d("NotificationReceiver", "onNotificationPosted: ");

        // Notifications from this app itself, including its own foreground and history
        // notifications, are ignored so they never trigger replies.
        if (sbn != null)
            if (sbn.getPackageName().compareTo("com.bellaren.whatsresponder") == 0) return;

        // Group summary notifications are skipped so that only the per-message notifications are
        // matched.
        if ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            //ignore group summary
            return;
        }


        sendDebugNotification(sbn.getKey() + "-" + sbn.getId() + "-" + sbn.getTag() + "-" + sbn.getGroupKey());
        final LocalStorage mLocalStorage = new LocalStorage(getApplicationContext());
        final SettingsModel customSetting = mLocalStorage.getCurrentSettings();
        final boolean mWhatsApp = customSetting.whatsApp;
        final boolean mWhatsAppBusiness = customSetting.whatsAppBusiness;
        // The system's colon-separated list of enabled listeners; if this package is not in it,
        // the service does nothing.
        String listeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");

        if (!listeners.contains(getPackageName())) {
            return;
        }

        // The stored on/off status is read on each notification, so a change takes effect on the
        // next message without a restart.
        if (!isOn()) return;
        if (sbn.isOngoing()) {
            return;
        }

        // Only the first messenger package is handled when its setting is on, and likewise for the
        // business package. Every other package is ignored.
        if ((mWhatsApp && sbn.getPackageName().compareTo("com.whatsapp") == 0) ||
                (mWhatsAppBusiness && sbn.getPackageName().compareTo("com.whatsapp.w4b") == 0)) {

            new Thread(() -> {

                try {

                    Notification notification = sbn.getNotification();
                    if (notification != null) {
                        Bundle extras = notification.extras;
                        // Without at least one remote input there is no way to reply inline, so
                        // the notification is only logged.
                        ArrayList<RemoteInput> r = getRemoteInputs(notification);
                        if (r != null && r.size() > 0) {
                            boolean group = isGroup(extras);
                            Object obj_title = extras.get("android.title");
                            Object obj_text = extras.get("android.text");
                            if (obj_title != null && obj_text != null) {
                                String text;
                                // The text may arrive as a String or as a SpannableString; any
                                // other type ends processing silently.
                                if (obj_text instanceof String)
                                    text = (String) obj_text;
                                else if (obj_text instanceof SpannableString)
                                    text = obj_text.toString();
                                else return;
                                // Lowercasing here means every match mode compares against
                                // lowercase text. Rule keywords are lowercased at comparison time,
                                // except in the "contains" check's left side, which is already
                                // this text.
                                text = text.toLowerCase();

                                for (String symbol : attachmentSymbols) {
                                    if (text.startsWith(symbol)) {
                                        return;
                                    }
                                }

                                processIncomingMessage(text, group, notification, extras, r);
                            } else {
                                FirebaseCrashlytics.getInstance().log("title or text is null");
                            }
                        } else {
                            FirebaseCrashlytics.getInstance().log("remoteInputs is null or 0");
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().log("notification is null");
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }).start();
        }
    }

    /**
     * Checks every configured rule in stored order; a rule must be enabled, allow the sender, be
     * inside its hour window and fit the chat type. Then one of its comma-separated keywords must
     * match. A matching rule replies through Dialogflow, the web server or a plain reply, in that
     * order of preference. The "*" catch-all rule answers only when no rule set matched.
     */
    private void processIncomingMessage(String text, boolean group, Notification notification, Bundle extras, ArrayList<RemoteInput> r) {
        final LocalStorage mLocalStorage = new LocalStorage(getApplicationContext());
        String title = extras.getString("android.title");
        String chatTitle = extras.getString("android.conversationTitle");
        // In groups, the conversation title is used as the sender for contact filtering, not the
        // person's title. So listed contact names must equal the group name for group messages.
        String sender = group ? chatTitle : title;

        boolean matched = false;
        List<RuleModel> configuredRules = mLocalStorage.getConfiguredRules();


        RuleModel customReplyRule = allTextReplyRule(configuredRules);
        String signature = "";
        for (int i = 0; i < configuredRules.size(); i++) {
            RuleModel cr = configuredRules.get(i);
            if (!cr.enabled) continue;
            if (!isContactAllowed(cr, sender)) continue;
            if (!doesFallUnderSpecificTime(cr)) continue;
            // A sender of "group" restricts the rule to group chats and "contact" to one-to-one
            // chats; any other value allows both.
            if (cr.sender.compareTo("group") == 0 && !group)
                continue;
            if (cr.sender.compareTo("contact") == 0 && group)
                continue;

            String replyText = cr.reply;
            if (mLocalStorage.getAppendSignature()) {
                signature = getSignature();
                replyText += signature;
            }

            // Keywords are comma-separated and trimmed. For example, "hi, hello" gives "hi" and
            // "hello", and the first one that matches is used.
            String[] incomingSet = cr.incoming.split(",");
            for (String incoming : incomingSet) {
                incoming = incoming.trim();
                // The "exact" mode needs equality with the lowercased keyword, and "contains"
                // needs a substring. "expert_pattern" needs a full regex match of the whole text.
                // "pattern" only passes here if the keyword has an asterisk, and is then checked
                // by hasPatternMatched on the next line.
                if ((cr.match.equals("exact") && incoming.toLowerCase().equals(text)) ||
                        (cr.match.equals("contains") && text.contains(incoming.toLowerCase())) ||
                        (cr.match.equals("expert_pattern") && new Regex(incoming.toLowerCase()).matches(text.toLowerCase())) ||
                        (cr.match.equals("pattern") && incoming.contains("*"))
                ) {
                    if (cr.match.equals("pattern") && !hasPatternMatched(incoming, text)) continue;

                    // The rule's incoming field is overwritten with the actual message, because
                    // the Dialogflow query and the server request read the message from
                    // cr.incoming.
                    cr.incoming = text;
                    try {
                        if (cr.dialogFlowEnabled) {
                            processUsingDialogFlow(cr, notification, extras, r, signature);
                        } else if (cr.getServerInfo() != null) {
                            processUsingAPI(cr, notification, extras, r, signature, this);
                        } else {
                            triggerReply(cr, replyText, notification, extras, r);
                        }
                        matched = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        sendDebugNotification("Exception in sendMsg: " + e.getMessage(), 3);
                    }

                    // This break leaves only this rule's keyword loop. Later rules are still
                    // checked, so several rules can reply to one message.
                    break;
                }

            }

        }
        // The catch-all applies when the chat type is not excluded. In a group, a rule limited to
        // "contact" is skipped, and in a one-to-one chat a rule limited to "group" is skipped.
        if (customReplyRule != null && !matched && isContactAllowed(customReplyRule, sender) && doesFallUnderSpecificTime(customReplyRule)
                && customReplyRule.sender.compareTo(group ? "contact" : "group") != 0) {
            String replyText = customReplyRule.reply;
            customReplyRule.incoming = text;
            if (mLocalStorage.getAppendSignature()) {
                replyText += getSignature();
            }

            try {
                if (customReplyRule.dialogFlowEnabled) {
                    processUsingDialogFlow(customReplyRule, notification, extras, r, signature);
                } else if (customReplyRule.getServerInfo() != null) {
                    processUsingAPI(customReplyRule, notification, extras, r, signature, this);
                } else {
                    triggerReply(customReplyRule, replyText, notification, extras, r);
                }

            } catch (Exception e) {
                e.printStackTrace();
                sendDebugNotification("Exception in sendMsg: " + e.getMessage(), 3);
            }

        }
    }

    public static boolean hasPatternMatched(String pattern, String text) {
        pattern = pattern.toLowerCase();
        text = text.toLowerCase();
        String[] allPatterns = pattern.split("//");
        boolean matched = false;
        for (String p : allPatterns) {
            p = p.toLowerCase();
            // A lone "*" never sets matched, so the catch-all rule's own keyword never answers
            // through the regular rule loop.
            if (p.equals("*")) {
                // a lone "*" is the catch-all rule, which answers only when no other rule matched
            } else if (p.startsWith("*") && p.endsWith("*")) {
                if (text.contains(p.substring(1, p.length() - 1))) {
                    matched = true;
                }
            } else if (p.startsWith("*")) {
                if (text.endsWith(p.substring(1))) {
                    matched = true;
                }
            } else if (p.endsWith("*")) {
                if (text.startsWith(p.substring(0, p.length() - 1))) {
                    matched = true;
                }
            }
        }
        return matched;
    }

    /**
     * Rules with no options allow everyone. A non-empty specific-contacts list takes precedence
     * and the ignored list is then not consulted. Names are comma-separated, trimmed and compared
     * without case, so "Ann, Bob" allows "bob".
     */
    private boolean isContactAllowed(RuleModel cr, String sender) {
        RuleModel.Options options = cr.getOptions();
        if (options == null) return true;

        String specificContacts = cr.getOptions().specificContacts;
        String ignoredContacts = cr.getOptions().ignoredContacts;

        boolean isSpecsAdded = !specificContacts.isEmpty();
        boolean isIgnoreAdded = !ignoredContacts.isEmpty();
        boolean falls_in_specific = false;
        boolean falls_in_ignore = false;

        if (specificContacts != null && !specificContacts.isEmpty()) {
            String[] specificTokens = specificContacts.split(",");
            for (String contactName : specificTokens) {
                if (contactName.trim().equalsIgnoreCase(sender)) {
                    falls_in_specific = true;
                    break;
                }
            }
        }
        if (isSpecsAdded) {

            // With a specific list present, the result is membership alone, even if the sender
            // also appears in the ignored list.
            return falls_in_specific;
        }

        if (ignoredContacts != null && !ignoredContacts.isEmpty()) {
            String[] ignoredTokens = ignoredContacts.split(",");
            for (String contactName : ignoredTokens) {
                if (contactName.trim().equalsIgnoreCase(sender)) {
                    falls_in_ignore = true;
                    break;
                }
            }
        }
        if (isIgnoreAdded) {
            return !falls_in_ignore;
        }


        return true;
    }

    /**
     * Reads an hour range such as "9-17" and compares it with the current hour of day, with both
     * ends included. If start is after end, the window wraps past midnight: for "22-6", hour 23
     * and hour 3 fall inside, and 12 does not.
     */
    private boolean doesFallUnderSpecificTime(RuleModel cr) {
        RuleModel.Options options = cr.getOptions();
        if (options == null) return true;

        boolean falls = true;
        String specificTime = cr.getOptions().specificTime;

        if (specificTime != null && !specificTime.isEmpty()) {
            try {
                String specificTimeStart = specificTime.split("-")[0].trim();
                String specificTimeEnd = specificTime.split("-")[1].trim();
                Calendar c = Calendar.getInstance();
                int currentHour = c.get(Calendar.HOUR_OF_DAY);

                int start = Integer.parseInt(specificTimeStart);
                int end = Integer.parseInt(specificTimeEnd);
                falls = start <= end ? start <= currentHour && currentHour <= end : start <= currentHour || currentHour <= end;
                Log.d("NotificationReceiver", "doesFallUnderSpecificTime: current hour = " + currentHour);
                Log.d("NotificationReceiver", "doesFallUnderSpecificTime: " + specificTimeStart + " - " + specificTimeEnd + ", falls = " + falls);
            } catch (Exception e) {
                return true;
            }

        }
        return falls;
    }

    /**
     * Sends the reply text immediately, or after a random delay when the rule has options, and
     * then handles the optional multi-reply list. When multi-reply is random, the main reply is
     * not sent on its own but joins the random pool.
     */
    private void triggerReply(RuleModel cr, String replyText, Notification notification,
                              Bundle extras, ArrayList<RemoteInput> r) {
        try {
            boolean isPatternReply = cr.match.equals("pattern");
            String notificationText = extras.getString(Notification.EXTRA_TEXT, "");
            String replyTextWithoutAsterisk = cr.reply.replace("*", "");
            // For pattern rules the asterisks in the rule's reply are removed inside replyText.
            // The text is replaced as a whole, so an appended signature is kept and any asterisks
            // in it are left alone.
            if (isPatternReply && cr.reply.indexOf("*") >= 0) {


                replyText = replyText.replace(cr.reply, replyTextWithoutAsterisk);
            }

            if (cr.getOptions() != null) {
                try {
                    // The delay is a random whole number of seconds between delayMin and delayMax.
                    // Unparseable values give 0, which still goes through the handler.
                    int delay_in_seconds = getRandom(cr.getOptions().delayMin, cr.getOptions().delayMax);
                    Log.d("NotificationReceiver", "triggerReply: Delayed in second = " + delay_in_seconds);

                    if (cr.getOptions().getMultiReply() == null || !cr.getOptions().getMultiReply().random)
                        delayMessage(replyText, notification, extras, r, delay_in_seconds);

                } catch (Exception e) {
                    Log.d("NotificationReceiver", "triggerReply: ");

                    // If getting or posting the delay throws, the main reply falls back to an
                    // immediate send.
                    if (cr.getOptions().getMultiReply() == null || !cr.getOptions().getMultiReply().random)
                        sendMsg(replyText, notification, extras, r);

                }

                RuleModel.Options.MultiReply multiReply = cr.getOptions().getMultiReply();
                if (multiReply != null && multiReply.replies != null) {
                    int sum = 0;
                    if (multiReply.random) {
                        // In random mode the rule's main reply, without its asterisks, is added to
                        // the list. The list is shuffled, and the first non-empty entry is sent
                        // with a signature.
                        multiReply.replies.add(replyTextWithoutAsterisk);
                        Collections.shuffle(multiReply.replies);
                    }
                    for (String multiReplyText : multiReply.replies) {
                        String multiReplyWithSignature = multiReplyText + getSignature();
                        if (multiReplyText.isEmpty()) continue;
                        Log.d("NotificationReceiver", "triggerReply: multi message = " + multiReplyText);
                        if (multiReply.random) {
                            sendMsg(multiReplyWithSignature, notification, extras, r);
                            break;
                        } else {
                            if (multiReply.delayMin != null && multiReply.delayMax != null) {
                                int delay = getRandom(multiReply.delayMin, multiReply.delayMax);
                                // Delays add up, so each part is sent after the ones before it.
                                // For example, drawn delays of 3 and 4 send the parts at 3 and 7
                                // seconds after the match.
                                sum += delay;
                                delayMessage(multiReplyWithSignature, notification, extras, r, sum);
                            } else {
                                sendMsg(multiReplyWithSignature, notification, extras, r);
                            }
                        }
                    }


                    // Returning here skips nothing else; it only ends the method once the
                    // multi-reply list has been handled.
                    return;
                }

            } else {

                sendMsg(replyText, notification, extras, r);

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Posts the send to the main thread after the delay in seconds, converted to milliseconds; 5
     * becomes 5000 ms.
     */
    private void delayMessage(String replyText, Notification notification, Bundle extras, ArrayList<RemoteInput> r, int delaySeconds) {
        Log.d("NotificationReceiver", "delayMessage: for seconds = " + delaySeconds);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> sendMsg(replyText, notification, extras, r), delaySeconds * 1000);
    }

    /**
     * Returns a value from min to max, both included. For example, "2" and "5" give 2 plus
     * nextInt(4), so 2 to 5. Parse failures, null values and max less than min all end in the
     * catch and return 0.
     */
    private int getRandom(String min, String max) {
        int minToSend = 0;
        int maxToSend = 0;
        try {
            minToSend = Integer.parseInt(min);
            maxToSend = Integer.parseInt(max);

            return minToSend + new Random().nextInt(maxToSend - minToSend + 1);
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * The signature is separated from the reply by two CRLF pairs. When the setting is off, it is
     * empty.
     */
    private String getSignature() {
        if (new LocalStorage(this).getAppendSignature())
            return "\r\n\r\n" + new LocalStorage(this).getSignature();
        else return "";
    }

    /**
     * Returns the first enabled rule whose whole keyword is "*", ignoring case, or null if there
     * is none.
     */
    private RuleModel allTextReplyRule(List<RuleModel> rules) {
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).incoming.equalsIgnoreCase("*")
                    && rules.get(i).enabled) {
                return rules.get(i);
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles only the two foreground actions, then defers to the listener service's default start
     * behaviour.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_START_FOREGROUND_SERVICE:
                        startForegroundService();
                        break;
                    case ACTION_STOP_FOREGROUND_SERVICE:
                        stopForegroundService();
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On Android O and above a notification channel is needed, so the notification is built in
     * createNotificationChannel. Older versions build it here without a channel. Both use id 1,
     * which the reply history later reuses.
     */
    private void startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "first_reply";
            String channelName = "Foreground Service";
            createNotificationChannel(channelId, channelName);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.mipmap.ic_app_main);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText("Waiting for new messages..!");
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(Notification.CATEGORY_SERVICE);
            Notification notification = builder.build();
            startForeground(1, notification);
            notificationCompatBuilder = builder;
        }
    }

    /**
     * Tapping the notification opens MainActivity with its parent back stack. The channel's low
     * importance sets how the system shows notifications on it, whatever priority the builder asks
     * for.
     */
    private void createNotificationChannel(String channelId, String channelName) {
        Intent notificationIntent = new Intent(this, MainActivity.class);

// Create the TaskStackBuilder
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

// Add the back stack for the Intent. The Intent itself is
// added as the topmost entry in the back stack.
        stackBuilder.addNextIntentWithParentStack(notificationIntent);

// Get the PendingIntent containing the entire back stack.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.GREEN);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_app_main)
                .setContentTitle("Waiting for new messages..!")
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(contentIntent)
                .build();

        // The builder is kept so that insertAndShowHistory can later rewrite the same notification
        // with id 1 to show the history.
        notificationCompatBuilder = notificationBuilder;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(1, notificationBuilder.build());

        startForeground(1, notification);
    }

    /**
     * Removes the notification with id 1 and ends the service.
     */
    private void stopForegroundService() {

        // Stop foreground service and remove the notification.
        stopForeground(true);

        // Stop the foreground service.
        stopSelf();
    }

    private boolean isOn() {
        return new LocalStorage(getApplicationContext()).getStatus();
    }

    /**
     * Collects remote inputs only from wearable-extender actions. onNotificationPosted needs a
     * non-empty list, and sendMsg fills each input's result key with the reply.
     */
    private ArrayList<RemoteInput> getRemoteInputs(Notification notification) {
        ArrayList<RemoteInput> r = new ArrayList<>();
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender(notification);
        List<NotificationCompat.Action> actions = wearableExtender.getActions();
        for (NotificationCompat.Action act : actions) {
            if (act != null)
                if (act.getRemoteInputs() != null)
                    r.addAll(Arrays.asList(act.getRemoteInputs()));
        }
        return r;
    }

    /**
     * Builds the reply intent and fires the notification's reply action with it. If the login
     * check fails, nothing is sent, stored or counted.
     */
    private void sendMsg(String replyMessage, Notification n, Bundle extras, ArrayList<RemoteInput> r) {

        replyMessage = replyMessage.trim();

        if (!LocalStorage.isLoggedIn()) {
            return;
        }
        String title = extras.getString("android.title", "");
        String notificationText = extras.getString(Notification.EXTRA_TEXT, "");

        // Placeholders in the reply are replaced using the sender title and the incoming text
        // before the reply is sent.
        String finalReplyMessage = NewRuleFragment.Companion.replaceReplacementConstants(replyMessage, title, notificationText);

        RemoteInput[] inputs = new RemoteInput[r.size()];

        Intent intent = new Intent();

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int index = 0;
        // The stored history entry has the signature removed and is trimmed, so the history shows
        // only the reply body. The reply counter is also updated for group or contact.
        insertAndShowHistory(title, finalReplyMessage.replace(new LocalStorage(this).getSignature(), "").trim());
        new LocalStorage(this).updateNumberOfReplies(isGroup(extras));

        for (RemoteInput remoteInput : r) {
            inputs[index] = remoteInput;
            // Every remote input gets the same reply text under its own result key, so whichever
            // input the messenger reads holds the message.
            extras.putCharSequence(inputs[index].getResultKey(), finalReplyMessage);
            index++;
        }

        // The bundle is attached as remote-input results; the receiving app reads the reply from
        // these results, not from plain extras.
        RemoteInput.addResultsToIntent(inputs, intent, extras);

        try {
            NotificationCompat.Action replyAction = replyAction(n);

            //send intent
            if (replyAction != null) {
                // If no action accepts free-form input, the message is silently not sent, although
                // the history and counter were already updated.
                replyAction.actionIntent.send(NotificationReceiver.this, 0, intent);
            }

        } catch (PendingIntent.CanceledException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Empty replies are not stored, but the history notification is still refreshed. Each entry
     * from the list of up to ten is put at the front, so they appear in reverse order of the list.
     */
    private void insertAndShowHistory(String title, String replyMessage) {
        ContentValues values = new ContentValues();
        values.put("user", title);
        values.put("message", replyMessage);
        values.put("time", System.currentTimeMillis());
        SQLiteDatabase db = ConversationDB.Companion.getInstance(this).getWritableDatabase();
        if (!replyMessage.isEmpty()) {
            db.insert(ConversationDB.Companion.getTableName(), null, values);
        }
        Log.d("NotificationReceiver", "sendMsg: added to db = " + values.toString());

        List<String> list = ConversationDB.Companion.getInstance(this).getConversationValues(10);
        try {


            if (notificationCompatBuilder != null) {
                StringBuilder sb = new StringBuilder();
                Log.d("NotificationReceiver", "sendMsg: history = " + list);
                for (String temp : list) {
                    sb.insert(0, temp + "\n");
                }
                notificationCompatBuilder.setContentTitle("All Replies");
                Log.d("NotificationReceiver", "sendMsg: " + sb.toString());
                notificationCompatBuilder.setContentText(sb.toString().trim());
                notificationCompatBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sb.toString().trim()));
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(1, notificationCompatBuilder.build());
            }
        } catch (Exception e) {
            Log.d("NotificationReceiver", "sendMsg: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Looks first at wearable-extender actions and then at the notification's standard actions. It
     * returns the first action with a free-form remote input.
     */
    private NotificationCompat.Action replyAction(Notification notification) {
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender(notification);
        List<NotificationCompat.Action> actions = wearableExtender.getActions();
        for (NotificationCompat.Action act : actions) {
            if (isAllowFreeFormInput(act)) {
                return act;
            }
        }
        if (notification != null && notification.actions != null) {
            int actionCount = NotificationCompat.getActionCount(notification);
            for (int i = 0; i < actionCount; i++) {
                NotificationCompat.Action action = NotificationCompat.getAction(notification, i);
                if (isAllowFreeFormInput(action)) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * An action counts as a reply action when at least one of its inputs accepts free text.
     */
    private boolean isAllowFreeFormInput(NotificationCompat.Action act) {
        if (act.getRemoteInputs() == null) {
            return false;
        }
        for (RemoteInput input : act.getRemoteInputs()) {
            if (input.getAllowFreeFormInput()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new session with a random id for each message, so no conversation context is kept
     * between messages. The query text is cr.incoming, with language code "en-US". A non-empty
     * fulfillment text is sent through triggerReply with the signature added, so rule delays and
     * multi-replies still apply.
     */
    private void processUsingDialogFlow(RuleModel cr, Notification notification, Bundle extras, ArrayList<RemoteInput> r, String signature) {
        try {
            // If the credentials file cannot be read, the error is only printed and the chat runs
            // with whatever client and session the fields hold.
            init(UUID.randomUUID().toString(), cr.dialogFlowFileLocalPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        new TaskRunner((response, error) -> {
            if (response != null) {
                Log.d("NotificationReceiver", "OnChatbotResponse: " + response.toString());
            }
            try {
                if (error != null) {
                    // Errors are shown as a toast, and no reply is sent.
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    KnowledgeAnswers knowledgeAnswers = response.getQueryResult().getKnowledgeAnswers();

                    for (KnowledgeAnswers.Answer answer : knowledgeAnswers.getAnswersList()) {
                        Log.d("NotificationReceiver", "processUsingDialogFlow: " + " - Answer: " + answer.getAnswer());
                        Log.d("NotificationReceiver", "processUsingDialogFlow: " + answer.getMatchConfidence());
                    }
                    String fulfillmentTextChatBot = response.getQueryResult().getFulfillmentText();
                    if (!fulfillmentTextChatBot.isEmpty()) {
                        triggerReply(cr, fulfillmentTextChatBot + signature, notification, extras, r);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }, session, sessionsClient, QueryInput.newBuilder().setText(TextInput.newBuilder().setText(cr.incoming).setLanguageCode("en-US")).build()).executeChat();
    }

    /**
     * POSTs a JSON body with appPackageName, messengerPackageName and a query object holding
     * sender, message, isGroup and ruleId. The response is expected to carry a "replies" array of
     * objects with a "message" field. Each message is passed to triggerReply with the signature,
     * so one response can send several replies.
     */
    public void processUsingAPI(RuleModel cr, Notification notification, Bundle extras, ArrayList<RemoteInput> r, String signature, Context context) {
        RuleModel.WebServerConfig serverInfo = cr.getServerInfo();
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = serverInfo.serverUrl;
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("appPackageName", context.getPackageName());
            mainObject.put("messengerPackageName", "com.whatsapp");
            JSONObject queryObject = new JSONObject();

            // The sender is the notification title even in groups, unlike processIncomingMessage,
            // which uses the conversation title there.
            queryObject.put("sender", extras != null ? extras.getString("android.title") : "");
            queryObject.put("message", cr.incoming);
            if (extras != null) {
                // isGroup is the raw group flag, which may be absent and so stored as null. It
                // differs from isGroup(), which also needs a conversation title.
                queryObject.put("isGroup", (Boolean) extras.get("android.isGroupConversation"));
            } else queryObject.put("isGroup", false);

            queryObject.put("ruleId", cr.id);
            mainObject.put("query", queryObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

// POST the query as JSON to the configured server.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, mainObject,
                response -> {

                    // Log the response.
                    Log.d("NotificationReceiver", "processUsingAPI: " + response.toString());
                    // A missing "replies" field gives null, and the loop does not run, so no reply
                    // is sent.
                    JSONArray replies = response.optJSONArray("replies");
                    try {
                        for (int i = 0; replies != null && i < replies.length(); i++) {


                            // Each element is turned into text and parsed again as an object; an
                            // element with no "message" gives an empty string plus the signature.
                            String message = new JSONObject(replies.opt(i).toString()).optString("message");
                            triggerReply(cr, message + signature, notification, extras, r);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            error.printStackTrace();
            Log.d("NotificationReceiver", "processUsingAPI: " + error.getMessage());
            Toast.makeText(context, "Could not process server reply. Please check your server configuration", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {

                // A Basic Authorization value is built from fixed credentials and used only if the
                // configured headers have no "Authorization" key.
                String creds = String.format("%s:%s", "username", "password");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                Map<String, String> headers = new HashMap<String, String>();

                // Configured header maps are merged in order, so a later map overwrites the same
                // key from an earlier one. Content-Type is always set to JSON afterwards and
                // overrides any configured value.
                for (Map<String, String> temp : serverInfo.headers) {
                    headers.putAll(temp);
                }

                headers.put("Content-Type", "application/json");
                if (!headers.containsKey("Authorization")) headers.put("Authorization", auth);

                Log.d("NotificationReceiver", "getHeaders: headers = " + headers.keySet());

                return headers;
            }

        };

// Add the request to the RequestQueue.
        queue.add(jsonObjectRequest);


    }

    /**
     * Loads service-account credentials from the rule's local JSON file and takes the project id
     * from them. It then creates the sessions client and the session name that
     * processUsingDialogFlow uses. The cast assumes the file holds service-account credentials.
     */
    private void init(String uuid, String path) throws IOException {
        InputStream stream = new FileInputStream(new File(path));

        GoogleCredentials credentials = GoogleCredentials.fromStream(stream);
        stream.close();
        String projectId = ((ServiceAccountCredentials) credentials).getProjectId();

        SessionsSettings.Builder settingsBuilder = SessionsSettings.newBuilder();
        SessionsSettings sessionsSettings = settingsBuilder.setCredentialsProvider(FixedCredentialsProvider.create(credentials)).build();
        sessionsClient = SessionsClient.create(sessionsSettings);
        session = SessionName.of(projectId, uuid);
    }

}
