package com.valvivia.gptchat.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvivia.gptchat.TestSupport;
import com.valvivia.gptchat.impl.AIManager;
import com.valvivia.gptchat.impl.GPTAskTextQuestion;
import com.valvivia.gptchat.impl.GPTText2Voice;
import com.valvivia.gptchat.impl.GPTVoice2Text;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCenterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Over 600 characters with a newline past the first quarter: two files, played one after the other. */
    @Test
    public void longAnswerIsSpokenInTwoParts() throws Exception {
        StandInServer server = TestSupport.startStandIn(folder.getRoot());
        AIManager.getInstance().initialize(new GPTVoice2Text(), new GPTText2Voice(), new GPTAskTextQuestion());
        Context context = RuntimeEnvironment.getApplication();
        String part = "The answer goes on. ".repeat(20);
        List<Integer> statuses = new ArrayList<>();
        new AudioCenter(context, null, null).speak(part + "\n" + part, statuses::add);
        TestSupport.runUntil(() -> statuses.contains(AudioCenter.MediaPlayStatusCallback.PLAY_STOP), 50);
        assertEquals(Arrays.asList(AudioCenter.MediaPlayStatusCallback.PLAY_START,
                AudioCenter.MediaPlayStatusCallback.PLAY_STOP), statuses);
        assertTrue(new File(context.getFilesDir(), "answer.mp4").length() > 0);
        TestSupport.runUntil(() -> new File(context.getFilesDir(), "second_answer.mp4").length() > 0, 50);
        server.stop();
    }
}
