/*
 * Receives an asynchronous string result together with a success flag.
 */
package com.valvivia.gptchat.aiinterface;

public interface IStringResultCallback {
    void stringResultCallback(boolean success, String value);
}
