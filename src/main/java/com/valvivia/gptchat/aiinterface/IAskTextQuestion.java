/*
 * Asks a text question; the answer arrives through a callback.
 */
package com.valvivia.gptchat.aiinterface;

public interface IAskTextQuestion {

    void askTextQuestion(String question, IStringResultCallback callback);
}
