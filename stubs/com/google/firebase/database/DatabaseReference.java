// Stand-in for Firebase Realtime Database (not served): only the members this app calls; reads and writes one in-memory tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private static final Gson GSON = new Gson();
    private static JsonElement root; // the whole database; null when empty
    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(join(path, pathString));
    }

    /** Stores the value's fields as a JSON tree; null or an empty object removes the node. */
    public Task<Void> setValue(Object value) {
        return write(null, value);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return write(update, null);
    }

    public Task<Void> removeValue() {
        return write(null, null);
    }

    /** Calls the listener once, on the main looper, with the data as it is then. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JsonElement node;
            synchronized (DatabaseReference.class) {
                node = root;
                for (String k : path) node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(k) : null;
                if (node != null) node = node.deepCopy();
            }
            listener.onDataChange(new DataSnapshot(getKey(), node));
        });
    }

    private Task<Void> write(Map<String, Object> update, Object value) {
        try {
            synchronized (DatabaseReference.class) {
                if (update == null) root = put(root, path, 0, toTree(value));
                else for (Map.Entry<String, Object> e : update.entrySet()) root = put(root, join(path, e.getKey()), 0, toTree(e.getValue()));
            }
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private static JsonElement toTree(Object value) {
        JsonElement v = GSON.toJsonTree(value);
        return v.isJsonNull() || v.isJsonObject() && v.getAsJsonObject().size() == 0 ? null : v;
    }

    /** Returns node with value placed at p[i..]; a null value removes, and emptied parents vanish. */
    private static JsonElement put(JsonElement node, List<String> p, int i, JsonElement value) {
        if (i == p.size()) return value;
        if (node == null || !node.isJsonObject()) {
            if (value == null) return node;
            node = new JsonObject();
        }
        JsonObject obj = node.getAsJsonObject();
        JsonElement child = put(obj.get(p.get(i)), p, i + 1, value);
        if (child == null) obj.remove(p.get(i));
        else obj.add(p.get(i), child);
        return obj.size() == 0 ? null : obj;
    }

    private static List<String> join(List<String> base, String pathString) {
        List<String> p = new ArrayList<>(base);
        for (String s : pathString.split("/")) if (!s.isEmpty()) p.add(s);
        return p;
    }
}
