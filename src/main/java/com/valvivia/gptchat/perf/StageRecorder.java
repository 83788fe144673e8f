/*
 * Measures wall-clock times of named pipeline stages. startStage and endStage stamp
 * System.currentTimeMillis into two maps keyed by the enum constant's name, and toJson turns them
 * into an array of stage objects. Restarting or re-ending a stage overwrites its earlier time.
 */
package com.valvivia.gptchat.perf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageRecorder {

    enum StageName {Question2Text, Text2Text, Text2Voice, PlayVoice}

    private Map<String, Long> startTimes = new HashMap<>();
    private Map<String, Long> endTimes = new HashMap<>();

    public void startStage(StageName stageName) {
        startTimes.put(stageName.name(), System.currentTimeMillis());
    }

    public void endStage(StageName stageName) {
        endTimes.put(stageName.name(), System.currentTimeMillis());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            JSONArray stages = new JSONArray();
            // Only stages that were started are listed, so a stage that was ended but never
            // started is left out; HashMap keys come in no fixed order.
            for (String stageName : startTimes.keySet()) {
                JSONObject stageJson = new JSONObject();
                stageJson.put("name", stageName);
                stageJson.put("start_time", startTimes.get(stageName).longValue());
                // A started stage with no end reports -1, e.g. Text2Voice started at 1000 and not
                // yet ended gives end_time -1.
                stageJson.put("end_time", endTimes.containsKey(stageName) ? endTimes.get(stageName).longValue() : -1L);
                stages.put(stageJson);
            }
            json.put("stages", stages);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
