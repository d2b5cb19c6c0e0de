/*
 * Stand-in for the Firebase Storage client, which no registry serves: uploads are copied to a
 * local folder (files/firebase/storage of the app) and the download link is the copy's file URL.
 */
package com.google.firebase.storage;

import android.app.Application;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final Application application;
    final File root;

    private FirebaseStorage(Application application) {
        this.application = application;
        this.root = new File(application.getFilesDir(), "firebase/storage");
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            try {
                instance = new FirebaseStorage((Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null));
            } catch (Exception e) {
                throw new IllegalStateException("No application", e);
            }
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
