/*
 * Implements `PlayerControl` over a single `MediaPlayer` that is created lazily. `setDataSource`
 * builds the player if it is missing, loads the source, and prepares it synchronously. The other
 * calls do nothing when no player exists, so a source must be set before `start` has any effect.
 * State changes go to the optional listener as codes: 0 for start, 1 for pause, 2 for reset, and 3
 * followed by `onStopped` when playback completes. `release` drops the player, so the next
 * `setDataSource` builds a fresh one.
 */
package com.brinetec.aspect;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

public class PlayerHolder implements PlayerControl {

    MediaPlayer player;
    private Uri currentUri = null;
    private final Context context;
    private PlaybackListener listener;

    PlayerHolder(Context context) {
        this.context = context;
    }

    /**
     * The completion callback reads `listener` only when playback completes, so a listener set
     * after the player exists is still notified.
     */
    private void ensurePlayer() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onStateChanged(3);
                        listener.onStopped();
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void seekTo(int position) {
        if (player != null) {
            try {
                player.seekTo(position);
            } catch (IllegalStateException ignored) {

            }
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }


    @Override
    public void setTitle(String title) {
    }

    @Override
    public boolean setDataSource(String path, Uri uri) {

        // A non-null uri wins, and the path is parsed only when the uri is null.
        currentUri = uri;
        if (currentUri == null) currentUri = Uri.parse(path);

        ensurePlayer();

        try {
            player.setDataSource(context, currentUri);
        } catch (Exception ex) {
            Log.e("PlayerHolder", "SetDataSource Error: " + ex.toString());
            return false;
        }

        try {
            player.prepare();
        } catch (Exception ex) {
            Log.e("PlayerHolder", "Prepare Error: " + ex.toString());
            return false;
        }
        return true;
    }

    @Override
    public void pause() {
        // The listener is notified only if the player was playing. The pause is reported even when
        // `pause` threw.
        if (player != null && player.isPlaying()) {
            try {
                player.pause();
            } catch (IllegalStateException ignored) {
            }
            if (listener != null) {
                listener.onStateChanged(1);
            }
        }
    }

    @Override
    public void start() {
        if (player != null && !player.isPlaying()) {
            try {
                player.start();
            } catch (IllegalStateException e) {
                return;
            }
            if (listener != null) {
                listener.onStateChanged(0);
            }
        }
    }

    @Override
    public int getPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public void reset() {
        if (player != null) {
            // Unlike `release`, this keeps the player object, so `setDataSource` can reuse it.
            player.reset();
            if (listener != null) {
                listener.onStateChanged(2);
            }
        }
    }
}
