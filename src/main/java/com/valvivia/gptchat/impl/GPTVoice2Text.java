/*
 * Sends a multipart form with model whisper-1 and the recording under its own file name, typed
 * audio/mp4, and returns the reply's "text". If the upload is not valid audio, the HTTP error
 * reaches the callback as a failure.
 */
package com.valvivia.gptchat.impl;

import com.valvivia.gptchat.aiinterface.IStringResultCallback;
import com.valvivia.gptchat.aiinterface.IVoice2Text;

import org.json.JSONObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Transcribes a recording through POST {base}/audio/transcriptions.
 */
public class GPTVoice2Text implements IVoice2Text {

    @Override
    public void voice2Text(File file, IStringResultCallback callback) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("model", "whisper-1")
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get("audio/mp4")))
                .build();
        GPTRequest.post("/audio/transcriptions", body,
                response -> new JSONObject(response.string()).getString("text"), callback);
    }
}
