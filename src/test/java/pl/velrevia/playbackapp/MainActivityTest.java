/*
 * Drives `MainActivity` under Robolectric through its buttons, menu and lifecycle, with
 * `ShadowAudioRecord` fed counting samples so the saved WAV can be checked byte by byte. `setUp`
 * builds a fresh activity for each test and locates `audio_tmp.wav`, which grows while recording,
 * and `audio.wav`, which the tests read after a stop. Recording runs on a separate thread, so
 * tests poll the files or the main looper against deadlines. `joinRecorder` waits for that thread
 * after each test.
 */
package pl.velrevia.playbackapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Byte count past which the tests expect the activity to end recording by itself and show
     * `automatedStopMessage`.
     */
    private static final int SIZE_LIMIT = 15876000;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The tests expect this file to end up as the 44-byte header followed by the samples that were
     * written to `tmp`.
     */
    private File wav;
    private File tmp;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        wav = new File(activity.getFilesDir(), "audio.wav");
        tmp = new File(activity.getFilesDir(), "audio_tmp.wav");
    }

    /**
     * Joins the recorder thread, found by name, for up to 10 s so that it does not keep running
     * past the test. `stopWaitsForTheRecorderThreadBeforeSavingTheWave` also calls it before
     * comparing file sizes.
     */
    @After
    public void joinRecorder() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AudioRecorder Thread")) t.join(10000);
        }
    }

    /** The microphone gives 16-bit samples 0, 1, 2, ... in order, pausing after each read past {@code fastBytes}. */
    private static void feedCountingSamples(long fastBytes, long pauseMs) {
        // `next` is a short, so it wraps from 32767 to -32768. The reversal check in
        // `recordingIsSavedAsWaveWithSamplesReversed` casts its index to short to match.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            short next;
            long given;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Stores each sample low byte first. For example, sample 258 becomes the bytes 2
                // and then 1.
                for (int i = 0; i < size; i += 2, next++) {
                    data[offset + i] = (byte) next;
                    data[offset + i + 1] = (byte) (next >> 8);
                }
                given += size;
                // Reads are instant until more than `fastBytes` have been handed out. After that,
                // each read sleeps `pauseMs`, which slows the recorder thread down.
                if (given > fastBytes) sleep(pauseMs);
                return size;
            }
        });
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private ImageButton button(int id) {
        return (ImageButton) activity.findViewById(id);
    }

    /**
     * The resource id the record button's drawable came from. It is `record` when idle and
     * `record_in_progress` while recording.
     */
    private int recordImage() {
        return shadowOf(button(R.id.btnRecord).getDrawable()).getCreatedFromResId();
    }

    /** Taps record and waits until the recorder thread has written at least {@code bytes}. */
    private void recordAtLeast(long bytes) {
        // Pauses 2 ms on every read from the start, so the file grows gradually and the test can
        // stop soon after reaching `bytes`.
        feedCountingSamples(0, 2);
        button(R.id.btnRecord).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (tmp.length() < bytes && System.currentTimeMillis() < end) sleep(5);
        assertTrue(tmp.length() >= bytes);
    }

    @Test
    public void launchShowsButtonsInfoToastAndAdBanner() {
        assertEquals(activity.getString(R.string.infoString), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.record, recordImage());
        assertTrue(button(R.id.btnPlay).isShown() && button(R.id.btnEmail).isShown());
        LinearLayout ads = (LinearLayout) activity.findViewById(R.id.adlayout);
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void infoMenuItemShowsInfoToast() {
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertEquals(activity.getString(R.string.infoString), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingIsSavedAsWaveWithSamplesReversed() throws Exception {
        recordAtLeast(100000);
        assertEquals(R.drawable.record_in_progress, recordImage());
        button(R.id.btnRecord).performClick();
        assertEquals(R.drawable.record, recordImage());

        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Everything after the 44-byte header is sample data, and 16-bit mono samples need an even
        // byte count.
        int dataSize = file.limit() - 44;
        assertTrue(dataSize > 0 && dataSize % 2 == 0);
        byte[] tag = new byte[4];
        file.get(tag);
        assertEquals("RIFF", new String(tag, "US-ASCII"));
        assertEquals(36 + dataSize, file.getInt());
        file.get(tag);
        assertEquals("WAVE", new String(tag, "US-ASCII"));
        file.get(tag);
        assertEquals("fmt ", new String(tag, "US-ASCII"));
        assertEquals(16, file.getInt());
        assertEquals(1, file.getShort());       // PCM
        assertEquals(1, file.getShort());       // mono
        assertEquals(44100, file.getInt());
        assertEquals(88200, file.getInt());     // byte rate
        assertEquals(2, file.getShort());       // block align
        assertEquals(16, file.getShort());
        file.get(tag);
        assertEquals("data", new String(tag, "US-ASCII"));
        assertEquals(dataSize, file.getInt());
        // Samples were fed as 0, 1, 2, ..., so the reversed data starts at the highest index. With
        // `dataSize` 200000, the first sample read must be `(short) 99999`, which is 34463.
        for (int i = dataSize / 2 - 1; i >= 0; i--) {
            assertEquals((short) i, file.getShort());
        }
    }

    @Test
    public void stopWaitsForTheRecorderThreadBeforeSavingTheWave() throws Exception {
        // At 300 ms per read, the stop tap lands while the recorder thread is still inside a read.
        feedCountingSamples(0, 300);
        button(R.id.btnRecord).performClick();
        while (!tmp.exists()) sleep(1);
        button(R.id.btnRecord).performClick();
        joinRecorder();
        // `audio.wav` must hold exactly the header plus every byte the recorder wrote to `tmp`,
        // including its final read.
        assertEquals(44 + tmp.length(), wav.length());
    }

    @Test
    public void recordingStopsByItselfPastSizeLimit() {
        // Fast up to `SIZE_LIMIT`, then 20 ms per read, so the limit is reached quickly and the
        // recorder then slows down.
        feedCountingSamples(SIZE_LIMIT, 20);
        button(R.id.btnRecord).performClick();
        long end = System.currentTimeMillis() + 30000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) sleep(10);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.automatedStopMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.record, recordImage());
        assertTrue(wav.length() > 44 + SIZE_LIMIT);
    }

    @Test
    public void pauseStopsRecording() {
        recordAtLeast(1);
        // Pausing the activity must end the recording and still leave a WAV with data.
        controller.pause();
        assertEquals(R.drawable.record, recordImage());
        assertTrue(wav.length() > 44);
    }

    @Test
    public void playStopsRecordingAndPlaysTheWave() {
        recordAtLeast(1);
        Uri uri = Uri.fromFile(wav);
        // `ShadowMediaPlayer` only accepts data sources that were registered with `addMediaInfo`.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo());
        // A one-element array lets the lambda hand out the shadow of whichever player the activity
        // creates.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);

        button(R.id.btnPlay).performClick();
        assertEquals(R.drawable.record, recordImage());
        long end = System.currentTimeMillis() + 10000;
        // Polls until the player exists and has reached `STARTED`, with a 10 s deadline.
        while ((player[0] == null || player[0].getState() != ShadowMediaPlayer.State.STARTED)
                && System.currentTimeMillis() < end) sleep(10);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(DataSource.toDataSource(activity, uri), player[0].getDataSource());
    }

    @Test
    public void playWithoutRecordingShowsNoAudioToast() {
        button(R.id.btnPlay).performClick();
        assertEquals(activity.getString(R.string.noAudioFileYet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendStopsRecordingAndSharesTheWave() throws Exception {
        recordAtLeast(1);
        button(R.id.btnEmail).performClick();
        assertEquals(R.drawable.record, recordImage());
        assertTrue(wav.length() > 44);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("audio/wav", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI with the read-grant flag lets the receiving app open the file. Reading it
        // back through the resolver must give the same bytes as `audio.wav`.
        assertEquals("content", stream.getScheme());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(wav.toPath()), in.readAllBytes());
        }
    }
}
