/*
 * Provides one shared background HandlerThread named voice-background-thread, created and started
 * lazily with double-checked locking on a volatile field.
 */
package com.valvivia.gptchat.thread;

import android.os.HandlerThread;

public class VoiceThread extends HandlerThread {

    public VoiceThread(String name) {
        super(name);
    }

    private static volatile VoiceThread mSingleInstance;

    public static VoiceThread getInstance() {
        if (mSingleInstance == null) {
            synchronized (VoiceThread.class) {
                if (mSingleInstance == null) {
                    mSingleInstance = new VoiceThread("voice-background-thread");
                    // Starting it here means callers of getInstance do not call start themselves.
                    mSingleInstance.start();
                }
            }
        }
        return mSingleInstance;
    }
}
