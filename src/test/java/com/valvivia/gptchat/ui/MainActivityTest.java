/*
 * Runs MainActivity under Robolectric against a local StandInServer, which answers transcription,
 * speech and chat requests and serves release files. The voice tests put espeak-ng speech at
 * AudioCenter's output path, tap the circle button, let wall-clock time pass, then poll with
 * TestSupport.runUntil until the question, the answer or the button's enabled state changes. Other
 * tests cover a too-short recording, failed transcription or answer, the settings menu, a denied
 * microphone, and the upgrade download and install. setUp gives each test a fresh server and
 * activity, and tearDown stops that server.
 */
package com.valvivia.gptchat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import com.valvivia.gptchat.App;
import com.valvivia.gptchat.R;
import com.valvivia.gptchat.TestSupport;
import com.valvivia.gptchat.audio.AudioCenter;
import com.valvivia.gptchat.thread.VoiceThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Its root goes both to TestSupport.startStandIn and to TestSupport.publishRelease, so the
     * release that the upgrade test publishes lands in the directory the server was started with.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private MainActivity activity;
    private Button button;
    private TextView question;
    private TextView answer;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startStandIn(folder.getRoot());
        // setup() carries the activity through create, start and resume, so the views looked up
        // below are already inflated.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button = activity.findViewById(R.id.circle_button);
        question = activity.findViewById(R.id.textview_question);
        answer = activity.findViewById(R.id.textview_answer);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Tap, about 1.2 s of low tone, then the question's text, the answer shown and spoken. */
    @Test
    public void askByVoice() throws Exception {
        StandInServer.speak("what is the capital of france", new File(new AudioCenter(activity, null, null).getOutputFile()));
        button.performClick();
        Thread.sleep(400); // the too-short check reads the wall clock
        // Once the question shows, the button must still be disabled while the answer is fetched
        // and spoken; the next wait ends only when the whole cycle re-enables it.
        TestSupport.runUntil(() -> question.getText().length() > 0, 50);
        assertFalse(button.isEnabled());
        TestSupport.runUntil(button::isEnabled, 50);
        // The check allows any lower-case words rather than the exact sentence, because
        // pocketsphinx may mishear some of them.
        assertTrue(question.getText().toString().matches("[a-z' ]+"));
        // The chat handler replies "You asked: " plus the last message's content. So this holds
        // only if the app sends the shown question text as the last message.
        assertTrue(answer.getText().toString().startsWith("You asked: " + question.getText()));
        // The answer file is non-empty only if the WAV from the speech endpoint was saved.
        assertTrue(new File(activity.getFilesDir(), AudioCenter.ANSWER_FILE_NAME).length() > 0);
    }

    @Test
    public void tooShortRecording() throws Exception {
        button.performClick();
        // Only VoiceThread runs until auto-stop, so its ticks take little of the 400 ms of wall clock.
        shadowOf(VoiceThread.getInstance().getLooper()).idleFor(2, TimeUnit.SECONDS);
        TestSupport.runUntil(() -> question.getText().length() > 0, 0);
        assertEquals("Recording duration is too short, try again.", question.getText().toString());
    }

    /** The question is heard but the answer and its speech fail: the failure shows, and the button takes the next tap. */
    @Test
    public void failedAnswer() throws Exception {
        StandInServer.speak("what is the capital of france", new File(new AudioCenter(activity, null, null).getOutputFile()));
        button.performClick();
        Thread.sleep(400);
        // The base URL is switched only once the transcription call is in flight, so transcription
        // still succeeds and only the later requests go astray.
        TestSupport.runUntil(() -> App.getOkHttpClient().dispatcher().runningCallsCount() > 0, 50); // transcribing
        // No path under /missing matches a case in StandInServer.serve, so the chat request gets
        // the default 404.
        App.setStringSetting(App.API_BASE_URL, server.url() + "/missing");
        TestSupport.runUntil(() -> answer.getText().length() > 0, 50);
        assertTrue(answer.getText().toString().startsWith("Get answer failed 404"));
        TestSupport.runUntil(button::isEnabled, 50);
    }

    /** A question that can't be transcribed: the failure shows as such, nothing is asked, and the button takes the next tap. */
    @Test
    public void failedTranscription() throws Exception {
        // ffmpeg cannot decode these bytes. run throws an IOException, and serve turns it into a
        // 400, which the app shows as "Get question failed 400".
        Files.writeString(new File(new AudioCenter(activity, null, null).getOutputFile()).toPath(), "not audio");
        button.performClick();
        Thread.sleep(400);
        TestSupport.runUntil(() -> question.getText().length() > 0, 50);
        assertTrue(question.getText().toString().startsWith("Get question failed 400"));
        assertTrue(button.isEnabled());
        // Waiting until no OkHttp call is running lets a stray chat request finish first, so an
        // empty answer afterwards means none was made.
        TestSupport.runUntil(() -> App.getOkHttpClient().dispatcher().runningCallsCount() == 0, 50);
        assertEquals("", answer.getText().toString());
    }

    @Test
    public void settingsMenuOpensFullscreen() {
        assertNotNull(activity.findViewById(R.id.pitch_view));
        assertNotNull(activity.findViewById(R.id.toolbar));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity takes the intent recorded by the menu click and returns null if
        // no activity was started.
        assertEquals(FullscreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutMicrophonePermission() {
        // Permission is denied on a newly built activity, because the one from setUp was created
        // before the denial.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        denied.findViewById(R.id.circle_button).performClick();
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        // Feeding a denied result back to the activity makes it finish.
        denied.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }

    /** A newer versionCode: yes downloads the APK, and once installs are allowed hands it to the installer through the FileProvider. */
    @Test
    public void checkUpgradeInstallsNewerVersion() throws Exception {
        TestSupport.publishRelease(folder.getRoot(), 1046, false);

        shadowOf(activity).clickMenuItem(R.id.check_upgrade);
        TestSupport.acceptNewVersion();
        // The app first starts a screen for a result; the test waits for it before granting
        // installs.
        TestSupport.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 50);
        // Installs are allowed before the result comes back, so the app's check on return passes
        // even though the screen was cancelled.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // left with back
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The APK reaches the installer as a content URI from the app's FileProvider, not as a raw
        // file path.
        assertEquals("com.valvivia.gptchat.fileProvider", install.getData().getAuthority());
        assertEquals(TestSupport.APK, new String(Files.readAllBytes(
                new File(activity.getExternalCacheDir(), "download/app-release.apk").toPath())));
    }
}
