/*
 * Stand-in for the Firebase Storage client (see FirebaseStorage): a path in the local folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String child) {
        return new StorageReference(storage, (path + "/" + child).replaceAll("/+", "/").replaceAll("^/", ""));
    }

    public StorageReference getParent() {
        int slash = path.lastIndexOf('/');
        // A top-level path gives null here, where Firebase gives the root reference.
        return slash < 0 ? null : new StorageReference(storage, path.substring(0, slash));
    }

    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(storage.root, path);
    }

    /**
     * Copies the file behind the uri (a file or a content uri) into the local folder.
     */
    public UploadTask putFile(Uri uri) {
        // The copy is made before returning, so the task has already ended; Firebase uploads in
        // the background.
        try (InputStream in = "file".equals(uri.getScheme()) ? Files.newInputStream(new File(uri.getPath()).toPath())
                : storage.application.getContentResolver().openInputStream(uri)) {
            file().getParentFile().mkdirs();
            long bytes = Files.copy(in, file().toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(bytes)));
        } catch (Exception e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        return file().exists() ? Tasks.forResult(Uri.fromFile(file()))
                : Tasks.forException(new IllegalStateException("Object does not exist at location."));
    }
}
