package com.draranor.audio_video_manager._enum;

/**
 * The user's entitlement in this process: FREE until a verified purchase or a reward makes it
 * SUBSCRIBED. It is restored from the stored status at start.
 */
public class User {
    public static Type type = Type.FREE;

    public enum Type {
        FREE, SUBSCRIBED
    }
}
