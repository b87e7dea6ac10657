// Stand-in for Firebase Realtime Database (not served): only the members this app calls; an immutable copy of one node.
package com.google.firebase.database;

import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;

public class DataSnapshot {
    private final String key;
    private final JsonElement value; // null when the node holds nothing

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** Children ordered as Firebase orders keys: 32-bit integer keys numerically first, then the rest as strings. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (value != null && value.isJsonObject()) {
            List<String> keys = new ArrayList<>(value.getAsJsonObject().keySet());
            keys.sort((a, b) -> {
                Integer x = asInt(a), y = asInt(b);
                if (x != null && y != null) return x.compareTo(y);
                return x != null ? -1 : y != null ? 1 : a.compareTo(b);
            });
            for (String k : keys) list.add(new DataSnapshot(k, value.getAsJsonObject().get(k)));
        }
        return list;
    }

    /** The node read back into the asked class; null when it is empty or does not fit that class. */
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        try {
            return new Gson().fromJson(value, type);
        } catch (RuntimeException e) {
            Log.w("DataSnapshot", "Cannot read " + key + " as " + type.getName(), e);
            return null;
        }
    }

    private static Integer asInt(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
