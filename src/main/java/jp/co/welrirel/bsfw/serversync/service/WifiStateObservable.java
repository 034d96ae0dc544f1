package jp.co.welrirel.bsfw.serversync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import jp.co.welrirel.bsfw.utils.Log;

public class WifiStateObservable {

	
	//==========================================================================
	private static WifiStateObservable instance = new WifiStateObservable();
	private static String LogTag="WifiStateObservable";
	public static long WAIT_TIMEOUT_WIFI_READY = 60000; //1MIN

	
	
	/**
	 * notifyCancel sets this, and clearCancel clears it when a new check service starts, so the
	 * cancel of a service that ended does not reach the waits of the next one.
	 */
	private boolean canceled = false;

	private WifiStateObservable(){}
	public static WifiStateObservable getInstance(){
		return instance;
	}

	private  synchronized void syncNotifyAll() {
		notifyAll();
	}

	private  synchronized void syncNotifyCancelAll() {
		Log.v(LogTag, "notifyCancellAll()");
		this.canceled = true;
		notifyAll();
	}

	private static boolean isWifiSettingOn(Context context) {
		// A missing setting counts as 0, so Wi-Fi is treated as off.
		int wifi_on = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.WIFI_ON, 0);
		return (1 == wifi_on);
	}


	/**
	 * Waits for the Wi-Fi connection when Wi-Fi is on and airplane mode is off.
	 * Mobile connections are not checked.
	 * @param context
	 * @return false if the wait ended without a Wi-Fi connection, otherwise true
	 */
    public static boolean CheckAndWaitForWifiReadyOnlyWifi(Context context) {
        /* 機内モードのチェック & Wifiの接続状態のチェック */
        boolean airPlaneModeOn = false;
        // A null context returns false without waiting.
        if( context == null ) {
            Log.e(LogTag, "context is null");
        } else {
            try {
                // Any nonzero value means airplane mode is on; a missing setting is treated as
                // off.
                airPlaneModeOn = 0 != Settings.System.getInt(
                        context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
            } catch( Settings.SettingNotFoundException e ) {
                Log.e(LogTag, "Setting Not Found Exception!!");
                airPlaneModeOn = false;
            }

            if (isWifiSettingOn(context) && !airPlaneModeOn ) {
            	Log.v(LogTag, "Wifi is on.");
            	 airPlaneModeOn = WifiStateObservable.getInstance().waitWifiReady(context, WifiStateObservable.WAIT_TIMEOUT_WIFI_READY );   
			} else {
				Log.v(LogTag,"Wifi is off");
				// When Wi-Fi is off or airplane mode is on, this returns true without waiting.
				airPlaneModeOn = true;
			}
        }
        return airPlaneModeOn;
    }



	/**
	 * The receiver calls this on every matching CONNECTED broadcast; waiters then recheck the
	 * network themselves.
	 */
	static void notifyReady() {
		WifiStateObservable.getInstance().syncNotifyAll();
	}
	
	public static void notifyCancel() {
		WifiStateObservable.getInstance().syncNotifyCancelAll();
	}

	public static void clearCancel() {
		synchronized (instance) {
			instance.canceled = false;
		}
	}

	private synchronized boolean waitWifiReady(Context context,long millis){
		boolean ret = false;

		long fromMillis = System.currentTimeMillis();
		long toMillis = fromMillis + millis;

		if(canceled) {
			Log.d(LogTag, "timedWait() returns for cancelation");
			return false;
		}

		/* connectivity broadcast registrar */
		BroadcastReceiver wReceiver = new WirelessStateReceiver(WirelessStateReceiver.WIFI);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is registered before the first check while this monitor is held. A notify
		// sent before wait() has to wait for the monitor, so it is not lost.
		context.registerReceiver(wReceiver,filter);


		/* wait wifi connected */
		for (;;) {
			/* check first */
			if (isWifiDataConnectionReady(context)) {
				Log.v(LogTag, "Wifi is connected");
				ret = true;
				break;
			}
			try {
				Log.v(LogTag, "now waiting the chip");
				// The instance is this object, so the monitor is released during the wait. A
				// notify, a timeout, a spurious wakeup or an interrupt all loop back to the
				// recheck.
				// only the time left, so that wakes before the deadline do not lengthen the wait
				WifiStateObservable.getInstance().wait(Math.max(1, toMillis - System.currentTimeMillis()));
			} catch(InterruptedException e) {
			}
			if (canceled) {
				Log.v(LogTag, "timedWait() returns for cancelation");
				break;
			}
			if (toMillis <= System.currentTimeMillis()) {
				Log.v(LogTag, "CheckAndWaitForWifiReady() time out: " + millis);
				break;
			}
		}
		// Every exit from the loop is a break, so the receiver is always unregistered.
		context.unregisterReceiver(wReceiver);
		Log.v(LogTag, "returning from timedWait(millis=" + millis + "): from "
				+ fromMillis + ": "
				+ (System.currentTimeMillis() - fromMillis) + "elapsed.");
		return ret;

	}

	public static boolean isWifiDataConnectionReady(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// Only the active network counts. If mobile is active, this returns false even when Wi-Fi
		// is associated.
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.getState() == NetworkInfo.State.CONNECTED)
			return true;
		return false;
	}

}
