/*
 * Runs a firmware image download in the background. It binds to the remote file download service,
 * starts the download for the URL passed as the "url" extra, and relays the service's callbacks.
 * Each callback arrives on a binder thread and goes two ways: it is rebroadcast as a
 * STATUS_CHANGED, RECEIVED_ERROR or PROGRESS_CHANGED intent for any listening screen, and it is
 * posted to mHandler so the ongoing notification and the dialogs change on the main thread. A
 * 10-second timeout armed in onStart shows an error dialog if the connection never completes. The
 * dialogs are system alerts, and each OK button ends in stopSelf, whose onDestroy drops pending
 * messages, unregisters the callback and unbinds.
 */
package jp.co.welrirel.apps.verupapp2;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.WindowManager;
import android.widget.RemoteViews;

import jp.co.welrirel.bsfw.sysupdate.Config;
import jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService;
import jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback;
import jp.co.welrirel.util.logger.Logger;

public class DLStatusUpdateService extends Service {
    private static final String TAG = "DLStatusUpdateService";

    /**
     * One broadcast action is sent per callback kind, with the value in the int extra "status",
     * "received_error" or "progress"; DownloadProgressActivity listens for all three.
     */
    public static final String STATUS_CHANGED_INTENT =
            "jp.co.welrirel.apps.verupapp2.DLStatusUpdateService.STATUS_CHANGED";
    public static final String RECEIVED_ERROR_INTENT =
            "jp.co.welrirel.apps.verupapp2.DLStatusUpdateService.RECEIVED_ERROR";
    public static final String PROGRESS_CHANGED_INTENT =
            "jp.co.welrirel.apps.verupapp2.DLStatusUpdateService.PROGRESS_CHANGED";

    /**
     * These ids only select a branch in showAlertDialog; they are not Activity dialog ids.
     */
    private static final int VUP_SUCCESS_DLG_ID = 1;
    private static final int RESPONSE_TIME_OUT_DIALOG_ID = 2;
    private static final int BIND_TIME_OUT_DIALOG_ID = 3;
    private static final int RECEIVE_ERROR_DIALOG_ID = 4;

    /** Define for Status of download eim */
    public static final int STATUS_NOT_STARTED = 0;
    /**
     * Status values as reported through onStatusChanged; mHandler acts only on DOWNLOAD_FINISHED
     * and returns early on DOWNLOADING, and DownloadProgressActivity compares against
     * DOWNLOAD_FINISHED.
     */
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOAD_FINISHED = 2;
    public static final int STATUS_DOWNLOAD_ERROR = 3;

    /**
     * These and the ON_* codes below are all 'what' values for the same mHandler, so every value
     * must stay distinct or one message kind would be handled as another.
     */
    private static final int RESPONSE_TIME_OUT = 274;
    private static final int BIND_SERVICE_TIME_OUT = 275;
    private static final int UNBIND_SERVICE_TIME_OUT = 276;

    /**
     * Delay before BIND_SERVICE_TIME_OUT fires: 10 * 1000 = 10000 ms.
     */
    private static final int CONNECT_SERVICE_DURATION = 10 * 1000;		// 10秒

    private static final int ON_STATUS_CHANGED = 257;
    private static final int ON_RECEIVED_ERROR = 259;
    private static final int ON_PROGRESS_CHANGED = 261;

    private static final int ON_DOWNLOAD_SERVICE_CONNECTED = 277;

    private static final String STATUS_KEY = "STATUS_KEY";
    /**
     * Upper bound on reported percentages, so the notification and the broadcasts show at most 99%
     * until the finished status arrives; a callback of 100 is passed on as 99.
     */
    private static final int MAX_PROGRESS_VALUE = 99;

    /** FileDownloadServiceIF */
    private IFileDownloadService mFileDownloadServiceIf;

    /** Recieved Error Code */
    private int mReceivedErrorCode = -1;

    /** Download Percent */
    private int mProgress = 0;

    /** Download Notification */
    private Notification mDlNotification = null;

    /** Download NotificationManager */
    private NotificationManager mDlNotificationManager = null;

    /** Download Status */
    private int mStatus = 0;

    /** Context */
    private Context mContext = null;

    /** download url */
    private String mUrl = "";

    /**
     * Returning null means no client can bind to this service; it is driven only by start
     * requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every start request binds again and arms a new timeout; when the intent carries no url, mUrl
     * keeps the value from an earlier call.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.v(TAG, "=====onStart=====");
        // a restart after the process was killed brings no intent
        if (intent != null && intent.getStringExtra("url") != null) {
            mUrl = intent.getStringExtra("url");
        }
        // mCallback and the dialogs use mContext to send broadcasts and build notifications; it is
        // set before binding, so it is ready by the time any callback can arrive.
        mContext = this;
        // サービスをバインドして、サービスと接続する
        Intent bindIntent = new Intent(IFileDownloadService.class.getName());
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        // サービスと接続されない場合に備えて、タイムアウト処理を実行する
        mHandler.sendEmptyMessageDelayed(BIND_SERVICE_TIME_OUT,
                CONNECT_SERVICE_DURATION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.v(TAG, "=====onDestroy=====");
        // Pending messages are dropped first, so a queued timeout or callback cannot show a dialog
        // or touch a notification once the service is gone.
        rmMsgFromHandler();
        // コールバックを解除する
        if (mFileDownloadServiceIf != null) {
            try {
                mFileDownloadServiceIf.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // サービスから切断する
        unbindService(mConnection);
    }

    /**
     * Binder stub handed to the download service. Its methods run on a binder thread, so each one
     * posts the value to mHandler for notification and dialog work and sends its broadcast
     * directly, which any thread may do.
     */
    private IFileDownloadServiceCallback mCallback = new IFileDownloadServiceCallback.Stub() {
        @Override
        public void onStatusChanged(int status) throws RemoteException {
            Message msg = new Message();
            msg.what = ON_STATUS_CHANGED;
            msg.arg1 = status;
            Logger.d(TAG, "callback: onStatusChanged(), status=" + status);
            mHandler.sendMessage(msg);

            Intent intent = new Intent();
            intent.putExtra("status", status);
            intent.setAction(STATUS_CHANGED_INTENT);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onReceivedError(int errorCode) throws RemoteException {
            // The error code is not clamped or filtered; any value, including negative ones,
            // reaches the handler and the broadcast.
            Logger.v(TAG, "SCDownloadListener.onReceivedError(erroNum):",
                    errorCode);
            Message msg = new Message();
            msg.what = ON_RECEIVED_ERROR;
            msg.arg1 = errorCode;
            Logger.d(TAG, "callback: onReceivedError(), errorCode=" + errorCode);
            mHandler.sendMessage(msg);

            Intent intent = new Intent();
            intent.putExtra("received_error", errorCode);
            intent.setAction(RECEIVED_ERROR_INTENT);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onProgressChanged(int percent) throws RemoteException {
            Logger.v("SCDownloadListener.onProgressChanged(percent):" + percent);
            // Clamps the percentage into 0..99: 120 becomes 99, -5 becomes 0, and 42 passes
            // unchanged; the handler (arg1) and the broadcast both receive the same clamped value.
            if (percent > MAX_PROGRESS_VALUE) {
                percent = MAX_PROGRESS_VALUE;
            }
            percent = Math.max(0, percent);
            mHandler.sendMessage(mHandler.obtainMessage(ON_PROGRESS_CHANGED, percent, 0));

            Intent intent = new Intent();
            intent.putExtra("progress", percent);
            intent.setAction(PROGRESS_CHANGED_INTENT);
            mContext.sendBroadcast(intent);
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        // The callback is registered before fileDownload is called, so no status or progress
        // report from the new download can be missed.
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            mFileDownloadServiceIf = IFileDownloadService.Stub
                    .asInterface(binder);
            // Returning here skips the removal of the timeout at the end, so BIND_SERVICE_TIME_OUT
            // still fires and the bind-timeout dialog appears after 10 seconds.
            if (mFileDownloadServiceIf == null) {
                Logger.e(TAG, "mFileDownloadServiceIf == null");
                return;
            }
            try {
                // コールバックを登録する
                Logger.d(TAG, "mFileDownloadServiceIf.registerCallback()");
                mFileDownloadServiceIf.registerCallback(mCallback);

                // ファイルのダウンロード処理を実行する
                Logger.d(TAG, "mFileDownloadServiceIf.fileDownload(), url="
                        + mUrl);
                mFileDownloadServiceIf.fileDownload(mUrl);

                // ダウンロード開始通知を表示する
                mProgress = 0;
                // Builds the ongoing download notification starting at "0%". FLAG_ONGOING_EVENT
                // keeps the user from clearing it, and tapping it opens SysUpdate. It is kept in
                // mDlNotification so update() can rewrite the percent text later.
                Resources resources = getResources();
                mDlNotification = new Notification(
                        android.R.drawable.stat_sys_download,
                        resources
                                .getString(R.string.downloading_versionup_image_notify_ticker),
                        System.currentTimeMillis());
                mDlNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                mDlNotification.contentView = new RemoteViews(getPackageName(),
                        R.layout.sysupdate_download_notify);

                mDlNotification.contentView.setImageViewResource(
                        R.id.sysupdate_download_status_icon,
                        android.R.drawable.stat_sys_download);
                mDlNotification.contentView.setTextViewText(
                        R.id.sysupdate_download_status_text,
                        resources
                                .getString(R.string.downloading_versionup_image_notify_title));
                mDlNotification.contentView.setTextViewText(
                        R.id.sysupdate_download_percent_text,
                        mProgress + "%");
                mDlNotification.contentIntent = PendingIntent.getActivity(mContext, 0,
                        new Intent(mContext, SysUpdate.class), 0);

                mDlNotificationManager = (NotificationManager) mContext
                        .getSystemService(NOTIFICATION_SERVICE);
                // update() and the cancel calls use the same id,
                // SysUpdate.NOTIFY_VERSION_UP_IMAGE_DOWNLOADING, so they all act on this one
                // notification.
                mDlNotificationManager.notify(
                        SysUpdate.NOTIFY_VERSION_UP_IMAGE_DOWNLOADING,
                        mDlNotification);

            } catch (RemoteException e) {
                // A RemoteException from registerCallback or fileDownload skips the rest of the
                // notification setup, but control still reaches the timeout removal below, so no
                // dialog is shown for it.
                e.printStackTrace();
            }
            // サービスと接続されたので、タイムアウト処理を削除する
            mHandler.removeMessages(BIND_SERVICE_TIME_OUT);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes onDestroy skip unregisterCallback on a dead binder;
            // unbindService is still called there.
            mFileDownloadServiceIf = null;
            Logger.d(TAG, "onServiceDisconnected()");
        }
    };

    /**
     * The Handler is created during field initialisation, so it runs on the looper of the thread
     * that constructs the service, the main thread; all notification and dialog work goes through
     * here.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case ON_STATUS_CHANGED:
                    int status = msg.arg1;
                    Logger.d(TAG,
                            "handleMessage <----- ON_STATUS_CHANGED, status="
                                    + status);
                    // Only DOWNLOAD_FINISHED acts here: it cancels the downloading notification
                    // and then shows the success dialog. DOWNLOADING returns before
                    // super.handleMessage, and other values such as NOT_STARTED or DOWNLOAD_ERROR
                    // fall out of the switch unhandled; errors reach the user through
                    // ON_RECEIVED_ERROR instead.
                    switch (status) {
                        case STATUS_DOWNLOADING:
                            return;
                        case STATUS_DOWNLOAD_FINISHED:
                            update(status, -1, -1, ON_STATUS_CHANGED, -1, "");
                            Logger.d(TAG, "DOWNLOAD_SUCCESS!");
                            showAlertDialog(VUP_SUCCESS_DLG_ID);
                            break;
                    }
                    break;
                case ON_RECEIVED_ERROR:
                    Logger.d(TAG, "handleMessage <----- ON_RECEIVED_ERROR");
                    // The code is stored in the field because showAlertDialog reads it from there
                    // to look up the error text.
                    mReceivedErrorCode = msg.arg1;
                    update(-1, mReceivedErrorCode, -1, ON_RECEIVED_ERROR, -1, "");
                    Logger.d(TAG, "DOWNLOAD ERROR!");
                    showAlertDialog(RECEIVE_ERROR_DIALOG_ID);
                    break;
                case ON_PROGRESS_CHANGED:
                    Logger.d(TAG, "handleMessage <----- ON_PROGRESS_CHANGED");
                    // Any progress report marks the status as downloading; mStatus is written only
                    // here.
                    mStatus = STATUS_DOWNLOADING;
                    update(mStatus, -1, msg.arg1, ON_PROGRESS_CHANGED, -1, "");
                    break;
                // There is no break, so BIND_SERVICE_TIME_OUT falls through into
                // UNBIND_SERVICE_TIME_OUT: a bind timeout logs both lines, shows the bind-timeout
                // dialog and then reaches the default break.
                case BIND_SERVICE_TIME_OUT:
                    Logger.d(TAG, "handleMessage <----- BIND_SERVICE_TIME_OUT");
                case UNBIND_SERVICE_TIME_OUT:
                    Logger.d(TAG, "handleMessage <----- UNBIND_SERVICE_TIME_OUT");
                    showAlertDialog(BIND_TIME_OUT_DIALOG_ID);
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The branch depends only on kind, and of the other arguments only status and progress are
     * read. The progress branch rewrites the percent text and reposts under the same id, which
     * replaces the notification shown; a finished status or an error cancels it.
     */
    private void update(int status, int errCode, int progress, int kind,
            int networkFlag, String title) {
        switch (kind) {
            case ON_PROGRESS_CHANGED:
                Logger.d(TAG, "Update Notification");
                // This relies on mDlNotification and mDlNotificationManager having been set in
                // onServiceConnected; progress messages come only from mCallback, which is
                // registered there before the notification is built.
                mDlNotification.contentView.setTextViewText(
                        R.id.sysupdate_download_percent_text,
                        progress + "%");
                mDlNotificationManager.notify(SysUpdate.NOTIFY_VERSION_UP_IMAGE_DOWNLOADING, mDlNotification);
                break;
            case ON_STATUS_CHANGED:
                if (status == STATUS_DOWNLOAD_FINISHED) {
                    mDlNotificationManager
                            .cancel(SysUpdate.NOTIFY_VERSION_UP_IMAGE_DOWNLOADING);
                }
                break;
            case ON_RECEIVED_ERROR:
                mDlNotificationManager
                        .cancel(SysUpdate.NOTIFY_VERSION_UP_IMAGE_DOWNLOADING);
                break;
            default:
                break;
        }
    }

    /**
     * Posts a notification that an update image exists; tapping it reopens SysUpdate through
     * ACTION_MAIN, with FLAG_ACTIVITY_NEW_TASK because it starts from a non-activity context.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent. Nothing is posted when
     * Config.isHoneycombOs() is true, and mDlNotificationManager must already be set.
     */
    private void showSysUpdateNotificationOnQuit() {
        if (!Config.isHoneycombOs()) {
            Notification notification = new Notification(
                    R.drawable.download_system_notify, mContext
                            .getText(R.string.exist_versionup_image_notify_ticker),
                    System.currentTimeMillis());
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(mContext.getPackageName(),
                    "jp.co.welrirel.apps.verupapp2.SysUpdate");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(
                    mContext,
                    0,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            notification.setLatestEventInfo(mContext, mContext
                    .getText(R.string.exist_versionup_image_notify_title),
                    mContext.getText(R.string.exist_versionup_image_notify_message),
                    contentIntent);
            mDlNotificationManager.notify(
                    SysUpdate.NOTIFY_VERSION_UP_EXISTS, notification);
        }
    }

    /**
     * Fetches the NotificationManager when onServiceConnected never did, for example after a bind
     * timeout, then clears the success, error and downloading notifications.
     */
    private void cancelSysUpdateNotificationOnQuit() {
        if (mDlNotificationManager == null) {
            mDlNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        mDlNotificationManager
                .cancel(SysUpdate.VUP_DOWNLOAD_SUCCESS_NOTIFICATION_ID);
        mDlNotificationManager
                .cancel(SysUpdate.VUP_DOWNLOAD_ERROR_NOTIFICATION_ID);
        mDlNotificationManager
                .cancel(SysUpdate.NOTIFY_VERSION_UP_IMAGE_DOWNLOADING);
    }

    /**
     * Looks up the title and message for an error code through MessageManager.CONTENT_URI, passing
     * the code as the selection string. It returns column 0 and column 1 of the first row, or null
     * when there is no cursor or no row; the cursor is closed on both paths.
     */
    private String[] getMessageFromMW(int errcode) {
        String[] res = null;
        String[] info = {
                "", ""
        };
        Cursor cur = getContentResolver().query(MessageManager.CONTENT_URI, null,
                String.valueOf(errcode), null,
                null);
        if (cur != null) {
            if (cur.moveToNext()) {
                info[0] = cur.getString(0);
                info[1] = cur.getString(1);
                cur.close();
                return info;
            } else {
                cur.close();
            }
        }
        return res;
    }

    /**
     * All dialogs are non-cancelable, so only OK closes them. Each uses TYPE_SYSTEM_ALERT because
     * a service has no activity window to attach a dialog to.
     */
    private void showAlertDialog(int id) {
        AlertDialog dlg = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case VUP_SUCCESS_DLG_ID:
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(R.string.downloadmanager_app_vup_success_title);
                builder.setMessage(R.string.downloadmanager_app_vup_success_message);
                builder.setPositiveButton(R.string.sysupdate_app_btn_ok,
                        new DialogInterface.OnClickListener() {
                            // Starts VerupStart in a new task, which is needed from a service
                            // context, and then stops this service.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                final String packageName =
                                        "jp.co.welrirel.apps.verupapp2";
                                final String classNameMainActivity =
                                        packageName + ".VerupStart";
                                intent.setClassName(packageName,
                                        classNameMainActivity);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                stopSelf();
                            }
                        });
                builder.setCancelable(false);
                dlg = builder.create();
                dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dlg.show();

                break;
            case RECEIVE_ERROR_DIALOG_ID:
                // When the lookup returns null, no dialog is shown and nothing here calls
                // stopSelf, so the service keeps running after the error.
                String[] mes = getMessageFromMW(mReceivedErrorCode);
                if (mes != null) {
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle(mes[0]);
                    builder.setMessage(mes[1]);
                    builder.setPositiveButton(
                            R.string.sysupdate_app_btn_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Logger.d(TAG,
                                            "RECEIVE_ERROR_DIALOG -----> onClick");
                                    dialog.dismiss();
                                    // The cancel runs first because it also sets
                                    // mDlNotificationManager, which
                                    // showSysUpdateNotificationOnQuit needs; the new notification
                                    // is posted after the old ones are cleared.
                                    cancelSysUpdateNotificationOnQuit();
                                    showSysUpdateNotificationOnQuit();
                                    stopSelf();
                                }
                            });
                    builder.setCancelable(false);
                    dlg = builder.create();
                    dlg.getWindow().setType(
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dlg.show();
                }
                break;
            case RESPONSE_TIME_OUT_DIALOG_ID:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.system_error_title);
                builder.setMessage(R.string.system_error_message);
                builder.setPositiveButton(R.string.sysupdate_app_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                Logger.d(TAG,
                                        "RESPONSE_TIME_OUT_DIALOG -----> onClick");
                                dialog.dismiss();
                                cancelSysUpdateNotificationOnQuit();
                                showSysUpdateNotificationOnQuit();
                                stopSelf();
                            }
                        });
                builder.setCancelable(false);
                dlg = builder.create();
                dlg.getWindow().setType(
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dlg.show();
                break;
            case BIND_TIME_OUT_DIALOG_ID:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.system_error_title);
                builder.setMessage(R.string.system_error_message);
                builder.setPositiveButton(R.string.sysupdate_app_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                Logger.d(TAG,
                                        "BIND_TIME_OUT_DIALOG -----> onClick");
                                dialog.dismiss();
                                cancelSysUpdateNotificationOnQuit();
                                showSysUpdateNotificationOnQuit();
                                stopSelf();
                            }
                        });
                builder.setCancelable(false);
                dlg = builder.create();
                dlg.getWindow().setType(
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dlg.show();
                break;
        }
    }

    /**
     * Called from onDestroy; removes every 'what' code this handler uses, whether or not it is
     * pending.
     */
    private void rmMsgFromHandler() {
        // ハンドラーからメッセージを削除する
        mHandler.removeMessages(ON_STATUS_CHANGED);
        mHandler.removeMessages(ON_RECEIVED_ERROR);
        mHandler.removeMessages(ON_PROGRESS_CHANGED);
        mHandler.removeMessages(RESPONSE_TIME_OUT);
        mHandler.removeMessages(BIND_SERVICE_TIME_OUT);
        mHandler.removeMessages(UNBIND_SERVICE_TIME_OUT);
        mHandler.removeMessages(ON_DOWNLOAD_SERVICE_CONNECTED);
    }
}
