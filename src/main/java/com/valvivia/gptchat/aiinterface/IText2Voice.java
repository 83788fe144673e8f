/*
 * Converts text to speech saved at outputFile, reporting completion afterwards.
 */
package com.valvivia.gptchat.aiinterface;

public interface IText2Voice {

    void text2Voice(String text, String outputFile, RequestCompleteCallback callback);
}
