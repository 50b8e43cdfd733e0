package com.lorrezo.theftalarm.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * A wrapper class to MediaPlayer that will be implemented as singleton.
 * 
 */
public class MusicPlayer {
     private static MediaPlayer mPlayer = null;
    private static MusicPlayer mInstance = null;
    public static boolean isContinue = true;


    /**
     * MusicPlayer private c'tor.
     */
    private MusicPlayer() {

    }


    /**
     * Singleton accessor.
     * 
     * @return MusicPlayer instance.
     */
    public static MusicPlayer getInstance() {

        if (mInstance == null) {
            mInstance = new MusicPlayer();
        }

        return mInstance;
    }


    /**
     * Each call stops and releases any earlier player before creating a new one.
     */
    public void playMusic(Context context, String path) {
        try {
            stopMusic();
            Log.i("alarm ringer ", "alarm ringer path: " + path);
            Uri alarmUri = Uri.parse(path);
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(context, alarmUri);
            // Plays on the music stream, the stream whose volume Util and SettingsContentObserver
            // force to maximum.
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Loop the sound by restarting it whenever it finishes
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.start();
                }
            });
            // prepare() is synchronous, so start() follows immediately; any failure is logged and
            // the alarm stays silent.
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Will stop current streaming media.
     */
    public void stopMusic() {
        // Calling this with no active player does nothing.
        if(mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();
                mPlayer.setOnCompletionListener(null);
                mPlayer = null;
                // Clearing the instance means the next getInstance() builds a fresh wrapper.
                mInstance = null;
                isContinue = false;
            } catch (Exception e) {
            }
        }
    }



}
