/*
 * Service that runs firmware checks one at a time on a single HandlerThread. Binder clients call
 * checkFirmware, which posts a CheckFirmwareRun at the front of the queue so it runs next;
 * onStartCommand, fired by the timer receiver, posts one at the back with an
 * SCFirmwareUpdateCheckNotification callback. Every posted run is kept in requests so onDestroy
 * can cancel them all and stop the thread. getStoredFirmwareInfo returns the map last stored by a
 * successful check.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Map;

import jp.co.welrirel.bsfw.serversync.service.WifiStateObservable;
import jp.co.welrirel.util.logger.Logger;

/**
 * ファームウェアバージョン情報チェックServiceクラス<br>
 */
public class CheckFirmwareService extends Service {

    private static final String TAG = CheckFirmwareService.class.getSimpleName();
    private Handler mCheckFirmwareHandler;
    private HandlerThread mCheckFirmwareHandlerThread
            = new HandlerThread("CheckFirmwareThread");

    /**
     * Runs are added on each successful post and never removed here, so abort also calls cancel on
     * runs that have already finished.
     */
    private ArrayList<CheckFirmwareRun> requests = new ArrayList<CheckFirmwareRun>();

    //ファームウェア情報取得サービスバインダクラス
    private final ISCCheckFirmwareService.Stub mBinder = new ISCCheckFirmwareService.Stub() {

        @Override
        public boolean checkFirmware(ISCCheckFirmwareCallback cb) throws RemoteException {
            return doCheckFirmware(cb);
        }

        @Override
        public Map<String, String> getStoredFirmwareInfo() {
            FirmwareInfo fi = FirmwareInfo.getStoredFirmwareInfo(getBaseContext());
            return fi.getMap();
        }
    };

    //ファームウェア情報取得サービス作成時処理
    @Override
    public void onCreate() {
        // a cancel from the service that ran before this one is over
        WifiStateObservable.clearCancel();
        // The thread must be started before its looper is taken for the handler.
        mCheckFirmwareHandlerThread.start();
        mCheckFirmwareHandler = new Handler(mCheckFirmwareHandlerThread.getLooper());
    }

    //ファームウェア情報取得サービス終了時処理
    @Override
    public void onDestroy() {
        abort();
    }

    //ファームウェア情報取得サービスバインド処理
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //ファームウェア情報取得サービス開始処理
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.v(TAG, "onStartCommand(): " + intent);
        try {
            enqueueCheckFirmwareRequest(new SCFirmwareUpdateCheckNotification(this));
        } catch (RemoteException e) {
            Logger.e(TAG, "onStartCommand(): enqueue failed!");
            e.printStackTrace();
        }

        // Not restarted after being killed; the next timer broadcast starts a new check.
        return START_NOT_STICKY;
    }

    //ファームウェア情報取得サービス処理
    public synchronized boolean doCheckFirmware(ISCCheckFirmwareCallback callback) throws RemoteException {
        CheckFirmwareRun firmware = new CheckFirmwareRun(this, callback);
        boolean ret;
        // A client request jumps ahead of queued timer checks but does not interrupt a check
        // already running.
        ret = mCheckFirmwareHandler.postAtFrontOfQueue(firmware);
        if (!ret) {
            Logger.e(TAG, "doCheckFirmware(): post failed!!");
        } else {
            requests.add(firmware);
        }
        return ret;
    }

    //ファームウェア情報取得リクエストエンキュー
    public synchronized boolean enqueueCheckFirmwareRequest(ISCCheckFirmwareCallback callback)
            throws RemoteException {
        CheckFirmwareRun firmware = new CheckFirmwareRun(this, callback);
        boolean ret;
        ret = mCheckFirmwareHandler.post(firmware);
        if (!ret) {
            Logger.e(TAG, "enqueueCheckFirmwareRequest(): post failed!!");
        } else {
            requests.add(firmware);
        }
        return ret;
    }

    //実行中・待機中のリクエストをキャンセルしスレッドを終了する
    // Synchronized with the two request methods: binder threads add to requests while this walks it.
    private synchronized void abort() {
        Logger.v(TAG, "abort()");
        // The cancel signal is cleared again in the onCreate of the next instance.
        WifiStateObservable.notifyCancel();

        for (CheckFirmwareRun r : requests) {
            try {
                // Caught per run so one failing cancel does not stop the loop from reaching the
                // others.
                r.cancel();
            }
            catch (NetworkOnMainThreadException e) {
                //TODO このまま握りつぶして大丈夫かよく判断する
            }
        }
        // Quitting the looper drops runs still queued; the handler is nulled only when quit
        // succeeds.
        if (mCheckFirmwareHandlerThread.quit()) {
            mCheckFirmwareHandler = null;
        }
    }
}
