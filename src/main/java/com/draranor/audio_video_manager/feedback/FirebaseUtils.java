/*
 * Writes feedback entries to the Realtime Database under a fixed path, grouped by device id with
 * one generated child key per entry.
 */
package com.draranor.audio_video_manager.feedback;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.draranor.audio_video_manager.utilities.Utilities;

public class FirebaseUtils {
    private DatabaseReference mFeedbackRef;
    private final String databasePath = "android/video_converter_v2a/feedback";
    private Context context;
    private String TAG = "Firebase_Utils";
    private String LAST_UKEY = "last_unique_key";
    private String COUNT = "saving counter";

    public FirebaseUtils(Context context) {
        // The reference is resolved once per instance and reused for every write.
        mFeedbackRef = FirebaseDatabase.getInstance().getReference(databasePath);
        this.context = context;
    }

    /**
     * push().getKey() creates a new time-ordered key on the client without writing anything, so
     * each entry from a device gets its own child.
     */
    private String getUniqueKey() {
        // Unique key generated for getting different key on different place
        return mFeedbackRef.push().getKey();
    }

    //region write feedback to database
    public void writeFeedbackToDatabase(String email, String message, final FirebaseUpdateListener listener) {
        Feedback feedback = new Feedback(email, message);
        String deviceId = Utilities.getDeviceId(context);
        mFeedbackRef.child(deviceId).child(getUniqueKey())
                .setValue(feedback).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Reported only once the write has completed.
                if (task.isSuccessful()) listener.updateSuccess();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                listener.updateFailed(e.getMessage());
            }
        });
    }
    //endregion

}
