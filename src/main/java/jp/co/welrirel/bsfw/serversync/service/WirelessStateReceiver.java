/*
 * Listens for connectivity-change broadcasts and logs each one's extras and network details. When
 * the network type chosen at construction reports CONNECTED, it wakes the threads waiting in
 * WifiStateObservable. WifiStateObservable.waitWifiReady registers an instance built with WIFI for
 * the length of its wait and unregisters it afterwards. notifyReady only wakes those waiters,
 * which then recheck the active network themselves.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

import jp.co.welrirel.bsfw.utils.Log;

/**
 * Wi-FiとMobileネットワーク状態変更通知
 *
 */
public class WirelessStateReceiver extends BroadcastReceiver {
	private static final String LogTag = "WirelessStateReceiver";


	/**
	 * Stays -1 when the constructor gets any other value; then no broadcast calls notifyReady and
	 * the receiver only logs.
	 */
	private int type = -1;
	static final int MOBILE = 1;
	static final int WIFI = 0;

	public WirelessStateReceiver(int type) {
		if (type != WIFI && type != MOBILE) {
			Log.e(LogTag, "set illegal type value");
		} else {
			this.type = type;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Broadcastを受信したことをログ出力
			Log.d(LogTag, "=====================================================================================");
			Log.d(LogTag, "CONNECTIVITY_ACTION received: " + intent.toString());
			Log.d(LogTag, "=====================================================================================");
			handleConnectivityAction(context, intent);
		}
	}

	private void handleConnectivityAction(Context context, Intent intent) {
		// Extrasの取得とダンプ
		Bundle b = intent.getExtras();
		// Each extra is logged as key::value before the network info is examined.
		Set<String> ks = b.keySet();
		Iterator<String> it = ks.iterator();
		while (it.hasNext()) {
			final String k = it.next();
			final String m = k + "::" + b.get(k);
			Log.d(LogTag, m);
		}

		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if( networkInfo != null ) {
			printNetworkInfo("NetworkInfo", networkInfo);
			if( networkInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
				// WIFI_STATE_CHANGED履歴
				Log.d(LogTag, "  type=WIFI");
				printWiFiConnection(context);
				// A CONNECTED Wi-Fi event wakes waiters only for a receiver built with WIFI; other
				// states, such as CONNECTING, are only logged.
				if(type == WIFI && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
					Log.d(LogTag, "Network is connected and notifyReady()");
					WifiStateObservable.notifyReady();
				}
			} else if( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {
				// MOBILE_STATE_CHANGED履歴
				Log.d(LogTag, "  type=MOBILE");
				// The MOBILE counterpart of the Wi-Fi branch; it calls the same notifyReady
				// wakeup.
				if(type == MOBILE && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
					Log.d(LogTag, "Network is connected and notifyReady()");
					WifiStateObservable.notifyReady();
				}
			} else {
				Log.d(LogTag, "  type is unknown : " + networkInfo.getTypeName());
			}
			// DetailedStateの履歴
			String detailedState = networkInfo.getDetailedState()+"";
			Log.d(LogTag, "DetailedState=" + detailedState);
		}
	}


	/**
	 * Static and null-tolerant; logs the info, its state and its type name under the given label.
	 */
	static void printNetworkInfo(String label,NetworkInfo n) {
		if( n != null ) {
			NetworkInfo.State state = n.getState();
			String typename = n.getTypeName();
			Log.d(LogTag, label + ":" + n);
			Log.d(LogTag, label + "::State: " + state);
			Log.d(LogTag, label + "::TypeName: " + typename);
		} else {
			Log.d(LogTag, label + " is null");
		}
	}
	

	/**
	 * Logs the SSID and BSSID that the Wi-Fi service reports for its current connection.
	 */
	void printWiFiConnection(Context context) {
		WifiManager wm = (WifiManager)
		context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		String ssid = info.getSSID();
		String bssid = info.getBSSID();
		Log.d(LogTag, "Conected SSID:" + ssid + ", bssid:" + bssid);
	}
}
