/*
 * Callback pair signalling that a process was removed or was canceled.
 */
package com.draranor.audio_video_manager.batch_processing.usecase;

public interface ProcessRemoveListener {
  void onProcessRemoved();
  void onProcessCanceled();
}
