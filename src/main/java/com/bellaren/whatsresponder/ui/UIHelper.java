/*
 * Static helpers for dialogs, toasts, system notifications, Chrome Custom Tabs and decimal
 * rounding. The notification helpers come in four variants, text or picture and dismissable or
 * ongoing, each posting under a caller-supplied tag and id that removeNotification must repeat to
 * cancel it. On API 26 and later the channel id they use must already exist through
 * createNotificationChannel. The Custom Tabs part keeps one shared static client:
 * initializeChromeCustomTabs binds the service and sets it asynchronously, and openUrlIntent falls
 * back to a plain view intent while it is still null.
 */
package com.bellaren.whatsresponder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.app.NotificationCompat;

import com.bellaren.whatsresponder.R;

import java.math.BigDecimal;
import java.util.List;

public class UIHelper {

    private static final String TAG = UIHelper.class.getName();

    /**
     * The title argument is not used; only the message and activity are passed on.
     */
    public static void errorMessageCommon(String title, String message, Activity ctx) {
        Extensions.Companion.showInfoDialog(message, ctx);
    }

    /**
     * Posts to the UI thread, so it can be called from background threads.
     */
    public static void makeLongToast(String message, final Activity ctx) {

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Routes both buttons through one listener so a null yListener or nListener just lets that
     * button close the dialog. The builder is prepared on the calling thread and only shown on the
     * UI thread.
     */
    public static void confirmBox(String title, final String message, String yesLabel, String noLabel, final DialogInterface.OnClickListener yListener, final DialogInterface.OnClickListener nListener, Activity ctx) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // No neutral button is set, so other button codes never arrive here.
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (yListener != null) {
                            yListener.onClick(dialog, whichButton);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (nListener != null) {
                            nListener.onClick(dialog, whichButton);
                        }
                        break;
                }

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title).setMessage(message).setPositiveButton(yesLabel, dialogClickListener)
                .setNegativeButton(noLabel, dialogClickListener);

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Tapping runs the intent and, through setAutoCancel, dismisses the notification. BigTextStyle
     * shows the full message when expanded, and setOnlyAlertOnce keeps a repost under the same tag
     * and id from alerting again.
     */
    public static void sendNotification(String channelId, String title, String message, String tag, int id, int iconResource, Intent intent, Context ctx){
        Log.d(TAG, "sendNotification: " + message);
        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // With request code 0 and FLAG_UPDATE_CURRENT, equal intents share one PendingIntent and
        // its extras are replaced by the latest call, so callers needing distinct extras must vary
        // the intent itself, for example its action.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(iconResource)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setOnlyAlertOnce(true);

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(tag, id, builder.build());
    }

    /**
     * Picture variant: the bitmap is used as both the expanded big picture and the large icon.
     * Unlike the text variant, setAutoCancel is not called, so tapping leaves the notification in
     * place.
     */
    public static void sendNotification(String channelId, String title, String message, Bitmap image, String tag, int notificationId, int smallIcon, Intent intent, Context ctx){
        Log.d(TAG, "sendNotification: " + message);
        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(image))
                .setLargeIcon(image)
                .setContentText(message)
                .setOnlyAlertOnce(true);
        builder.setContentIntent(pendingIntent);

        notificationManager.notify(tag, notificationId, builder.build());
    }

    /**
     * setOngoing stops the user from swiping it away; only removeNotification with the same tag
     * and id clears it.
     */
    public static void sendStickyNotification(String channelId, String title, String message, String tag, int id, int iconResource, Intent intent, Context ctx){

        Log.d(TAG, "sendStickyNotification: " + message);
        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(iconResource)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(tag, id, builder.build());
    }

    /**
     * Ongoing picture variant; it is cleared only by removeNotification with the same tag and
     * notificationId.
     */
    public static void sendStickyNotification(String channelId, String title, String message, Bitmap image, String tag, int notificationId, int smallIcon, Intent intent, Context ctx){
        Log.d(TAG, "sendStickyNotification: " + message);
        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(image))
                .setLargeIcon(image)
                .setContentText(message)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        builder.setContentIntent(pendingIntent);

        notificationManager.notify(tag, notificationId, builder.build());
    }

    /**
     * Creating a channel whose id already exists makes no duplicate; the system keeps the existing
     * channel and updates only its name and description, so this can run on every start.
     */
    public static void createNotificationChannel(String channelId, String channelName, String description, Context ctx) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        Log.d(TAG, "createNotificationChannel");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Yes VersionCode O");
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * Starts the intent directly; from a non-activity context the intent must carry
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void showAlarm(Intent intent, Context ctx){
        Log.d(TAG, "showAlarm");
        ctx.startActivity(intent);
    }

    /**
     * cancel(id) only matches notifications posted with a null tag, so the tagged notifications
     * posted above need the tag overload.
     */
    public static void removeNotification(int id, Context ctx){
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public static void removeNotification(String tag, int id, Context ctx){
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, id);
    }

    /**
     * new BigDecimal(double) takes the exact binary value, so 2.675 (stored as 2.67499…) rounded
     * to 2 places with ROUND_HALF_UP gives 2.67, not 2.68. roundingMode is one of the BigDecimal
     * ROUND_ constants; ROUND_UNNECESSARY throws ArithmeticException if rounding is needed.
     */
    public static double round(double value, int places, int roundingMode) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, roundingMode);
        return bd.doubleValue();
    }

    /**** Chrome Tabs Section ****/

    private static CustomTabsClient customTabsClient = null;

    /**
     * Package used both for binding the Custom Tabs service and for the support check.
     */
    private static String CHROME_PACKAGE = "com.android.chrome";

    /**
     * Binding is asynchronous: customTabsClient stays null until the connected callback runs, so
     * links opened before that use the plain view intent.
     */
    public static void initializeChromeCustomTabs(Context ctx) {

        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {

            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                Log.d(TAG, "onCustomTabsServiceConnected");
                customTabsClient = client;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(TAG, "onServiceDisconnected");
                // Clearing the client on disconnect makes isChromeCustomTabSupport return false,
                // so later links fall back to a plain view intent.
                customTabsClient = null;

            }
        };

        CustomTabsClient.bindCustomTabsService(ctx, CHROME_PACKAGE, connection);
    }

    /**
     * The support check must come first, because chromeLaunchUrl uses the shared client without a
     * null check.
     */
    public static void openUrlIntent(String url, Activity activity) {
        if (isChromeCustomTabSupport(url, activity)) {
            chromeLaunchUrl(url, activity);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    /**
     * Assumes customTabsClient is set, which openUrlIntent ensures. Context.getColor exists only
     * from API 23, so older devices read the color through Resources.
     */
    public static void chromeLaunchUrl(String url, Context ctx){
        int color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            color = ctx.getColor(R.color.colorPrimary);

        } else {
            //noinspection deprecation
            color = ctx.getResources().getColor(R.color.colorPrimary);

        }

        prefetchContent(customTabsClient, url, ctx);
        loadChromeCustomTabs(customTabsClient, url, color, ctx);
    }

    /**
     * Both conditions must hold: a bound client, and an installed Chrome package that resolves the
     * Custom Tabs service action. The url argument is not used.
     */
    public static boolean isChromeCustomTabSupport(String url, Context ctx) {

        if (customTabsClient == null) {
            return false;
        }

        Intent serviceIntent = new Intent(
                "android.support.customtabs.action.CustomTabsService");

        serviceIntent.setPackage(CHROME_PACKAGE);
        List<ResolveInfo> resolveInfos = ctx
                .getPackageManager()
                .queryIntentServices(serviceIntent, 0);

        return (resolveInfos != null && !resolveInfos.isEmpty());

    }

    /**
     * Asks the browser to warm up and hints the URL on a fresh session; a null client makes this a
     * no-op.
     */
    public static void prefetchContent(CustomTabsClient mCustomTabsClient, String url, Context ctx) {
        if (mCustomTabsClient != null) {
            mCustomTabsClient.warmup(0L);
            CustomTabsSession mSession = getSession(mCustomTabsClient);

            mSession.mayLaunchUrl(Uri.parse(url), null, null);

        }
    }

    /**
     * Creates a new session on each call; the callback only forwards navigation events to the
     * default implementation.
     */
    private static CustomTabsSession getSession(CustomTabsClient mCustomTabsClient) {
        return mCustomTabsClient.newSession(new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                super.onNavigationEvent(navigationEvent, extras);
            }
        });
    }

    /**
     * Opens the URL in a Custom Tab with the given toolbar color, a default share menu item and
     * the page title shown.
     */
    public static void loadChromeCustomTabs(CustomTabsClient mCustomTabsClient, String url, int color, Context ctx) {

        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(getSession(mCustomTabsClient));

        //Set Color
        intentBuilder.setToolbarColor(color);
        intentBuilder.addDefaultShareMenuItem();
        intentBuilder.setShowTitle(true);
        //Build
        final CustomTabsIntent customTabsIntent = intentBuilder.build();

        customTabsIntent.launchUrl(ctx, Uri.parse(url));
    }

    /**
     * Both buttons have null listeners, so either one only closes the dialog; show() must be
     * called on the UI thread.
     */
    public static void showInfoDialog(final Context ctx, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message).setPositiveButton("Ok", null)
                .setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Converts degrees to radians, so 180 becomes π.
     */
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * Converts radians to degrees, so π becomes 180.
     */
    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
}
