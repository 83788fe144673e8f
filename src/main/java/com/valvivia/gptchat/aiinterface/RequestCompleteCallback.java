/*
 * Reports whether a request succeeded, with a result string.
 */
package com.valvivia.gptchat.aiinterface;

public interface RequestCompleteCallback {
    void onRequestComplete(boolean success, String result);
}
