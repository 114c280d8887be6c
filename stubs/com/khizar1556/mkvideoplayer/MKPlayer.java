/*
 * Stand-in for the MKVideoPlayer library's player, which no registry here serves. It renders and
 * decodes nothing: it keeps a player's state (source, playing, position in ms, which runs with
 * SystemClock.uptimeMillis() while playing) and logs each call under the tag "MKPlayer".
 */
package com.khizar1556.mkvideoplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.Log;

public class MKPlayer {
    private static final String TAG = "MKPlayer";
    private String source;
    private boolean playing;
    private long position;
    private long since;
    private playerCallbacks callbacks;

    public interface playerCallbacks {
        void onNextClick();

        void onPreviousClick();
    }

    public MKPlayer(Activity activity) {
        Log.i(TAG, "created for " + activity.getLocalClassName());
    }

    public void play(String url) {
        source = url;
        moveTo(0);
        playing = true;
        Log.i(TAG, "play " + source);
    }

    public void seekTo(int ms, boolean showLoading) {
        moveTo(ms);
        Log.i(TAG, "seekTo " + ms);
    }

    /** No duration is known here, so the step is logged and the position stays. */
    public void forward(float percent) {
        Log.i(TAG, "forward " + percent);
    }

    public void pause() {
        moveTo(getCurrentPosition());
        playing = false;
        Log.i(TAG, "pause at " + position);
    }

    public void stop() {
        playing = false;
        Log.i(TAG, "stop " + source);
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getCurrentPosition() {
        return (int) (playing ? position + SystemClock.uptimeMillis() - since : position);
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged " + newConfig.orientation);
    }

    public void setPlayerCallbacks(playerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private void moveTo(long ms) {
        position = ms;
        since = SystemClock.uptimeMillis();
    }
}
