/*
 * Requests speech from tts-1 in the alloy voice for the JSON-quoted text. The reader writes the
 * whole response body to outputFile, replacing any earlier contents, and returns that path as the
 * result. The method reference adapts GPTRequest's result to RequestCompleteCallback.
 */
package com.valvivia.gptchat.impl;

import com.valvivia.gptchat.aiinterface.IText2Voice;
import com.valvivia.gptchat.aiinterface.RequestCompleteCallback;

import org.json.JSONObject;

import java.io.FileOutputStream;

import okhttp3.RequestBody;

/**
 * Synthesizes text through POST {base}/audio/speech and writes the audio to outputFile.
 */
public class GPTText2Voice implements IText2Voice {

    @Override
    public void text2Voice(String text, String outputFile, RequestCompleteCallback callback) {
        String json = "{\"model\":\"tts-1\",\"voice\":\"alloy\",\"input\":" + JSONObject.quote(text) + "}";
        GPTRequest.post("/audio/speech", RequestBody.create(json, GPTRequest.JSON), response -> {
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                // bytes() holds all of the audio in memory; a write error becomes a failed result
                // through GPTRequest.
                out.write(response.bytes());
            }
            return outputFile;
        }, callback::onRequestComplete);
    }
}
