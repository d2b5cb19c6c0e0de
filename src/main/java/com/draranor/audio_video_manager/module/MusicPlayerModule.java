/*
 * Base of the screens that work on one picked media file (mediaPath, from the intent's "path"):
 * a small player in the cutterUi block with play/pause, a seek bar and the times, reporting its
 * position in ms to onPlayerProgressChanged.
 */
package com.draranor.audio_video_manager.module;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager.bugHandling.IssueTracker;

public abstract class MusicPlayerModule extends AlertDialogModule {
    /**
     * Milliseconds between position updates while playing.
     */
    private static final int PROGRESS_INTERVAL = 200;
    /**
     * Static, so every instance sees the value from the latest onCreate.
     */
    public static String mediaPath;
    protected Player player;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, errorView;
    /**
     * Reposts itself every 200 ms only while playing, so it stops on its own after a pause or the
     * end of the file; the play button starts it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                int position = player.getCurrentPosition();
                if (seekBar != null) seekBar.setProgress(position);
                if (currentTimeView != null) currentTimeView.setText(Utils.getTimeFormatStringFromMilliseconds(position));
                onPlayerProgressChanged(position);
                getHandler().postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "path" extra the tracker is not told about an input file.
        mediaPath = getIntent().getStringExtra("path");
        if (mediaPath != null) {
            IssueTracker.getInstance().setInputFilePath(mediaPath);
            String uri = getIntent().getStringExtra("file_uri");
            if (uri != null) IssueTracker.getInstance().setInputFileUri(uri);
        }
    }

    /**
     * The toolbar with the title and a back arrow.
     */
    public void setUpToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * The picked file's duration in ms, as the picker passed it.
     */
    public long getFileDuration() {
        // 0 when the picker passed no duration.
        return getIntent().getLongExtra("duration", 0);
    }

    public void setupPlayerViews() {
        // The views are looked up inside the cutterUi block and must exist before resetPlayer,
        // whose prepared listener uses the seek bar.
        View playerView = findViewById(R.id.cutterUi);
        playButton = playerView.findViewById(R.id.player_play_btn);
        seekBar = playerView.findViewById(R.id.player_seekbar);
        currentTimeView = playerView.findViewById(R.id.player_current_time);
        totalTimeView = playerView.findViewById(R.id.player_total_time);
        errorView = playerView.findViewById(R.id.player_error_msg);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; the updater's setProgress arrives with fromUser false, so
                // it does not seek back.
                if (fromUser && player != null) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Toggles play and pause; subclasses can replace this through setPlayButtonListener.
        setPlayButtonListener(v -> {
            if (player == null) return;
            if (player.isPlaying()) {
                pausePlayer();
            } else {
                player.start();
                playButton.setImageResource(R.drawable.ic_pause);
                getHandler().post(progressUpdater);
            }
        });
        resetPlayer(mediaPath);
    }

    /**
     * Loads the file into a new player; a file that cannot be played goes to onFailToPlayFile.
     */
    public void resetPlayer(String path) {
        // Any previous player is released before a new one is built.
        releasePlayer();
        try {
            player = new Player();
            player.setDataSource(path);
            player.setOnPreparedListener(mp -> {
                // The seek bar's max is the duration in ms, so its progress can be the play
                // position directly.
                seekBar.setMax(mp.getDuration());
                setTotalDurationText(mp.getDuration());
            });
            player.setOnCompletionListener(mp -> onPlayFinished());
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> {
                onFailToPlayFile();
                return true;
            });
            // Prepares off the UI thread; the prepared listener fills in the max and the total
            // time later.
            player.prepareAsync();
        } catch (Exception e) {
            // A failure while setting up also drops the half-built player.
            releasePlayer();
            onFailToPlayFile();
        }
    }

    public void pausePlayer() {
        if (player != null && player.isPlaying()) player.pause();
        // The icon resets even when nothing was playing.
        if (playButton != null) playButton.setImageResource(R.drawable.ic_play);
    }

    public void onPlayFinished() {
        if (playButton != null) playButton.setImageResource(R.drawable.ic_play);
    }

    /**
     * Hook that receives the position in ms on each tick; it does nothing by default.
     */
    public void onPlayerProgressChanged(int position) {
    }

    public void onFailToPlayFile() {
        if (playButton != null) playButton.setImageResource(R.drawable.ic_play);
    }

    public void setPlayButtonListener(View.OnClickListener listener) {
        if (playButton != null) playButton.setOnClickListener(listener);
    }

    public void setTotalDurationText(int millis) {
        if (totalTimeView != null) totalTimeView.setText(Utils.getTimeFormatStringFromMilliseconds(millis));
    }

    public void showErrorMessage(String message) {
        if (errorView != null) {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses when the screen leaves the foreground.
        pausePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player when the screen is destroyed.
        releasePlayer();
    }

    /**
     * A media player that also seeks to a long position in ms.
     */
    public static class Player extends MediaPlayer {
        public void seekTo(long millis) {
            // Narrows to the int milliseconds that MediaPlayer.seekTo takes.
            seekTo((int) millis);
        }
    }
}
