/*
 * Plays sound resources by id through a pausable queue that the whole app shares through one
 * static instance. While paused, addToQueue stores each id in the buffer and skips ids already
 * there; otherwise, and for every buffered id on resume, play starts a new thread running an
 * AudioJob. Each AudioJob takes the class-wide lock and holds it until its sound completes, so
 * sounds play one at a time. Which waiting thread gets the lock next is not fixed by the code.
 */
package com.solbemex.fleetpro.common.util.audio;

import android.media.MediaPlayer;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Vector;

public class AudioPlayer {
    static final Object ONE_AUDIO_PLAYER_LOCKER = new Object();

    static AudioPlayer instance = new AudioPlayer();
    boolean isPause;
    Vector<Integer> buffer = new Vector<Integer>();

    AudioPlayer() {

    }

    public static AudioPlayer getInstance() {
        return instance;
    }

    public synchronized void pause() {
        isPause = true;
    }

    /**
     * Starts each buffered id in buffer order while the flag is still set, then clears the flag
     * and the buffer; with three buffered ids, three job threads start.
     */
    public synchronized void resume() {
        int i = 0;
        while (i < buffer.size()) {
            int id = buffer.get(i);
            play(id);
            i++;
        }
        isPause = false;
        buffer.clear();
    }

    public synchronized void addToQueue(int id) {
        if (isPause) {
            if (!isExist(id))
                buffer.add(new Integer(id));
        } else
            play(id);
    }

    void play(final int id) {
        Thread t = new Thread(new AudioJob(id));
        t.start();
    }

    /**
     * A linear scan that keeps a paused queue to one entry per id; queuing 5, 7, 5 leaves [5, 7].
     */
    boolean isExist(int id) {
        boolean ret = false;
        int i = 0;
        while (i < buffer.size()) {
            int n = buffer.get(i);
            if (n == id) {
                ret = true;
                break;
            }
            i++;
        }
        return ret;
    }

    public Vector<Integer> getBuffer() {
        return buffer;
    }

    class AudioJob implements Runnable {

        int id;

        public AudioJob(int id) {
            this.id = id;
        }

        @Override
        public void run() {
            // Only one sound plays at a time; wait until it completes
            synchronized (ONE_AUDIO_PLAYER_LOCKER) {
                // A per-job monitor and flag. The flag covers a completion that arrives before
                // this thread starts waiting, and the loop covers spurious wakeups.
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                try {
                    MediaPlayer player = MediaPlayer.create(MobileNowApp.getInstance(), id);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                            synchronized (lock) {
                                done[0] = true;
                                lock.notify();
                            }
                        }
                    });
                    Util.ensureMediaVolume();
                    player.start();
                    synchronized (lock) {
                        while (!done[0])
                            lock.wait();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }

    }
}
