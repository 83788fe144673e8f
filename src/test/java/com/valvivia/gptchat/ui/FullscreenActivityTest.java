package com.valvivia.gptchat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    /** End frames of the placeholder animations, which tell them apart. */
    private static final float SMILE_FACE = 120, THINKING = 90, USER_ASK = 60;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startStandIn(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean shows(LottieAnimationView robot, float endFrame) {
        return robot.getComposition() != null && Math.round(robot.getComposition().getEndFrame()) == endFrame;
    }

    /** WAITING, a tap records (ASKING), THINKING, the answer shown and spoken, then WAITING again. */
    @Test
    public void robotAnswersASpokenQuestion() throws Exception {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        LottieAnimationView robot = activity.findViewById(R.id.animation_view);
        TextView answer = activity.findViewById(R.id.textview_answer2);
        TestSupport.runUntil(() -> shows(robot, SMILE_FACE), 50);
        StandInServer.speak("how is the weather today", new File(new AudioCenter(activity, null, null).getOutputFile()));

        robot.performClick();
        TestSupport.runUntil(() -> shows(robot, USER_ASK), 50);
        Thread.sleep(400); // the too-short check reads the wall clock
        TestSupport.runUntil(() -> shows(robot, THINKING), 50);
        TestSupport.runUntil(() -> robot.getMinFrame() == 31, 50); // speaking
        assertTrue(answer.getText().toString().startsWith("You asked: "));
        TestSupport.runUntil(() -> robot.getMinFrame() == 84, 50); // waiting
    }

    /** A question that can't be transcribed: the failure is shown, an apology spoken, and the robot waits again. */
    @Test
    public void failedAnswer() throws Exception {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        LottieAnimationView robot = activity.findViewById(R.id.animation_view);
        TextView answer = activity.findViewById(R.id.textview_answer2);
        Files.writeString(new File(new AudioCenter(activity, null, null).getOutputFile()).toPath(), "not audio");

        robot.performClick();
        Thread.sleep(400);
        TestSupport.runUntil(() -> answer.getText().length() > 0, 50);
        assertTrue(answer.getText().toString().startsWith("Get answer failed 400"));
        TestSupport.runUntil(() -> robot.getMinFrame() == 31, 50);
        assertTrue(new File(activity.getFilesDir(), AudioCenter.ANSWER_FILE_NAME).length() > 0);
    }

    /** A recording stopped within 400 ms is dropped: the robot waits again and takes the next tap. */
    @Test
    public void tooShortRecording() throws Exception {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        LottieAnimationView robot = activity.findViewById(R.id.animation_view);
        robot.performClick();
        // Only VoiceThread runs until auto-stop, so its ticks take little of the 400 ms of wall clock.
        shadowOf(VoiceThread.getInstance().getLooper()).idleFor(2, TimeUnit.SECONDS);
        TestSupport.runUntil(() -> shows(robot, SMILE_FACE) && robot.getMinFrame() == 84, 0);
        robot.performClick();
        // The fake clock stands still, so this recording can't auto-stop before user_ask has loaded.
        TestSupport.runUntil(() -> shows(robot, USER_ASK), 10, 0);
    }

    /** A newer version at start: yes downloads it, opens the install-permission screen, and once allowed, left with back, hands it to the installer. */
    @Test
    public void startOffersNewerVersion() throws Exception {
        TestSupport.publishRelease(folder.getRoot(), 1046, false);
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        TestSupport.acceptNewVersion();
        TestSupport.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 50);
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(permission, Activity.RESULT_CANCELED, null);
        assertEquals("com.valvivia.gptchat.fileProvider", shadowOf(activity).getNextStartedActivity().getData().getAuthority());
    }

    /** Started, stopped and started again: no dialog, and one receiver for installed packages. */
    @Test
    public void startWithSameVersionOffersNothing() throws Exception {
        TestSupport.publishRelease(folder.getRoot(), 1045, false);
        Robolectric.buildActivity(FullscreenActivity.class).setup().stop().start();
        TestSupport.runUntil(() -> App.getOkHttpClient().dispatcher().runningCallsCount() == 0, 50);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other"))).size());
    }

    @Test
    public void startWithUnreachableServerSaysCheckFailed() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            App.setStringSetting(App.UPDATE_BASE_URL, "http://127.0.0.1:" + closed.getLocalPort());
        }
        Robolectric.buildActivity(FullscreenActivity.class).setup();
        TestSupport.runUntil(() -> "Check Failed".equals(ShadowToast.getTextOfLatestToast()), 50);
    }
}
