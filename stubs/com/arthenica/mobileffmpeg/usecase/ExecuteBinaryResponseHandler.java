/*
 * Stand-in for the mobile ffmpeg engine's callback type (the engine's native build cannot run
 * here). Every callback is a no-op; callers override the ones they need.
 */
package com.arthenica.mobileffmpeg.usecase;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    /**
     * The first space-separated word is the output time reached so far, in milliseconds.
     */
    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
