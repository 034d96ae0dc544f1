/*
 * Handles the boot-completed broadcast by comparing the firmware version last saved through
 * FirmwareInfo with the installed system version, and posts the update-available notification when
 * the saved one is newer.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.bsfw.sysupdate.Config;
import jp.co.welrirel.bsfw.utils.Log;

public class FirmwareUpdateNotificationReceiver extends BroadcastReceiver {
	private static final String TAG = FirmwareUpdateNotificationReceiver.class.getName();
	
	/**
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			Log.e(TAG, "action is null ");
        } else { 
            Log.v(TAG, "received intent: action=" + action + ".");

            // Any other action is only logged.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                onBootCompleted(context);
            }
        }
	}
	
	/**
	 * 起動完了時、保存されたバージョンが新しければバージョンアップ有り通知を出す。
	 * 
	 * @param context コンテキスト
	 */
	public static void onBootCompleted(Context context) {
		
		// If nothing was stored, the version is null and isNewVersion returns false, so no
		// notification is posted.
		String recVersion = FirmwareInfo.getStoredFirmwareInfo(context).getVersion();
		String localVersion = Config.getSystemVersion(context);
		
		if(FirmwareInfo.isNewVersion(recVersion, localVersion)){
			SCFirmwareUpdateCheckNotification.setNotification(context);
		}
		
    }

}
