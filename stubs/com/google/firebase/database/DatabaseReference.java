/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a path in the local
 * JSON store. Objects are stored by their getters, as the real client does.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {
    private static final AtomicLong lastKey = new AtomicLong();
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(database, path + "/" + child);
    }

    /**
     * A new child with a unique, time-ordered key.
     */
    public DatabaseReference push() {
        // Keys here are a dash plus the base-36 millisecond count; Firebase's push IDs are 20
        // characters with random bits.
        long key = lastKey.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        return child("-" + Long.toString(key, 36));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        try {
            database.write(path.split("/"), toJson(value));
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static Object toJson(Object value) throws Exception {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            // A null value is stored here as JSON null, whereas Firebase's setValue(null) deletes
            // the location.
            return value == null ? JSONObject.NULL : value;
        }
        JSONObject json = new JSONObject();
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
                    || method.getDeclaringClass() == Object.class) continue;
            String key = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
            if (key == null || key.isEmpty()) continue;
            key = Character.toLowerCase(key.charAt(0)) + key.substring(1);
            json.put(key, toJson(method.invoke(value)));
        }
        return json;
    }
}
