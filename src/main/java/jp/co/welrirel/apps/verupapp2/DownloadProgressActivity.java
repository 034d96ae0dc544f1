/*
 * Shows the firmware download progress screen: the stored firmware version, a progress bar from 0
 * to 100 and a percent label. It learns about the download only from the broadcasts
 * DLStatusUpdateService sends, through a receiver registered once in onResume and kept until
 * onDestroy. The screen closes itself on any download error or on the finished status, and while
 * it is open a back press is swallowed with a toast.
 */
package jp.co.welrirel.apps.verupapp2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.welrirel.bsfw.serversync.firmware.FirmwareInfo;
import jp.co.welrirel.util.logger.Logger;

public class DownloadProgressActivity extends Activity {
    private static final String TAG = DownloadProgressActivity.class.getSimpleName();

    private TextView mPercentText;
    private ProgressBar mProgress;
    // ダウンロード開始時にアップデートするバージョン情報を表示する
    private TextView mStatusText;
    private Context mContext = null;

    private boolean mReceiversRegistered = false;

    MyBroadcastReceiver mBroadcastReceiver;
    IntentFilter intentFilter;

    // ハンドラー
    private final Handler mHandler = new Handler();

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The percentage is -1 if the extra is missing, and values above 100 are cut to 100.
            // The service already sends at most 99, so the bar stays at 99 or below until the
            // screen closes.
            if (intent.getAction()
                    .equals(DLStatusUpdateService.PROGRESS_CHANGED_INTENT)) {
                int percent = intent.getIntExtra("progress", -1);
                if (percent > 100) {
                    percent = 100;
                }
                Logger.d(TAG, "=====onReceive(), progress=" + percent);
                mProgress.setProgress(percent);
                mPercentText.setText(percent + "%");
            } else if (intent.getAction().equals(
                    DLStatusUpdateService.RECEIVED_ERROR_INTENT)) {
                Logger.d(TAG,
                        "=====onReceive(), errcode="
                                + intent.getIntExtra("received_error", -1));
                // Any error closes the screen; the service shows the error dialog itself.
                finish();
            } else if (intent.getAction().equals(
                    DLStatusUpdateService.STATUS_CHANGED_INTENT)) {
                int status = intent.getIntExtra("status", -1);
                Logger.d(TAG, "=====onReceive(), status=" + status);
                // Only DOWNLOAD_FINISHED closes the screen; every other status leaves it as it is.
                switch (status) {
                    case DLStatusUpdateService.STATUS_DOWNLOAD_FINISHED:
                        finish();
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "=====onCreate()");

        mContext = this;
        setContentView(R.layout.sysupdate_download_progress);

        mProgress = (ProgressBar) findViewById(R.id.sysupdate_download_status_progress);
        // The maximum of 100 matches the percentage units of the progress broadcasts.
        mProgress.setMax(100);
        mProgress.setProgress(0);
        mPercentText = (TextView) findViewById(R.id.sysupdate_download_percent_text);

        // The label shows the version from the stored firmware info, not a value carried by the
        // download broadcasts.
        String serverVersion = FirmwareInfo.getStoredFirmwareInfo(mContext).getVersion();
        mStatusText = (TextView) findViewById(R.id.sysupdate_download_status_text);
        mStatusText.setText(serverVersion);
    }

    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "=====onResume()");
        // The flag keeps repeated onResume calls from registering a second receiver. onPause does
        // not unregister, so updates keep arriving while the screen is in the background.
        if (!mReceiversRegistered) {
            mBroadcastReceiver = new MyBroadcastReceiver();
            intentFilter = new IntentFilter();
            intentFilter.addAction(DLStatusUpdateService.PROGRESS_CHANGED_INTENT);
            intentFilter.addAction(DLStatusUpdateService.RECEIVED_ERROR_INTENT);
            intentFilter.addAction(DLStatusUpdateService.STATUS_CHANGED_INTENT);
            registerReceiver(mBroadcastReceiver, intentFilter);
            mReceiversRegistered = true;
            Logger.d(TAG, "onResume():registerReceiver");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "=====onPause()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "=====onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "=====onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // IllegalArgumentException is caught so that unregistering a receiver that is not
        // registered does not crash onDestroy.
        if (mBroadcastReceiver != null) {
            try {
                unregisterReceiver(mBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mReceiversRegistered = false;
            Logger.d(TAG, "onPause():unregisterReceiver");
        }
        Logger.d(TAG, "=====onDestroy()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        Logger.d(TAG, "=====onKeyDown()");
        Logger.d(TAG, "keyCode:" + keyCode);
        Logger.d(TAG, "KeyEvent.KEYCODE_BACK:" + KeyEvent.KEYCODE_BACK);
        switch (keyCode) {
            // A back key ACTION_DOWN shows a toast and is consumed, so the user cannot leave with
            // back during the download. Other back actions fall through to default and go to
            // super.onKeyDown.
            case KeyEvent.KEYCODE_BACK:
                Logger.d(TAG, "KeyEvent.KEYCODE_BACK");
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Toast.makeText(
                            mContext,
                            R.string.sysupdate_app_toast_download_backkey,
                            Toast.LENGTH_SHORT).show();
                    return handled;
                }
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
