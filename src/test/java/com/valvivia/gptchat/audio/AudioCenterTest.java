/*
 * Drives AudioCenter against the test server from TestSupport, using the real GPT backends. Each
 * test gets its own temporary release folder and server, and playback of every file lasts 500 ms
 * of fake time. The tests check three cases: a long answer produces one PLAY_START and one
 * PLAY_STOP across two files; a failed second synthesis does not play an older second_answer.mp4;
 * and a file that cannot be prepared reports only PLAY_STOP.
 */
package com.valvivia.gptchat.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvivia.gptchat.App;
import com.valvivia.gptchat.TestSupport;
import com.valvivia.gptchat.impl.AIManager;
import com.valvivia.gptchat.impl.GPTAskTextQuestion;
import com.valvivia.gptchat.impl.GPTText2Voice;
import com.valvivia.gptchat.impl.GPTVoice2Text;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCenterTest {
    /** Over 600 characters with a newline past the first quarter. */
    private static final String LONG_ANSWER = "The answer goes on. ".repeat(20) + "\n" + "The answer goes on. ".repeat(20);
    /**
     * One start and one stop for the whole answer, even when it is spoken in two parts.
     */
    private static final List<Integer> START_STOP = Arrays.asList(AudioCenter.MediaPlayStatusCallback.PLAY_START,
            AudioCenter.MediaPlayStatusCallback.PLAY_STOP);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Points both base URLs at the new server and grants the microphone.
        server = TestSupport.startStandIn(folder.getRoot());
        // AIManager is a process singleton, so backends are installed again for every test.
        AIManager.getInstance().initialize(new GPTVoice2Text(), new GPTText2Voice(), new GPTAskTextQuestion());
    }

    @After
    public void tearDown() {
        // Stops the server so the next test's server starts cleanly.
        server.stop();
    }

    /** A long answer: two files, played one after the other. */
    @Test
    public void longAnswerIsSpokenInTwoParts() throws Exception {
        // LONG_ANSWER is 801 characters: a 20-character phrase 20 times (400), a newline, and 400
        // more.
        new AudioCenter(context, null, null).speak(LONG_ANSWER, statuses::add);
        // Each round advances the main looper and VoiceThread and sleeps 50 ms of real time so the
        // HTTP callbacks can arrive.
        TestSupport.runUntil(() -> statuses.contains(AudioCenter.MediaPlayStatusCallback.PLAY_STOP), 50);
        assertEquals(START_STOP, statuses);
        assertTrue(new File(context.getFilesDir(), "answer.mp4").length() > 0);
        // The second part's file is awaited with runUntil rather than asserted at once.
        TestSupport.runUntil(() -> new File(context.getFilesDir(), "second_answer.mp4").length() > 0, 50);
    }

    /** The second part's synthesis fails: the second_answer.mp4 of an earlier answer isn't played, and playback still ends. */
    @Test
    public void failedSecondPartIsNotPlayed() throws Exception {
        File stale = new File(context.getFilesDir(), "second_answer.mp4");
        // Gives the stale file content, so playing it would show up in the recorded sources.
        Files.writeString(stale.toPath(), "an earlier answer");
        List<DataSource> played = new ArrayList<>();
        // Records every data source the player prepares.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        new AudioCenter(context, null, null).speak(LONG_ANSWER, status -> {
            statuses.add(status);
            // Runs on the first status, so requests made after playback starts go under /missing
            // and the second part's synthesis fails.
            App.setStringSetting(App.API_BASE_URL, server.url() + "/missing");
        });
        TestSupport.runUntil(() -> statuses.contains(AudioCenter.MediaPlayStatusCallback.PLAY_STOP), 50);
        assertEquals(START_STOP, statuses);
        // The stale file's path must never reach the player.
        assertFalse(played.contains(DataSource.toDataSource(stale.getPath())));
    }

    /** An answer file that can't be prepared: no PLAY_START, only PLAY_STOP. */
    @Test
    public void unplayableAnswerEndsPlayback() throws Exception {
        // Makes preparing the answer file throw IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                new File(context.getFilesDir(), AudioCenter.ANSWER_FILE_NAME).getPath()), new IOException("unreadable"));
        new AudioCenter(context, null, null).speakSingle("Hello.", statuses::add, true);
        TestSupport.runUntil(() -> !statuses.isEmpty(), 50);
        // Exactly one status, PLAY_STOP, and no PLAY_START.
        assertEquals(Arrays.asList(AudioCenter.MediaPlayStatusCallback.PLAY_STOP), statuses);
    }
}
