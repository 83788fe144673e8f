/*
 * Records a spoken question to a file and plays synthesized answers, with the amplitude checks,
 * synthesis requests and deferred playback steps posted to the shared VoiceHandler. startRecording
 * writes microphone audio to question.mp4 in the app's files directory and polls its loudness,
 * sending tone levels and, after sustained quiet, RECORD_STOP through RecorderStatusCallback.
 * speak sends text to AIManager for synthesis into answer files and plays them, splitting long
 * text in two so the second part is synthesized while the first plays. The recorder and player
 * fields are shared by these paths, and onDestroy releases both.
 */
package com.valvivia.gptchat.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.valvivia.gptchat.App;
import com.valvivia.gptchat.aiinterface.RequestCompleteCallback;
import com.valvivia.gptchat.impl.AIManager;
import com.valvivia.gptchat.thread.VoiceHandler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCenter {
    private static final String TAG = "AudioCenter";


    /**
     * A check whose peak amplitude is below this counts as quiet; getMaxAmplitude returns the peak
     * since its previous call.
     */
    private static final int LOW_TONE_VALUE = 2*1000;
    // checks run every 100ms, so recording stops after roughly 1.2s of low tone
    private static final int AUTO_STOP_LOW_TONE_COUNT = 11;
    /**
     * Overwritten by each recording.
     */
    private static final String QUESTION_FILE_NAME = "question.mp4";
    /**
     * speakSingle writes answers here, or to the same name with a "second_" prefix for a part that
     * is not played at once.
     */
    public static final String ANSWER_FILE_NAME = "answer.mp4";

    private final RecorderStatusCallback mStatusCallback;
    /**
     * Consecutive quiet checks; reset on a loud check, on startRecording and after RECORD_STOP is
     * sent.
     */
    private int mLowToneCount = 0;
    private final String mQuestionVoiceFilePath;
    /**
     * Non-null only between startRecording and stopRecording; the amplitude loop ends once it is
     * null.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Replaced by each playVoiceFile and set to null when playback completes or preparation fails.
     */
    private MediaPlayer mMediaPlayer;
    private int mMaximumAmplitude = 1000;

    public AudioCenter(Context context, Handler mainHandler, RecorderStatusCallback callback) {
        // The question file path is fixed here for the object's lifetime.
        this.mQuestionVoiceFilePath = context.getFilesDir() + File.separator + QUESTION_FILE_NAME;
        mStatusCallback = callback;
    }

    public void onDestroy() {
        stopRecording();
        stopPlaying();
    }

    /**
     * Only a player that is still playing is stopped here; one that finished was already released
     * by its completion listener.
     */
    private void stopPlaying() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Text over 600 characters is split at the first newline found at or after a quarter of its
     * length, and the caller sees one PLAY_START and one PLAY_STOP for the whole message. If the
     * first part fails, PLAY_STOP arrives without PLAY_START.
     */
    public void speak(String msg, MediaPlayStatusCallback callback) {
        Log.i(TAG, "We are going to play voice message: " + msg);
        if (msg.length() > 600) {
            //切分文字进行合成，看有没有换行，如果没有换行就一次性合成吧。
            int i = msg.indexOf("\n", msg.length() / 4);
           // For 800 characters the search starts at index 200; a newline at 350 gives first =
           // characters 0..349 and second = 351 onward, dropping the newline. With no newline at
           // or after 200, the text is spoken in one piece.
           if (i != -1) {
                final String first = msg.substring(0, i);
                final String second = msg.substring(i+1);
                // How far the second part's synthesis got: PLAY_STOP until it starts or if it
                // failed, PLAY_START while it runs, PLAY_FILE_READY once its file is written.
                final AtomicInteger secondStatus = new AtomicInteger(MediaPlayStatusCallback.PLAY_STOP);

                // The first part is synthesized and played at once, and its status changes drive
                // the second part.
                speakSingle(first, new MediaPlayStatusCallback() {
                    @Override
                    public void onPlayStatusChanged(int status) {
                                    Log.d(TAG, "onPlayStatusChanged value first part == "+status);
                                    if (status == MediaPlayStatusCallback.PLAY_START) {
                                        callback.onPlayStatusChanged(status);
                                        // Set before the second synthesis is requested, so the
                                        // polling below waits for it instead of treating it as not
                                        // started.
                                        secondStatus.set(status);
                                        // The second part is synthesized while the first plays, so
                                        // its file is usually ready when the first part ends.
                                        speakSingle(second, new MediaPlayStatusCallback() {
                                            @Override
                                            public void onPlayStatusChanged(int status) {
                                                if (status == MediaPlayStatusCallback.PLAY_FILE_READY) {
                                                    //第二部分合成完成
                                                    Log.d(TAG, "Second part file is ready.");
                                                }
                                                secondStatus.set(status);
                                            }
                                        }, false);

                                    } else {
                                        // Reached when the first part reports PLAY_STOP, after it
                                        // finished playing or failed; the path must match the one
                                        // speakSingle uses when playNow is false.
                                        String secondFileName = App.getAppContext().getFilesDir() + File.separator + "second_answer.mp4";
                                        // Polls every 100 ms on VoiceHandler until the second
                                        // synthesis leaves PLAY_START.
                                        VoiceHandler.getInstance().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The second part waits for its synthesis, and
                                                // is not played if that failed or never began.
                                                if (secondStatus.get() == MediaPlayStatusCallback.PLAY_START) {
                                                    VoiceHandler.getInstance().postDelayed(this, 100);
                                                    return;
                                                } else if (secondStatus.get() == MediaPlayStatusCallback.PLAY_STOP) {
                                                    callback.onPlayStatusChanged(MediaPlayStatusCallback.PLAY_STOP);
                                                    return;
                                                }
                                                // Only this part's PLAY_STOP is forwarded, since the
                                                // caller already got PLAY_START from the first part.
                                                playVoiceFile(secondFileName, new MediaPlayStatusCallback() {
                                                    @Override
                                                    public void onPlayStatusChanged(int status) {
                                                        if (status == MediaPlayStatusCallback.PLAY_STOP) {
                                                            // second part finished, notify playing stop
                                                            Log.d(TAG, "onPlayStatusChanged value second part stop play");
                                                            callback.onPlayStatusChanged(status);

                                                        } else {
                                                            Log.d(TAG, "onPlayStatusChanged value second part start play");
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            }, true);
                    // Returning keeps the message from also being spoken whole below.
                    return;
                }
            }
        // Short text, or long text with no newline to split at.
        speakSingle(msg, callback, true);
    }

    /**
     * With playNow, the text is written to answer.mp4 and played. Otherwise it is written to
     * second_answer.mp4 and only PLAY_FILE_READY is reported. A failed synthesis reports
     * PLAY_STOP.
     */
    public void speakSingle(String msg, MediaPlayStatusCallback callback, boolean playNow) {
        // The request is issued from VoiceHandler, so speakSingle returns before synthesis starts.
        VoiceHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // playNow true gives files/answer.mp4; false gives files/second_answer.mp4.
                String outputFile = App.getAppContext().getFilesDir() + File.separator + (playNow? "" : "second_") + ANSWER_FILE_NAME;
                AIManager.getInstance().text2Voice(msg, outputFile, new RequestCompleteCallback() {
                    @Override
                    public void onRequestComplete(boolean success, String result) {
                        if (success) {
                            if (playNow) {
                                // Playback is posted back to VoiceHandler instead of starting in
                                // the completion callback.
                                VoiceHandler.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        playVoiceFile(outputFile, callback);
                                    }
                                });
                            } else {
                                callback.onPlayStatusChanged(MediaPlayStatusCallback.PLAY_FILE_READY);
                            }

                        } else {
                            callback.onPlayStatusChanged(MediaPlayStatusCallback.PLAY_STOP);
                        }
                    }
                });
            }
        });
    }

    /**
     * The field is replaced without releasing an earlier player, and prepare runs synchronously on
     * the calling thread.
     */
    private void playVoiceFile(String outputFile, MediaPlayStatusCallback callback) {
        mMediaPlayer = new MediaPlayer();
        Log.d(TAG, "We new MediaPlayer here " + mMediaPlayer.hashCode()+" ready play file " + outputFile );
        try {
            mMediaPlayer.setDataSource(outputFile);
            mMediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing can be played, so the player is released and only PLAY_STOP is reported.
            mMediaPlayer.release();
            mMediaPlayer = null;
            callback.onPlayStatusChanged(MediaPlayStatusCallback.PLAY_STOP);
            return;
        }
        // PLAY_START is reported right after start; the completion listener later reports
        // PLAY_STOP for the same callback.
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            callback.onPlayStatusChanged(MediaPlayStatusCallback.PLAY_START);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "We release mediaPlayer.");
                    // Releases the player that finished, then clears the field so stopPlaying
                    // skips it.
                    mp.release();
                    mMediaPlayer = null;
                    callback.onPlayStatusChanged(MediaPlayStatusCallback.PLAY_STOP);
                }
            });
        }
    }

    /**
     * The first check runs 300 ms after recording starts, then every 100 ms while it continues.
     */
    private void startAmplitudeMonitoring() {
        VoiceHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMediaRecorder != null) {
                    try {
                        final int amplitude = mMediaRecorder.getMaxAmplitude();
                        if (amplitude < LOW_TONE_VALUE) {
                            mLowToneCount++;
                        } else {
                            mLowToneCount = 0;
                        }
                        if (amplitude > mMaximumAmplitude){
                            mMaximumAmplitude = amplitude;
                        }
                        Log.d(TAG, "Amplitude: " + amplitude + " current count " + mLowToneCount);
                        // The tone is the peak divided by 100 plus 1: a peak of 2500 gives 26 and
                        // silence gives 1.
                        mStatusCallback.onToneUpdate(amplitude/100 + 1);
                    } catch (IllegalStateException exp) {
                        // A failed reading counts as a quiet check, so a recorder that cannot
                        // report still leads to RECORD_STOP.
                        mLowToneCount++;
                    }
                    // Fires on the 12th consecutive quiet check, since the count must exceed 11.
                    if (mLowToneCount > AUTO_STOP_LOW_TONE_COUNT) {
                        Log.i(TAG, "AutoStopRecording detected, stopRecording.");
                        // Only the callback is told; the recorder keeps running until
                        // stopRecording is called, and the loop is not rescheduled.
                        mStatusCallback.onStatusChanged(RecorderStatusCallback.RECORD_STOP);
                        mLowToneCount = 0;
                    } else {
                        VoiceHandler.getInstance().postDelayed(this, 100);
                    }
                }
            }
        }, 300);
    }

    public void startRecording() {
        // Releases any earlier recorder so only one uses the microphone and output file.
        stopRecording();
        mLowToneCount = 0;
        mMediaRecorder = new MediaRecorder();
        Log.i(TAG, "startRecording, Initialize MediaRecorder instance");
        // MediaRecorder needs this order: source before output format, format before encoder and
        // output file, and all before prepare.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOutputFile(mQuestionVoiceFilePath);

        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException exception) {
            Log.e(TAG, "prepare() failed");
        }
        // Monitoring starts even if prepare or start threw.
        startAmplitudeMonitoring();
    }

    public void stopRecording() {
        Log.i(TAG, "stopRecording");
        // Exceptions from stop are ignored, so this may be called whether or not recording is
        // active. The recorder is released either way.
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException ignore) {
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
            Log.i(TAG, "Release MediaRecorder instance");
        }

        Log.i(TAG, "stopRecording invoke, reset the recorder status.");
    }

    /**
     * The MPEG-4 file is complete only after stopRecording has stopped the recorder.
     */
    public String getOutputFile() {
        return mQuestionVoiceFilePath;
    }

    public interface RecorderStatusCallback {

        /**
         * The amplitude monitor in this class sends only RECORD_STOP.
         */
        int RECORD_STOP = 0;
        int RECORD_START = 1;

        /**
         * Called about every 100 ms with the peak amplitude divided by 100 plus 1.
         */
        void onToneUpdate(int tone);
        void onStatusChanged(int status);
    }

    public interface MediaPlayStatusCallback {
        /**
         * Sent only by speakSingle when playNow is false, once the file is written.
         */
        int PLAY_FILE_READY = -1;
        int PLAY_START = 0;
        int PLAY_STOP = 1;

        void onPlayStatusChanged(int status);
    }
}
