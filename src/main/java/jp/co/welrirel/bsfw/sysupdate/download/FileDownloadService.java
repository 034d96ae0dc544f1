/*
 * Android service that exposes a binder for starting a firmware download, reading the current
 * status and registering callbacks. fileDownload posts a DownloadRun onto a single handler thread,
 * so requests run one at a time in the order they arrive. Each posted run raises a reference count
 * that holds a partial wake lock and a full Wi-Fi lock while any run is pending, and the run
 * lowers the count when it is done. Status, callback list, connection manager and locks are
 * static, and DownloadRun reports back to all registered clients through the static synchronized
 * broadcast methods.
 */
package jp.co.welrirel.bsfw.sysupdate.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import jp.co.welrirel.bsfw.serversync.SSConnectionManager;
import jp.co.welrirel.bsfw.sysupdate.Config;

/**
 * ファイルダウンロードサービス(ファイルダウンロードの処理を行います)。
 */
public class FileDownloadService extends Service {

	private static final String TAG = FileDownloadService.class.getSimpleName();
	public static final String START_SERVICE = "jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService";

	public static final int DOWNLOAD_RESET = 0; //無効
	public static final int DOWNLOAD_WORKING = 1; //ダウンロード中
	public static final int DOWNLOAD_SUCCESS = 2; //ダウンロード成功
	public static final int DOWNLOAD_ERROR = 3; //ダウンロード失敗

	/**
	 * Static, so DownloadRun can broadcast through the class without a service reference;
	 * RemoteCallbackList drops entries whose client process has died.
	 */
	private static RemoteCallbackList<IFileDownloadServiceCallback> mFileDownloadServiceCallback = new RemoteCallbackList<IFileDownloadServiceCallback>();

	/**
	 * Created in onCreate; static, so every run shares it, and a new service instance replaces it.
	 */
	private static SSConnectionManager mSSConnectionManager;

	private IFileDownloadService.Stub fileDownload = new IFileDownloadService.Stub() {

        @Override
        public void fileDownload(String url) throws RemoteException {
            Log.v(TAG, "fileDownload");

			DownloadRun run = new DownloadRun(Config.FILEDIR_Firmware, Config.FILENAME_Firmware, url, mSSConnectionManager, FileDownloadService.this);

			// post returns false once the thread's looper has quit, and then the count is not
			// raised and the service is not started.
			if (mDownloadHandler.post(run)){
				// Each successful post is paired with the single stopServiceSelf that the run
				// calls at its end.
				startServiceSelf();
			}
        }

        @Override
        public int getDownloadStatus() throws RemoteException {
            Log.v(TAG, "getDownloadStatus");
            return getStatus();
        }

        @Override
        public void registerCallback(IFileDownloadServiceCallback callback) throws RemoteException {
            Log.v(TAG, "registerCallback");
            registerCallbackForSync(callback);
        }

        @Override
        public void unregisterCallback(IFileDownloadServiceCallback callback) throws RemoteException {
            Log.v(TAG, "unregisterCallback");
            unregisterCallbackForSync(callback);
        }

	};

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
		super.onCreate();

		mSSConnectionManager = new SSConnectionManager(getApplicationContext());

		// The thread object belongs to this instance and is started only once; its looper carries
		// all queued runs.
		if(!mDownloadHandlerThread.isAlive()){
			mDownloadHandlerThread.start();
		}
		mDownloadHandler = new Handler(mDownloadHandlerThread.getLooper());

	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		// Quitting the looper drops runs still queued, while a run already executing continues to
		// its end.
		mDownloadHandlerThread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind");

		IBinder binder = null;

		// Only an action equal to the interface's class name gets the binder; any other intent
		// gets null and so no connection. START_SERVICE holds the same name.
		if (IFileDownloadService.class.getName().equals(intent.getAction())) {
			Log.v(TAG, "IFileDownloadService onBind");
			binder = fileDownload;
		}
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	private static PowerManager.WakeLock mWakeLock = null;
	private static WifiManager.WifiLock mWifiLock = null;
	private Handler mDownloadHandler;

	private HandlerThread mDownloadHandlerThread = new HandlerThread("ContentsDLThread");

	private int refService = 0;

	/**
	 * Last status broadcast, one of the DOWNLOAD_ values; clients read it through
	 * getDownloadStatus.
	 */
	private static int mDownloadStatus = DOWNLOAD_RESET;

	private static synchronized void setStatus(int status) {
		mDownloadStatus = status;
	}

	private static synchronized int getStatus() {
		return mDownloadStatus;
	}

	private static synchronized void resetStatus() {
		mDownloadStatus = DOWNLOAD_RESET;
	}

	/**
	 * コールバックを登録する(同期)。
	 * @param cb コールバック
	 */
	public static synchronized void registerCallbackForSync(IFileDownloadServiceCallback cb) {
		Log.v(TAG, "registerCallback");
		mFileDownloadServiceCallback.register(cb);
	}


	/**
	 * コールバックを登録解除する(同期)。
	 * @param cb コールバック
	 */
	public static synchronized void unregisterCallbackForSync(IFileDownloadServiceCallback cb) {
		Log.v(TAG, "unsetListener");
		mFileDownloadServiceCallback.unregister(cb);
	}

	/**
	 * All broadcasts share the class lock, which keeps beginBroadcast and finishBroadcast on the
	 * one callback list from overlapping; a RemoteException from one client is logged and the
	 * other clients are still called.
	 */
	public static synchronized void broadcastProgressChanged(int progress) {
		int N = mFileDownloadServiceCallback.beginBroadcast();
		for (int i = 0 ; i< N ; i++ ){
			try {
				mFileDownloadServiceCallback.getBroadcastItem(i).onProgressChanged(progress);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.d(TAG, "RemoteException");
			}
		}
		mFileDownloadServiceCallback.finishBroadcast();
	}

	public static synchronized void broadcastReceivedError(int errorCode) {
		Log.v(TAG, "postError(onReceivedError) errorCode= "+ errorCode);
		int N = mFileDownloadServiceCallback.beginBroadcast();
		for (int i = 0 ; i< N ; i++ ){
			try {
				mFileDownloadServiceCallback.getBroadcastItem(i).onReceivedError(errorCode);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.d(TAG, "Error: postOnReceivedErrorForBroadcast: RemoteException");
			}
		}
		mFileDownloadServiceCallback.finishBroadcast();
	}

	public static synchronized void broadcastStatusChanged(int status) {
		// Stored first, so getDownloadStatus already returns the new value while the callbacks are
		// being sent.
		setStatus(status);
		int N = mFileDownloadServiceCallback.beginBroadcast();
		for (int i = 0 ; i< N ; i++ ){
			try {
				mFileDownloadServiceCallback.getBroadcastItem(i).onStatusChanged(status);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.d(TAG, "RemoteException");
			}
		}
		mFileDownloadServiceCallback.finishBroadcast();
	}

	/**
	 * サービスの起動
	 */
	public void startServiceSelf() {
		Log.v(TAG, "startServiceSelf");
		setServiceCount(true);
		// 自身のサービスを起動
		startService(new Intent(START_SERVICE));
	}

	/**
	 * サービスの終了
	 */
	public void stopServiceSelf() {

		Log.v(TAG, "stopServiceSelf");

		setServiceCount(false);

		stopSelf();
	}

	/**
	 * カウンタを加減算する処理.
	 * @param on トルー：開始、フォルス：停止
	 */
	synchronized private void setServiceCount(boolean on){
		// wakeロックを確保する
		int ref = -1;
		// Locks are taken only when the count goes from 0 to 1 and released only when it returns
		// to 0. Example: two posted runs give a count of 2; after the first ends the count is 1
		// and both locks stay held, and after the second both are released.
		if (on == true) {
			ref = 1;

			if(0 == refService){
				// Both locks are created once, kept in static fields and reused by later
				// acquisitions.
				if(mWakeLock == null){
					PowerManager pMgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
					mWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FileDownloadService.class.getName());
				}
				if(mWakeLock.isHeld() == false){
					mWakeLock.acquire();
				}

				if(mWifiLock == null){
					WifiManager wMgr = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
					mWifiLock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, FileDownloadService.class.getName());
				}
				if(mWifiLock.isHeld()==false){
					mWifiLock.acquire();
				}
			}
		}
		refService += ref;
		Log.v(TAG, "ref= " +ref+ " refService= "+ refService);
		if(0 == refService){
			if((mWakeLock != null) && (mWakeLock.isHeld() == true)){
				mWakeLock.release();
			}

			if((mWifiLock != null) && (mWifiLock.isHeld() == true)){
				mWifiLock.release();
			}
		}
	}
}
