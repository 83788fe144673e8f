/*
 * Transcribes an audio file to text, delivered through a string callback.
 */
package com.valvivia.gptchat.aiinterface;

import java.io.File;

public interface IVoice2Text {

    void voice2Text(File file, IStringResultCallback callback);
}
