/*
 * Receives Firebase push messages and turns them into local notifications, but only for users who
 * are not paid. Messages from the sticky topic either create an ongoing notification or remove one
 * by id. Messages from the common or free-user topic only create a dismissable notification. The
 * payload keeps title, message and an optional image at top level, while its "data" field holds a
 * nested JSON string with id, type and redirect_url. When an image is to be shown, a background
 * thread downloads it before the notification is posted, keeping network I/O off the messaging
 * callback.
 */
package com.bellaren.whatsresponder.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bellaren.whatsresponder.AppCache;
import com.bellaren.whatsresponder.LocalStorage;
import com.bellaren.whatsresponder.MainActivity;
import com.bellaren.whatsresponder.R;
import com.bellaren.whatsresponder.activity.ui.home.HomeFragment;
import com.bellaren.whatsresponder.model.StickNotificationModel;
import com.bellaren.whatsresponder.ui.UIHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class BotGoogleMessageService extends FirebaseMessagingService {

    private static final String TAG = BotGoogleMessageService.class.getName();

    /**
     * The token is passed to the superclass and is not stored or sent anywhere by this class.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: " + remoteMessage.getFrom());

        Log.d("BotGoogleMessageService", "onMessageReceived: " + remoteMessage.getData());

        String fromTopic = remoteMessage.getFrom();

        LocalStorage localStorage = new LocalStorage(this);

        boolean isPaidUser = localStorage.isPaidUser();

        // The paid check runs before the topic is examined, so paid users also skip "deleted"
        // messages and their existing sticky notifications are not removed by a push.
        if(isPaidUser) {
            return;
        }

        // The sender is compared as the full topic path, including the "/topics/" prefix.
        if (fromTopic.compareTo("/topics/sticky_notification") == 0) {

            // Messages with an empty data map are ignored.
            if (remoteMessage.getData().size() > 0) {

                try {

                    Log.d(TAG, "Message data payload: " + remoteMessage.getData());

                    // The data map holds only strings, so "data" arrives as JSON text and must be
                    // parsed a second time to reach id, type and redirect_url.
                    JSONObject notificationJson = new JSONObject(remoteMessage.getData());

                    Log.d(TAG, notificationJson.toString());

                    // A missing key makes getString or getInt throw JSONException, which the catch
                    // below logs and the message is dropped.
                    String data = notificationJson.getString("data");

                    JSONObject dataJSON = new JSONObject(data);

                    int stickId = dataJSON.getInt("id");

                    String type = dataJSON.getString("type");

                    // Types other than "created" and "deleted" fall through and do nothing.
                    if (type.compareTo("created") == 0) {
                        String redirect_url = dataJSON.getString("redirect_url");

                        Log.d(TAG, "redirect_Url: " + redirect_url);

                        String imageUrl = "";
                        // The image is optional; without it imageUrl stays empty and the text-only
                        // layout is used.
                        if (notificationJson.has("image")) {
                            imageUrl = notificationJson.getString("image");
                        }

                        StickNotificationModel notModel = new StickNotificationModel();
                        notModel.id = stickId;
                        notModel.name = notificationJson.getString("title");
                        notModel.description = notificationJson.getString("message");
                        notModel.redirect_url = redirect_url;
                        notModel.image_url = imageUrl;

                        // Only a non-empty image URL starts the download thread; otherwise the
                        // notification is posted right away on the callback thread.
                        if (notModel.image_url != null && notModel.image_url.compareTo("") != 0) {

                            new SendStickyNotificationTask(notModel, getApplicationContext()).start();
                        } else {

                            sendStickyNotificationForNotification(notModel, null);
                        }
                    }else if(type.compareTo("deleted") == 0){

                        // Cancels with the same "notification" tag and the same id used when
                        // posting; a different tag would leave the notification in place.
                        UIHelper.removeNotification("notification", stickId, getApplicationContext());
                    }


                } catch (Exception e) {
                    Log.e(TAG, "Exception in onMessageReceived: " + e.getMessage());
                }
            }
        }else if(fromTopic.compareTo("/topics/firstreply_common") == 0 || fromTopic.equals("/topics/"+ HomeFragment.TOPIC_FREE_USER)){

            if (remoteMessage.getData().size() > 0) {

                try {

                    Log.d(TAG, "Message data payload: " + remoteMessage.getData());

                    JSONObject notificationJson = new JSONObject(remoteMessage.getData());

                    Log.d(TAG, notificationJson.toString());

                    String data = notificationJson.getString("data");

                    JSONObject dataJSON = new JSONObject(data);

                    int stickId = dataJSON.getInt("id");

                    String type = dataJSON.getString("type");

                    if (type.compareTo("created") == 0) {
                        String redirect_url = dataJSON.getString("redirect_url");

                        Log.d(TAG, "redirect_Url: " + redirect_url);

                        String imageUrl = "";
                        if (notificationJson.has("image")) {
                            imageUrl = notificationJson.getString("image");
                        }

                        StickNotificationModel notModel = new StickNotificationModel();
                        notModel.id = stickId;
                        notModel.name = notificationJson.getString("title");
                        notModel.description = notificationJson.getString("message");
                        notModel.redirect_url = redirect_url;
                        notModel.image_url = imageUrl;
                        // A value of 0 makes the notification dismissable instead of ongoing.
                        notModel.is_sticky = 0;

                        // The thread starts even with an empty URL: new URL("") throws
                        // MalformedURLException, which is logged, image stays null and the
                        // text-only notification is still posted.
                        new SendStickyNotificationTask(notModel, getApplicationContext()).start();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception in onMessageReceived: " + e.getMessage());
                }
            }

        }
    }

    /**
     * Builds the MainActivity intent carrying redirect_url, then picks one of four UIHelper calls:
     * text or picture by whether image is null, ongoing or dismissable by is_sticky being 1.
     */
    private void sendStickyNotificationForNotification(StickNotificationModel notModel, Bitmap image) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        // PendingIntents are matched by action, not by extras, so with request code 0 and
        // FLAG_UPDATE_CURRENT a shared action would let the newest redirect_url overwrite the one
        // in earlier notifications; the timestamp keeps each one distinct.
        intent.setAction("wsappresponder_snaction_" + new Date().getTime());
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP hands the
        // intent to an existing top MainActivity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "redirect_url: " + notModel.redirect_url);
        intent.putExtra("redirect_url", notModel.redirect_url);

        String message = notModel.description;
        // The notification tag that removeNotification must match.
        String notificationTag = "notification";
        Log.d(TAG, "stick: " + notModel.id);
        if (image == null) {
            if (notModel.is_sticky == 1) {
                UIHelper.sendStickyNotification(AppCache.NOTIFICATION_COMMON_CHANNEL_ID, notModel.name, message, notificationTag, notModel.id, R.drawable.icon, intent, getApplicationContext());
            } else {
                UIHelper.sendNotification(AppCache.NOTIFICATION_COMMON_CHANNEL_ID, notModel.name, message, notificationTag, notModel.id, R.drawable.icon, intent, getApplicationContext());
            }
        } else {
            if (notModel.is_sticky == 1) {
                UIHelper.sendStickyNotification(AppCache.NOTIFICATION_COMMON_CHANNEL_ID, notModel.name, message, image, notificationTag, notModel.id, R.drawable.icon, intent, getApplicationContext());
            } else {
                UIHelper.sendNotification(AppCache.NOTIFICATION_COMMON_CHANNEL_ID, notModel.name, message, image, notificationTag, notModel.id, R.drawable.icon, intent, getApplicationContext());
            }
        }
    }

    /**
     * An inner, non-static class so run() can call the outer
     * sendStickyNotificationForNotification.
     */
    private class SendStickyNotificationTask extends Thread{
        private final String TAG = SendStickyNotificationTask.class.getName();

        Context ctx;
        StickNotificationModel notModel;

        public SendStickyNotificationTask(StickNotificationModel notModel, Context ctx){
            this.ctx = ctx;
            this.notModel = notModel;
        }

        @Override
        public void run(){
            Bitmap image = null;

            String imageUrl = notModel.image_url;

            Log.d(TAG, "imageUrl: " + imageUrl);


            try {
                // Any URL that opens a connection is cast to HttpURLConnection, so the image URL
                // is expected to be http or https.
                HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image, which also
                // leads to the text-only layout.
                image = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (MalformedURLException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }

            // Posting is wrapped because an exception left uncaught in this thread would end the
            // app process.
            try {
                sendStickyNotificationForNotification(notModel, image);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
