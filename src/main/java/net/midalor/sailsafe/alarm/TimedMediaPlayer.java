/*
 * Wraps MediaPlayer so a sound can stop itself after a set time. createFromRawResource builds and
 * synchronously prepares a player from a raw resource, returning null instead of throwing on
 * failure. playForMillis starts playback and schedules a stop-and-release on the handler, and
 * release cancels any timeout still pending.
 */
package net.midalor.sailsafe.alarm;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

/**
 * Enhanced MediaPlayer with timeout support
 */
public class TimedMediaPlayer extends MediaPlayer {
    /**
     * Created with the no-argument constructor, so timeouts run on the Looper of the thread that
     * built the player.
     */
    private Handler handler = new Handler();


    public static TimedMediaPlayer createFromRawResource(Context context, int id) {
        TimedMediaPlayer mp = null;
        try {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(id);
                if(afd==null) return null;

                mp = new TimedMediaPlayer();
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeded.
                    afd.close();
                }
                mp.prepare();
                return mp;
        } catch (IOException ex) {
            // A player that was created but failed to configure or prepare is released before
            // returning null, so callers only need a null check.
            if (mp != null) mp.release();
            return null;
        } catch (IllegalArgumentException ex) {
            if (mp != null) mp.release();
            return null;
        } catch (SecurityException ex) {
            if (mp != null) mp.release();
            return null;
        }
    }

    /**
     * Play the sound resource during the timeInMillis, or until
     * release is called when timeInMillis is zero or less
     * @param timeInMillis
     */
    public void playForMillis( int timeInMillis ) {
        super.start();
        if ( timeInMillis > 0 )
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                try {
                    // If playback has already ended, the player is left for the caller to release.
                    if (TimedMediaPlayer.this.isPlaying()) {
                        stop();
                        release();
                    }
                } catch (Exception e) {
                    // don't throw an exception if the timeout comes
                    // too late to stop the media
                }
            }
        }, timeInMillis);
    }

    @Override
    public void release() {
        super.release();
        // Clearing every pending callback keeps a queued timeout from touching a player that is
        // already released.
        handler.removeCallbacksAndMessages(null);
    }
}
