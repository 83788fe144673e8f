/*
 * Records one finished stage and one still-open stage, then checks that toJson lists both under
 * "stages". The open stage's end_time must be -1, and the finished one must not end before it
 * starts.
 */
package com.valvivia.gptchat.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StageRecorderTest {

    @Test
    public void exportsStartAndEndOfEachStage() throws Exception {
        StageRecorder recorder = new StageRecorder();
        recorder.startStage(StageRecorder.StageName.Question2Text);
        recorder.endStage(StageRecorder.StageName.Question2Text);
        recorder.startStage(StageRecorder.StageName.PlayVoice);
        // Only the finished and the started stages appear, so the count is 2.
        JSONArray stages = recorder.toJson().getJSONArray("stages");
        assertEquals(2, stages.length());
        // The order of stages is not assumed, so each one is matched by its name.
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.getJSONObject(i);
            if (stage.getString("name").equals("PlayVoice")) {
                // An open stage exports -1 as its end time.
                assertEquals(-1L, stage.getLong("end_time"));
            } else {
                assertEquals("Question2Text", stage.getString("name"));
                assertTrue(stage.getLong("end_time") >= stage.getLong("start_time"));
            }
        }
    }
}
