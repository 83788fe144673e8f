/*
 * Runs a full-screen voice chat screen. Tapping the animation while idle starts a microphone
 * recording, and the AudioCenter stop callback ends it. The recording is sent through AIManager,
 * which returns a success flag and a text that is shown and spoken. A status field moves WAITING,
 * ASKING, THINKING, SPEAKING and back to WAITING, each step paired with a Lottie animation. The
 * activity also gates recording on the RECORD_AUDIO permission, checks for updates on start and
 * reacts to package-added broadcasts.
 */
package com.valvivia.gptchat.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.valvivia.gptchat.App;
import com.valvivia.gptchat.R;
import com.valvivia.gptchat.UpdateManager;
import com.valvivia.gptchat.audio.AudioCenter;
import com.valvivia.gptchat.databinding.ActivityFullscreenBinding;
import com.valvivia.gptchat.impl.AIManager;
import com.valvivia.gptchat.impl.GPTAskTextQuestion;
import com.valvivia.gptchat.impl.GPTText2Voice;
import com.valvivia.gptchat.impl.GPTVoice2Text;

import java.io.File;

public class FullscreenActivity extends AppCompatActivity {

    private static final String TAG = FullscreenActivity.class.getSimpleName();

    private View mContentView;
    private ActivityFullscreenBinding binding;

    private TextView mQuestionTextView;
    private TextView mAnswerTextView;
    private AudioCenter mAudioCenter;
    /**
     * Main-looper handler; AudioCenter and AIManager callbacks post their view work here because
     * they may run off the UI thread.
     */
    private Handler mUIHandler;
    /**
     * Set by checkRecordAudioPermission or onRequestPermissionsResult; startRecording only records
     * while this is true.
     */
    private boolean permissionToRecordAccepted = false;
    private LottieAnimationView mAnimationView;
    /**
     * Current step of the chat cycle; the click listener acts only in WAITING, so taps during a
     * round are ignored.
     */
    private AnimationStatus status;
    /**
     * Set when recording starts so stopRecording can drop recordings shorter than 400 ms.
     */
    private long mRecordStartTime = 0;

    private final static int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Message code sent to mUIHandler when a package-added broadcast arrives.
     */
    private static final int INSTALL_COMPLETE = 600;
    private UpdateManager mUpdateManager;
    /**
     * Registered in onStart and unregistered in onStop, so it only hears broadcasts while the
     * activity is visible.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 安装一个新的应用
            Toast.makeText(context, "install completed！", Toast.LENGTH_SHORT).show();
            Message message = mUIHandler.obtainMessage();
            message.what = INSTALL_COMPLETE;
            mUIHandler.sendMessage(message);
        }
    };

    enum AnimationStatus {WAITING, ASKING, THINKING, SPEAKING};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why it runs before the
        // binding is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = FullscreenActivity.this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        binding = ActivityFullscreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        mContentView = binding.animationView;
        // API 30 and later hide the system bars through the WindowInsetsController; older versions
        // use the immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= 30) {
            mContentView.getWindowInsetsController().hide(
                    WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        } else {
            // 点击不会取消全屏
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        mAnswerTextView = binding.getRoot().findViewById(R.id.textview_answer2);

        // Created before AudioCenter because AudioCenter receives this handler and the callbacks
        // below post to it.
        mUIHandler = new Handler(Looper.getMainLooper());
        mUpdateManager = new UpdateManager(this);
        mAudioCenter = new AudioCenter(FullscreenActivity.this, mUIHandler, new AudioCenter.RecorderStatusCallback() {
            @Override
            public void onStatusChanged(int status) {
                // Only RECORD_STOP is handled; other status values are ignored.
                if (status == AudioCenter.RecorderStatusCallback.RECORD_STOP) {
                    // stopRecording can itself reset status to WAITING for a short or failed
                    // recording, so the posted runnable reads status only after it returns.
                    FullscreenActivity.this.stopRecording();
                    FullscreenActivity.this.mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A dropped recording has already put the robot back to WAITING.
                            if (FullscreenActivity.this.status == AnimationStatus.ASKING) {
                                thinkingAnimation();
                                FullscreenActivity.this.status = AnimationStatus.THINKING;
                            }
                        }
                    });
                }
            }

            @Override
            public void onToneUpdate(int tone) {
            }
        });
        // AIManager must be initialized before saveRecording can send anything through it.
        this.initializeAI();

        // When permission is missing this only starts the request; the answer arrives later in
        // onRequestPermissionsResult.
        checkRecordAudioPermission();
        // Must be assigned before robotWaitingAnimation below, which uses it.
        mAnimationView = findViewById(R.id.animation_view);

        status = AnimationStatus.WAITING;
        robotWaitingAnimation();

        mAnimationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an idle robot accepts a tap, so a second recording cannot start while a
                // round is in progress.
                if (status == AnimationStatus.WAITING) {
                    userAskingAnimation();
                    status = AnimationStatus.ASKING;
                    FullscreenActivity.this.startRecording();
                }
            }
        });
    }

    private void initializeAI() {
        AIManager.getInstance().initialize(new GPTVoice2Text(), new GPTText2Voice(), new GPTAskTextQuestion());
    }

    @Override
    protected void onDestroy() {
        // Lets AudioCenter release its resources before the activity is torn down.
        mAudioCenter.onDestroy();
        super.onDestroy();
    }

    private void checkRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; permissionToRecordAccepted stays false until
            // onRequestPermissionsResult grants it.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
        } else {
            permissionToRecordAccepted = true;
        }
    }

    private void startRecording() {
        if (permissionToRecordAccepted) {
            // Captured before recording begins, so the 400 ms check in stopRecording measures from
            // this point.
            mRecordStartTime = System.currentTimeMillis();
            mAudioCenter.startRecording();
        } else {
            Toast.makeText(this, "Permission not granted", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording() {
        try {
            Log.i(TAG, "stopRecording invoke in UI.");
            // recordings shorter than 400 ms are discarded
            if (System.currentTimeMillis() - mRecordStartTime < 400) {
                // For example, a press released 250 ms after the start takes this branch and
                // returns to WAITING without calling saveRecording.
                mAudioCenter.stopRecording();
                robotWaitingAnimation();
                status = AnimationStatus.WAITING;
                return;
            }
            mAudioCenter.stopRecording();
            // Only recordings of at least 400 ms reach saveRecording and the remote round.
            saveRecording();
        } catch (RuntimeException stopException) {
            // a recording that fails to stop or send is dropped, and the robot waits again
            status = AnimationStatus.WAITING;
            // The animation is posted because this may run on the AudioCenter callback thread;
            // status itself is written directly.
            mUIHandler.post(this::robotWaitingAnimation);
        }
    }

    /**
     * Each animation method pauses the current clip, loads a JSON asset, sets a frame range and
     * speed where needed, plays it and sets the alpha.
     */
    private void robotWaitingAnimation() {
        Log.i(TAG, "robotWaitingAnimation.");
        mAnimationView.pauseAnimation();
        mAnimationView.setAnimation("smile_face.json");
        // The idle state loops frames 84 to 106 of smile_face.json at half speed; speaking uses
        // frames 31 to 59 of the same asset.
        mAnimationView.setMinFrame(84);
        mAnimationView.setMaxFrame(106);
        mAnimationView.setSpeed(0.5f);
        mAnimationView.playAnimation();
        mAnimationView.setAlpha(1.0f);
    }

    private void thinkingAnimation() {
        Log.i(TAG, "thinkingAnimation.");
        mAnimationView.pauseAnimation();
        mAnimationView.setAnimation("thinking.json");
        mAnimationView.playAnimation();
        mAnimationView.setAlpha(0.8f);
    }

    private void userAskingAnimation() {
        Log.i(TAG, "userAskingAnimation, microphone showed.");
        mAnimationView.pauseAnimation();
        mAnimationView.setAnimation("user_ask.json");
        mAnimationView.playAnimation();
        mAnimationView.setAlpha(1.0f);
    }

    private void speakingAnswerAnimation() {
        Log.i(TAG, "speakingAnswerAnimation");
        mAnimationView.pauseAnimation();
        mAnimationView.setAnimation("smile_face.json");
        mAnimationView.setMinFrame(31);
        mAnimationView.setMaxFrame(59);
        mAnimationView.setSpeed(0.7f);
        mAnimationView.playAnimation();
        mAnimationView.setAlpha(0.8f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission screen is left with back, so whether installs are allowed now decides.
        if (requestCode == UpdateManager.INSTALL_PERMISSION_CODE && getPackageManager().canRequestPackageInstalls()) {
            // Install permission was granted, so the update downloaded by UpdateManager is
            // installed.
            Toast.makeText(this, "安装应用", Toast.LENGTH_SHORT).show();
            mUpdateManager.installApk();
        } else {
            Toast.makeText(this, "授权失败，无法安装应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, so each return to the screen checks for an
        // update again.
        mUpdateManager.checkUpgrade();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, so without this scheme
        // ACTION_PACKAGE_ADDED would not match the filter.
        filter.addDataScheme("package");
        FullscreenActivity.this.registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Balances the registerReceiver call in onStart.
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    private void saveRecording() {
        Log.i(TAG, "saveRecording, and send recording to remote.");
        // The question is the file AudioCenter just wrote; the answer goes to ANSWER_FILE_NAME in
        // the app's files directory.
        File question = new File(mAudioCenter.getOutputFile());
        File answer = new File(App.getAppContext().getFilesDir() + File.separator + AudioCenter.ANSWER_FILE_NAME);
        // The callback may arrive off the UI thread, so the text update is posted, while speaking
        // starts directly from the callback.
        AIManager.getInstance().sendVoiceChat(question, answer, (success, value) -> {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        mAnswerTextView.setText(value);
                    } else {
                        mAnswerTextView.setText("Get answer failed " + value);
                    }
                }
            });
            // On failure the returned value is shown on screen, but a fixed apology is spoken
            // instead.
            String speakText = value;
            if (!success) {
                speakText = "Encounter error, please try again.";
            }
            // PLAY_START moves to SPEAKING and PLAY_STOP returns to WAITING, which ends the cycle
            // so the next tap is accepted.
            FullscreenActivity.this.mAudioCenter.speakSingle(speakText, new AudioCenter.MediaPlayStatusCallback() {
                @Override
                public void onPlayStatusChanged(int value) {
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (value == AudioCenter.MediaPlayStatusCallback.PLAY_STOP) {
                                robotWaitingAnimation();
                                status = AnimationStatus.WAITING;
                            }
                            if (value == AudioCenter.MediaPlayStatusCallback.PLAY_START) {
                                speakingAnswerAnimation();
                                status = AnimationStatus.SPEAKING;
                            }
                        }
                    });
                }
            }, true);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // Granted only if the first result is PERMISSION_GRANTED; an empty array, as from a
            // cancelled dialog, counts as denied.
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        // Runs for any request code, so the activity closes whenever recording permission is still
        // not held.
        if (!permissionToRecordAccepted) finish();
    }
}
