package com.nordetor.mjxgnyytbx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.nordetor.mjxgnyytbx.application.MainApp;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.BackendServer;

/** Runs the app in Robolectric as Android would: the backend stand-in, started activities, results. */
public class AppHost {
    public static BackendServer startBackend() throws Exception {
        // Robolectric's native runtime sets up its JNI constants at their first use, and two threads doing that at once
        // (two images decoded on the app's pool) abort the JVM: the first use is made here, on the test's thread
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MainApp.serverHost = "http://127.0.0.1:" + port;
        for (String name : new String[] {"click", "wrong", "right", "sucess", "fail"}) {
            String path = RuntimeEnvironment.getApplication().getFilesDir() + "/" + name + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        // as Android's player: a file that is there and not empty, an open file or a web address, plays for a second
        java.lang.reflect.Field path = DataSource.class.getDeclaredField("dataSource");
        path.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                String name = (String) path.get(source);
                return !name.startsWith("/") || new java.io.File(name).length() > 0 ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // silence until a test speaks, delivered in real time too, so a recording does not outgrow the heap
        hear(0);
        return new BackendServer(port, "stubs/data/backend.json");
    }

    /** The microphone hears a voice (a 200 Hz tone), as fast as a real one delivers it. */
    public static void speak() {
        hear(8000);
    }

    /** The microphone hears a 200 Hz tone that loud (0: silence), as fast as a real one delivers it. */
    static void hear(int loudness) {
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            long samples;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 32); // 16 kHz, 16 bits
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = offset; i + 1 < offset + size; i += 2, samples++) {
                    short sample = (short) (loudness * Math.sin(2 * Math.PI * 200 * samples / 16000.0));
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
    }

    /** The sound at that source cannot be read; the player, as on a device, refuses calls its state does not allow (start, seek). */
    static void unreadable(String source, android.media.MediaPlayer player) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(source), new java.io.IOException("unreadable"));
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
    }

    /** Runs the main looper, clock included, until the condition holds (10 s at most). */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("the app did not get there");
    }

    /** The activity last created by follow, to pause and resume as Android would. */
    public static org.robolectric.android.controller.ActivityController<? extends Activity> followed;

    /** Creates the activity that the given one started, with its intent, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        followed = started;
        return started.get();
    }

    /** The device's player has playback parameters (speed) to read and set; Robolectric's answers null. */
    @org.robolectric.annotation.Implements(android.media.MediaPlayer.class)
    public static class PlayerWithSpeed extends ShadowMediaPlayer {
        android.media.PlaybackParams params = new android.media.PlaybackParams().setSpeed(1f);

        @org.robolectric.annotation.Implementation
        protected android.media.PlaybackParams getPlaybackParams() {
            return params;
        }

        @org.robolectric.annotation.Implementation
        protected void setPlaybackParams(android.media.PlaybackParams params) {
            this.params = params;
        }
    }
}
