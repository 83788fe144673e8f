/*
 * Collects millisecond timestamps for the steps of one question-and-answer round in a single JSON
 * object under fixed key names. Each setter writes one key, and calling it again overwrites the
 * earlier value.
 */
package com.valvivia.gptchat.perf;

import org.json.JSONException;
import org.json.JSONObject;

public class RoundPerf {
    private static final String RECORD_END = "record_end";
    private static final String V2T_REQ_SEND = "question2text_request";
    private static final String V2T_REQ_RESP = "question2text_response";
    private static final String ASKANSWER_REQ_SEND = "ask_answer_request";
    private static final String ASKANSWER_RESP_RECV = "ask_answer_response";
    private static final String ANSWER2V_REQ_SEND = "answer2voice_request";
    private static final String ANSWER2V_REQ_RESP = "answer2voice_response";
    private static final String VOICE_PLAY_START = "speak_answer_start";
    private static final String VOICE_PLAY_STOP = "speak_answer_end";

    /**
     * Holds every timestamp the setters write, keyed by the constants above.
     */
    private JSONObject storeJson = new JSONObject();

    public void setRecordEnd(long timeMills) {
        try {
            // A JSONException from put is caught and dropped, which leaves this key unset.
            this.storeJson.put(RECORD_END, timeMills);
        } catch (JSONException e) {
        }
    }

    public void setQuestion2TextSend(long timeMills) {
        try {
            // Same pattern as setRecordEnd, but for the moment the question is sent for
            // transcription.
            this.storeJson.put(V2T_REQ_SEND, timeMills);
        } catch (JSONException e) {
        }
    }

    public void setQuestion2TextEnd(long timeMills) {
        try {
            // Pairs with setQuestion2TextSend, so the gap between the two keys is the
            // transcription time.
            this.storeJson.put(V2T_REQ_RESP, timeMills);
        } catch (JSONException e) {
        }
    }
}
