/*
 * Keeps the app's rules, settings, signature, on/off status and reply counters in one private
 * SharedPreferences file named "whatsresponder", with rules stored as a JSON array and read back
 * as an ArrayList. Each rule update or delete is a read-modify-write: it loads the whole list,
 * changes it and writes it back through setConfiguredRules, which is where null entries get
 * dropped. Login state is not stored here; isLoggedIn asks whether a Firebase user is signed in.
 */
package com.bellaren.whatsresponder;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellaren.whatsresponder.model.RuleModel;
import com.bellaren.whatsresponder.model.SettingsModel;
import com.bellaren.whatsresponder.service.CurrentUserKt;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one local store: plain values in SharedPreferences, objects as Gson JSON.
 */
public class LocalStorage {

    public static final String KEY_TEMPLATE_DATA_JSON = "template_data_json";
    private static final String KEY_RULES = "configured_rules";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_APPEND_SIGNATURE = "append_signature";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_STATUS = "status";
    private static final String KEY_PAID_STATUS = "paid_status";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    /**
     * Every instance opens the same named file, so a LocalStorage built from any Context sees what
     * another instance saved.
     */
    public LocalStorage(Context context) {
        preferences = context.getSharedPreferences("whatsresponder", Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn() {
        return CurrentUserKt.isLoggedIn();
    }

    public List<RuleModel> getConfiguredRules() {
        // Before any rules are saved, the "[]" default parses to an empty list rather than null.
        return gson.fromJson(restore(KEY_RULES, "[]"), new TypeToken<ArrayList<RuleModel>>() {}.getType());
    }

    /** Null entries (ad rows, rules that failed to map) are left out. */
    public void setConfiguredRules(List<RuleModel> rules) {
        List<RuleModel> stored = new ArrayList<>();
        for (RuleModel rule : rules) {
            if (rule != null) stored.add(rule);
        }
        save(KEY_RULES, gson.toJson(stored));
    }

    /**
     * Replaces every stored rule whose id equals the given one; when none matches, the list is
     * written back unchanged, so this never adds a rule.
     */
    public void updateConfiguredRuleToList(RuleModel rule) {
        List<RuleModel> rules = getConfiguredRules();
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).id == rule.id) rules.set(i, rule);
        }
        setConfiguredRules(rules);
    }

    /**
     * Builds a new list that leaves out every rule with a matching id, so duplicates of that id go
     * too; an unknown id leaves the stored list as it was.
     */
    public void deleteConfiguredRuleToList(RuleModel rule) {
        List<RuleModel> rules = new ArrayList<>();
        for (RuleModel stored : getConfiguredRules()) {
            if (stored.id != rule.id) rules.add(stored);
        }
        setConfiguredRules(rules);
    }

    public SettingsModel getCurrentSettings() {
        // With nothing saved, the "{}" default gives a SettingsModel parsed from an empty JSON
        // object rather than null.
        return gson.fromJson(restore(KEY_SETTINGS, "{}"), SettingsModel.class);
    }

    public void setCurrentSettings(SettingsModel settings) {
        save(KEY_SETTINGS, gson.toJson(settings));
    }

    public boolean getAppendSignature() {
        return preferences.getBoolean(KEY_APPEND_SIGNATURE, false);
    }

    public void setAppendSignature(boolean append) {
        preferences.edit().putBoolean(KEY_APPEND_SIGNATURE, append).apply();
    }

    public String getSignature() {
        return restore(KEY_SIGNATURE, "");
    }

    public void setSignature(String signature) {
        save(KEY_SIGNATURE, signature);
    }

    /** The app's on / off switch. */
    public boolean getStatus() {
        return preferences.getBoolean(KEY_STATUS, false);
    }

    public void setStatus(boolean on) {
        preferences.edit().putBoolean(KEY_STATUS, on).apply();
    }

    /** Counts a reply into the totals that FirebaseServer.saveStats uploads. */
    public void updateNumberOfReplies(boolean group) {
        // The read and the increment must not interleave across threads or instances. apply()
        // updates the in-memory values at once, so the next read sees the new count. Example:
        // total_replies at 4 with group true gives 5, and the group counter also grows by one.
        synchronized (LocalStorage.class) {
            save("total_replies", restoreInt("total_replies", 0) + 1);
            if (group) save("total_group_reply", restoreInt("total_group_reply", 0) + 1);
        }
    }

    /** 1 = paid; nothing in the app stores it, so users are unpaid. */
    public int getPaidStatus() {
        return restoreInt(KEY_PAID_STATUS, 0);
    }

    public boolean isPaidUser() {
        // Only the exact value 1 counts as paid; the default 0 or any other value means unpaid.
        return getPaidStatus() == 1;
    }

    public String restore(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int restore(String key, int defaultValue) {
        return restoreInt(key, defaultValue);
    }

    /**
     * Reading a key that was saved with save(String, String) throws ClassCastException, because
     * SharedPreferences keeps each key's type.
     */
    public int restoreInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
