/*
 * Builds a chat-completion body with one user message and reads choices[0].message.content from
 * the reply through GPTRequest, which reports a missing key as a failure.
 */
package com.valvivia.gptchat.impl;

import com.valvivia.gptchat.aiinterface.IAskTextQuestion;
import com.valvivia.gptchat.aiinterface.IStringResultCallback;

import org.json.JSONObject;

import okhttp3.RequestBody;

/**
 * Asks a question as the user's message through POST {base}/chat/completions.
 */
public class GPTAskTextQuestion implements IAskTextQuestion {

    @Override
    public void askTextQuestion(String question, IStringResultCallback callback) {
        // JSONObject.quote adds the surrounding quotes and escapes the text: He said "hi" becomes
        // "He said \"hi\"".
        String json = "{\"model\":\"gpt-3.5-turbo\",\"messages\":[{\"role\":\"user\",\"content\":"
                + JSONObject.quote(question) + "}]}";
        GPTRequest.post("/chat/completions", RequestBody.create(json, GPTRequest.JSON),
                response -> new JSONObject(response.string()).getJSONArray("choices")
                        .getJSONObject(0).getJSONObject("message").getString("content"), callback);
    }
}
