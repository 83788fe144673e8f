/*
 * One instance per process, created lazily with double-checked locking, forwards each call to the
 * backend that initialize installed. The fields start null, so any call before initialize throws
 * NullPointerException. sendVoiceChat chains transcription into a text question and reports a
 * single result.
 */
package com.valvivia.gptchat.impl;

import com.valvivia.gptchat.aiinterface.IAskTextQuestion;
import com.valvivia.gptchat.aiinterface.IStringResultCallback;
import com.valvivia.gptchat.aiinterface.IText2Voice;
import com.valvivia.gptchat.aiinterface.IVoice2Text;
import com.valvivia.gptchat.aiinterface.RequestCompleteCallback;

import java.io.File;

/**
 * Process-wide entry to the AI backends that the activities install with initialize.
 */
public class AIManager {

    /**
     * volatile keeps the double-checked locking in getInstance from publishing a partly
     * constructed instance to another thread.
     */
    private static volatile AIManager mSingleInstance;

    private IVoice2Text mVoice2Text;
    private IText2Voice mText2Voice;
    private IAskTextQuestion mAskTextQuestion;

    public static AIManager getInstance() {
        if (mSingleInstance == null) {
            synchronized (AIManager.class) {
                if (mSingleInstance == null) {
                    mSingleInstance = new AIManager();
                }
            }
        }
        return mSingleInstance;
    }

    /**
     * Replaces all three backends at once, and later calls use the new ones; tests call it again
     * for each test.
     */
    public void initialize(IVoice2Text voice2Text, IText2Voice text2Voice, IAskTextQuestion askTextQuestion) {
        mVoice2Text = voice2Text;
        mText2Voice = text2Voice;
        mAskTextQuestion = askTextQuestion;
    }

    public void voice2Text(File file, IStringResultCallback callback) {
        mVoice2Text.voice2Text(file, callback);
    }

    public void askTextQuestion(String question, IStringResultCallback callback) {
        mAskTextQuestion.askTextQuestion(question, callback);
    }

    public void text2Voice(String text, String outputFile, RequestCompleteCallback callback) {
        mText2Voice.text2Voice(text, outputFile, callback);
    }

    /**
     * Transcribes the question and asks its text; callback gets the answer, or the failure of
     * either step. The caller speaks the answer itself.
     */
    public void sendVoiceChat(File question, File answer, IStringResultCallback callback) {
        voice2Text(question, new IStringResultCallback() {
            @Override
            public void stringResultCallback(boolean success, String value) {
                if (success) {
                    // The caller's callback goes straight to the question, so it receives either
                    // the answer or the question's failure, exactly as askTextQuestion reports it.
                    askTextQuestion(value, callback);
                } else {
                    // A transcription failure passes its error text through unchanged.
                    callback.stringResultCallback(false, value);
                }
            }
        });
    }
}
