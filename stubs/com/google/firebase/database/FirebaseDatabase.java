/*
 * Stand-in for the Firebase Realtime Database client, which no registry serves: every write lands
 * in one local JSON file (files/firebase/database.json of the app), at the path the caller builds.
 */
package com.google.firebase.database;

import android.app.Application;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final File store;

    private FirebaseDatabase(File store) {
        this.store = store;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase(new File(currentApplication().getFilesDir(), "firebase/database.json"));
        }
        return instance;
    }

    static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application", e);
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /**
     * The whole store as JSON.
     */
    public synchronized JSONObject read() {
        // Firebase's FirebaseDatabase has no such method; here it parses the whole file on each
        // call, and an unreadable file throws IllegalStateException.
        try {
            return store.exists() ? new JSONObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void write(String[] path, Object value) throws Exception {
        JSONObject root = read();
        JSONObject node = root;
        for (int i = 0; i < path.length - 1; i++) {
            JSONObject child = node.optJSONObject(path[i]);
            if (child == null) {
                child = new JSONObject();
                node.put(path[i], child);
            }
            node = child;
        }
        node.put(path[path.length - 1], value);
        store.getParentFile().mkdirs();
        Files.write(store.toPath(), root.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
