package com.bellaren.whatsresponder;

import com.bellaren.whatsresponder.model.UserModel;

/**
 * App-wide values. The addresses are placeholders: the code names no real ones.
 */
public class AppCache {

    /**
     * Must match the id the channel is created with in MainActivity, or posts to it find no
     * channel.
     */
    public static final String NOTIFICATION_COMMON_CHANNEL_ID = "common_notifications";
    public static String termsUrl = "https://service.example/terms";
    public static String appLink = "https://service.example/app";
    public static String paypalLink = "https://paypal.example/donate/";
    public static String upiPayAmount = "100";
    /**
     * Starts as an empty UserModel rather than null, so readers can dereference it at once.
     */
    public static UserModel currentUser = new UserModel();
}
