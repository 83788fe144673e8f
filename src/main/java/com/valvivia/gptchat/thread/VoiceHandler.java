/*
 * Lazily creates one process-wide Handler bound to the looper of the shared VoiceThread, using
 * double-checked locking on a volatile field so concurrent first callers share an instance.
 */
package com.valvivia.gptchat.thread;

import android.os.Handler;
import android.os.Looper;

public class VoiceHandler extends Handler {

    private VoiceHandler(Looper looper) {
        super(looper);
    }

    private static volatile VoiceHandler mSingleInstance;

    public static VoiceHandler getInstance() {
        if (mSingleInstance == null) {
            synchronized (VoiceHandler.class) {
                if (mSingleInstance == null) {
                    // VoiceThread.getInstance creates and starts the thread first, so its looper
                    // can be taken here.
                    mSingleInstance = new VoiceHandler(VoiceThread.getInstance().getLooper());
                }
            }
        }
        return mSingleInstance;
    }
}
