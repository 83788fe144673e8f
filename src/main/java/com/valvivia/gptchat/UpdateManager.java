/*
 * Checks whether a newer release is published and, if the user agrees, downloads and installs it.
 * checkUpgrade fetches output-metadata.json from the update_base_url setting through OkHttp and
 * compares elements[0].versionCode with the installed versionCode. When the remote one is higher,
 * it shows a dialog on the main thread. Yes starts a background download of app-release.apk into
 * the external cache, which reports progress and completion to UiHandler on the main looper.
 * Completion calls installApk, which may first open the install-permission screen. toUpgradeFile
 * is the state that the download thread shares with installApk.
 */
package com.valvivia.gptchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the release folder named by the update_base_url setting for a newer versionCode, and on
 * the user's yes downloads the APK and hands it to the installer. The context is the activity
 * that shows the dialog and opens the install-permission screen.
 */
public class UpdateManager {

    private static final String TAG = UpdateManager.class.getSimpleName();

    /**
     * Set by the download thread once the server answers 200, and read by installApk on the main
     * thread; while it is null or the file is absent, installApk does nothing.
     */
    private File toUpgradeFile;
    /**
     * Used for toasts, dialogs, package queries and starting activities;
     * startInstallPermissionSettingActivity casts it to Activity, so it must be one on that path.
     */
    private final Context mContext;
    /**
     * Bound to the main looper so messages from the download thread and OkHttp callbacks run their
     * UI work on the main thread.
     */
    private final Handler mUIHandler;

    private static final String sApkMetaFile = "/output-metadata.json";
    private static final String sApkFile = "/app-release.apk";
    private static final int PROGRESS_UPDATE = 100;
    private static final int DOWNLOAD_COMPLETE = 200;
    /**
     * Request code of the unknown-sources settings screen; public so the hosting activity can
     * recognise that screen's result.
     */
    public static final int INSTALL_PERMISSION_CODE = 500;

    public UpdateManager(Context context) {
        mContext = context;
        mUIHandler = new UiHandler();
    }

    /**
     * Runs on the main looper; PROGRESS_UPDATE carries a percent string in obj, and
     * DOWNLOAD_COMPLETE shows a toast and calls installApk.
     */
    class UiHandler extends Handler {
        UiHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PROGRESS_UPDATE:
                    String progress = (String) msg.obj;
                    break;
                case DOWNLOAD_COMPLETE:
                    Toast.makeText(mContext, "下载完成,准备安装！", Toast.LENGTH_SHORT).show();
                    installApk();
                    break;
            }
        }
    }


    /**
     * Returns immediately with whatever toUpgradeFile holds when the thread starts; the dialog
     * caller ignores the result, and the file reaches installApk through the field.
     */
    private File downloadUpgradeApkFile(final String httpUrl) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(httpUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    // Only a 200 response is written to disk.
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();
                        if (is != null) {
                            int contentLength = conn.getContentLength();
                            // The file is named after the URL's last segment, e.g. <external
                            // cache>/download/app-release.apk.
                            toUpgradeFile = getFile(httpUrl);
                            FileOutputStream fos = new FileOutputStream(toUpgradeFile);
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            int sum = 0;
                            // Reads 1 KB at a time and posts one progress message per chunk.
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                                sum += len;
                                DecimalFormat decimalFormat = new DecimalFormat();
                                decimalFormat.setMaximumFractionDigits(1);
                                // Multiplying by 1.0 forces floating-point division: 512 of 3000
                                // bytes gives 17.066…, which is formatted with one fraction digit
                                // as "17.1" and becomes "17.1%".
                                double progress = sum * 1.0 / contentLength * 100;
                                String progressStr = decimalFormat.format(progress);
                                progressStr += '%';
                                Message updateProgressMsg = mUIHandler.obtainMessage();
                                updateProgressMsg.what = PROGRESS_UPDATE;
                                updateProgressMsg.obj = progressStr;
                                mUIHandler.sendMessage(updateProgressMsg);
                            }
                            fos.close();
                            fos.flush();
                        }
                        is.close();
                    }
                    // Sent whether or not the response was 200; installApk then checks that the
                    // file exists.
                    Message msg = mUIHandler.obtainMessage();
                    msg.what = DOWNLOAD_COMPLETE;
                    mUIHandler.sendMessage(msg);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        return toUpgradeFile;
    }

    /**
     * 安装下载好的新版本的APk文件
     */
    public void installApk() {
        Intent install = new Intent(Intent.ACTION_VIEW);
        // Without a downloaded file, no intent is sent.
        if (toUpgradeFile == null || !toUpgradeFile.exists()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", toUpgradeFile);
            install.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//是否有安装位置来源的权限
                boolean haveInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
                // Without permission, the settings screen opens and installation stops here;
                // installApk has to be called again after the user allows it.
                if (!haveInstallPermission) {//没有权限
                    startInstallPermissionSettingActivity();//开启安装权限页面
                    return;
                }
            }
        } else {
            install.setDataAndType(Uri.fromFile(toUpgradeFile), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Starts the installer only if some activity handles the intent, avoiding
        // ActivityNotFoundException; when none does, nothing happens.
        List<ResolveInfo> resolveInfo = mContext.getPackageManager().queryIntentActivities(install, 0);
        if (resolveInfo.size() > 0) {  //存在
            mContext.startActivity(install);
        }
    }

    private void startInstallPermissionSettingActivity() {
        Uri packageURI = Uri.parse("package:" + mContext.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        ((Activity) mContext).startActivityForResult(intent, INSTALL_PERMISSION_CODE);
    }

    /**
     * Asynchronous; the OkHttp callbacks run off the main thread, so every UI step is posted to
     * mUIHandler, and failure shows "Check Failed".
     */
    public void checkUpgrade() {
        Request request = new Request.Builder()
                .url(App.getStringSetting(App.UPDATE_BASE_URL) + sApkMetaFile)
                .build();

        Call call = App.getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "Check Failed", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)
                    throws IOException {
                // A non-2xx status or missing body ends the check silently.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JSONObject versionJson = new JSONObject(response.body().string());
                        JSONArray assets = versionJson.getJSONArray("elements");
                        // For {"elements":[{"versionCode":1046}]} this is 1046; an empty array or
                        // a missing key throws JSONException.
                        int targetVersion = assets.getJSONObject(0).getInt("versionCode");
                        // Stays 0 if the package lookup fails, so any positive remote version then
                        // counts as newer.
                        int oldVersionCode = 0;
                        try {
                            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                            oldVersionCode = packageInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Strictly greater: remote 1046 against installed 1045 offers the update,
                        // while 1045 against 1045 offers nothing.
                        if (targetVersion > oldVersionCode) {
                            Log.i(TAG, "We detected new version " + targetVersion);
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle("Information");
                                    builder.setMessage("New version detected");
                                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The setting is read again at click time to build the
                                            // APK URL.
                                            downloadUpgradeApkFile(App.getStringSetting(App.UPDATE_BASE_URL) + sApkFile);

                                        }
                                    });
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                                    builder.show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private File getFile(String httpUrl) {
        File file = new File(mContext.getExternalCacheDir(), "download");
        if (!file.exists()) {
            file.mkdir();
        }
        // File(parent, child) drops the leading '/' that getFilePath keeps, giving
        // <cache>/download/app-release.apk.
        return new File(file, getFilePath(httpUrl));
    }

    private String getFilePath(String url) {
        // last path segment of the url, including its leading '/'
        return url.substring(url.lastIndexOf("/"));
    }
}
