/*
 * Plays audio files with at most one player per key, and records microphone audio to AMR-NB with a
 * warning before the time limit. The playing code keeps two maps in step, key to MediaPlayer and
 * key to file path: entries are added when a player starts and removed on completion or release,
 * always under the instance monitor. Recording goes through startRecording and stopRecording,
 * which rebuild the recorder when needed and arm or cancel the RecordHandler callbacks that warn
 * the listener before the limit and tell it when the limit is reached.
 */
package com.solbemex.fleetpro.common.util.audio;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class AudioUtil {

    public static final String KEY_OTHERS_PLAYER = "KEY_OTHERS_PLAYER";
    public static final String KEY_NOTIFICATION_PLAYER = "KEY_NOTIFICATION_PLAYER";
    public static final String KEY_VOICE_MSG_PLAYER = "KEY_VOICE_MSG_PLAYER";
    private static String LOG_TAG = "com.solbemex.fleetpro.common.login.teamchat.p2talk.util.AudioUtil";
    private static AudioUtil instance = new AudioUtil();
    private MediaRecorder recorder;
    private Vector<String> audioKeys = new Vector<String>();
    private HashMap<String, MediaPlayer> players = new HashMap<String, MediaPlayer>();
    private HashMap<String, String> resFiles = new HashMap<String, String>();
    static MediaPlayer player;
    RecordHandler recordHandler = new RecordHandler();

    private AudioUtil() {
        initRecorder();
        initPlayer();
    }

    public static AudioUtil getInstance() {
        return instance;
    }

    private void initRecorder() {
        if (recorder == null) {
            recorder = new MediaRecorder();
        }
    }

    private void initPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }
    }

    /**
     * Runs playing on a new thread for each call. Because playing is synchronized, calls on the
     * one instance take turns, and onStart is called from that worker thread.
     */
    public void startPlaying(final String filePath, final String key, final Listener listener) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                playing(filePath, key, listener);
            }
        });
        t.start();
    }

    /**
     * A second call with the same key and the same path, while the key's entry still exists, acts
     * as a stop toggle: the old player is dropped, nothing new plays and no listener is called.
     * With a different path, the old entry is dropped and the new file plays.
     */
    private synchronized void playing(final String filePath, final String key, final Listener listener) {
        MediaPlayer player = players.get(key);
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
                player.release();
            }
            players.remove(key);
            String lastRes = resFiles.get(key);
            if (lastRes != null && lastRes.contentEquals(filePath)) {
                resFiles.remove(key);
                return;
            } else // play the selected audio
            {
                resFiles.remove(key);
            }
        }
        player = MediaPlayer.create(MobileNowApp.getInstance(), Uri.fromFile(new File(filePath)));
        if (player != null) {
            players.put(key, player);
            resFiles.put(key, filePath);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                    // The map updates take the same monitor as playing, because this callback may
                    // run on a different thread.
                    synchronized (AudioUtil.this) {
                        resFiles.remove(key);
                        players.remove(key);
                    }
                    if (listener != null) {
                        listener.onStop();
                    }
                }
            });
            player.start();
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    public void releaseAllPlayer() {
        releasePlayer(KEY_VOICE_MSG_PLAYER);
        releasePlayer(KEY_NOTIFICATION_PLAYER);
        releasePlayer(KEY_OTHERS_PLAYER);
    }

    /**
     * Clears both map entries so a later play on this tag starts fresh; for an unused tag the null
     * player is skipped.
     */
    public synchronized void releasePlayer(String tag) {
        releasePlayer(players.get(tag));
        resFiles.remove(tag);
        players.remove(tag);
    }

    private void releasePlayer(MediaPlayer player) {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
    }

    /**
     *
     * @param path
     *            -- The save path
     * @param maxDuration
     *            -- The time out time. It's millisecond.
     * @param listener
     *            -- The time out callback.
     */
    public boolean startRecording(String path, int maxDuration, AudioRecordTimeoutListener listener) {
        // stopRecording and releaseRecording null the recorder, so a fresh one is built here
        // before it is configured.
        initRecorder();
        try {
            // MediaRecorder needs this order: source, then output format, then file and encoder,
            // then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setOutputFile(path);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setMaxDuration(maxDuration);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // A failure is logged and reported to the caller; no timeout callbacks are posted.
            Log.e(LOG_TAG, "prepare() failed");
            return false;
        }

        // The timers are armed only once recording has started; setMaxDuration also makes the
        // recorder stop on its own at the limit.
        recordHandler.start(maxDuration, listener);
        return true;
    }

    public void stopRecording() {
        if (recorder != null) {
            try {
                // stop can throw, for example right after start; release in finally frees the
                // recorder either way, and the timers are cancelled afterwards.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                recorder.release();
            }
        }
        recordHandler.stop();
        recorder = null;
    }

    public void releaseRecording() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder = null;
        }

    }

    public interface AudioRecordTimeoutListener {
        public void recordTimeOut(int remainSeconds);

        public void recordStopByTimeout();
    }

    /**
     * The Handler binds to the looper of the thread that creates AudioUtil, and both callbacks run
     * there; the listener must not be null.
     */
    class RecordHandler {
        Handler handler = new Handler();
        Runnable alert;
        Runnable stop;

        void start(final int maxDuration, final AudioRecordTimeoutListener listener) {
            // Cancels the callbacks of any earlier recording so only the newest limit is armed.
            stop();

            final long startTime = System.currentTimeMillis();

            alert = new Runnable() {

                @Override
                public void run() {
                    // With maxDuration 60000, the alert fires near 50000 ms, remain is about
                    // 10000, and recordTimeOut gets 10.
                    long remain = maxDuration - (System.currentTimeMillis() - startTime);
                    listener.recordTimeOut((int) (remain / 1000));
                }
            };
            stop = new Runnable() {

                @Override
                public void run() {
                    listener.recordStopByTimeout();
                    Log.d("RecordHandler:", "postDelayed(stop,");
                }
            };

            // Warn 10 seconds before the time out, then stop at the time out
            handler.postDelayed(alert, maxDuration - 10000);
            // If maxDuration is below 10000, the alert delay is negative and the alert is due at
            // once.
            handler.postDelayed(stop, maxDuration);
        }

        void stop() {
            handler.removeCallbacks(alert);
            handler.removeCallbacks(stop);
        }
    }

    public interface Listener {
        public void onStart();

        public void onStop();
    }

}
