package com.valvivia.gptchat.impl;

import android.util.Log;

import androidx.annotation.NonNull;

import com.valvivia.gptchat.App;
import com.valvivia.gptchat.aiinterface.IStringResultCallback;

import org.json.JSONException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts one request to the OpenAI-style API that the api_base_url and api_key settings name. The
 * callback gets the result that reader takes from a successful response, or the reason of the
 * failure, on OkHttp's thread.
 */
class GPTRequest {
    private static final String TAG = "GPTRequest";
    static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Lets each endpoint parse the body itself; an IOException or JSONException it throws becomes
     * a failed result.
     */
    interface ResultReader {
        String read(ResponseBody body) throws IOException, JSONException;
    }

    static void post(String path, RequestBody body, ResultReader reader, IStringResultCallback callback) {
        Request request = new Request.Builder()
                .url(App.getStringSetting(App.API_BASE_URL) + path)
                .header("Authorization", "Bearer " + App.getStringSetting(App.API_KEY))
                .post(body)
                .build();
        App.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, path + " failed", e);
                callback.stringResultCallback(false, e.toString());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                String result;
                // try-with-resources closes the body on every path, which releases the connection.
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        // For example "400 {"error":…}"; the error body is kept so callers can
                        // show it.
                        callback.stringResultCallback(false, response.code() + " " + responseBody.string());
                        return;
                    }
                    result = reader.read(responseBody);
                } catch (IOException | JSONException e) {
                    callback.stringResultCallback(false, e.toString());
                    return;
                }
                // Runs after the body has been closed, so the reader must have consumed everything
                // it needs.
                callback.stringResultCallback(true, result);
            }
        });
    }
}
