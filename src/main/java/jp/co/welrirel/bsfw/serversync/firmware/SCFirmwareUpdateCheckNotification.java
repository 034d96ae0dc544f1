/*
 * Posts the version-up-available status-bar notification that opens the SysUpdate activity, either
 * from a firmware-check callback or directly through the static setNotification. As an
 * ISCCheckFirmwareCallback.Stub, an instance can be passed as the binder callback to
 * checkFirmware. Its onFinished posts only when the check succeeded and the reported version is
 * newer than Config's system version.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import jp.co.welrirel.bsfw.sysupdate.Config;
import jp.co.welrirel.util.logger.Logger;

class SCFirmwareUpdateCheckNotification extends ISCCheckFirmwareCallback.Stub{
	
	private static final String TAG = "SCFirmwareUpdateCheckNotification";
	/**
	 * Fixed id, so each new post replaces the previous notification instead of adding another.
	 */
	private static final int ID_OF_VERSIONUP_EXIST_NOTIFICATION = 401;
	
	  private Context mContext = null;

	  /**
	   * Private, so instances come only from the context constructor.
	   */
	  private SCFirmwareUpdateCheckNotification(){}

	  /**
	   * コンストラクタ。<BR>
	   * mContext が null の時は Notification を発行しない。
	   */
	  SCFirmwareUpdateCheckNotification(Context context){
	    mContext = context;
	  }
	  
	  /* (非 Javadoc)
	   * @see jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback#onFinished(boolean, java.lang.String, java.lang.String, int)
	   */
	  @Override
	  public void onFinished(boolean result, String url, String version, int errorType) throws RemoteException {

		  Logger.v(TAG, "onFinish(): result=" + result + ", version=" + version + ", url=" + url);
		  // A failed check posts nothing; url is only logged and errorType is not used.
		  if(result){
			  String localVersion = Config.getSystemVersion(mContext);
			  if(FirmwareInfo.isNewVersion(version, localVersion)){
				  if(mContext != null){
					  setNotification(mContext);
				  }
			  }
		  }
	  }
	  
	  /**
	   * バージョンアップ有り通知を出す
	   */
	  static void setNotification(Context context){

		  // honeycombの場合は通知を出さない
		  if(!Config.isHoneycombOs())
		  {
		      NotificationManager notificationManager = 
		        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		     
		      long nowmillis = System.currentTimeMillis();
		      // バージョンアップ起動のintent
		      Intent startSysUpdate = new Intent(Intent.ACTION_MAIN);
		      startSysUpdate.setClassName(
		        context.getPackageName(), "jp.co.welrirel.apps.verupapp2.SysUpdate");
		      // Starts the activity in its own task, which a launch from a non-activity context
		      // needs.
		      startSysUpdate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		      Notification notification =
		        new Notification(
		          jp.co.welrirel.apps.verupapp2.R.drawable.download_system_notify,
		            context.getResources().getString(jp.co.welrirel.apps.verupapp2.R.string.exist_versionup_image_notify_ticker),
		          nowmillis);
		      // FLAG_CANCEL_CURRENT cancels any earlier pending intent matching request code 0 and
		      // this intent before creating the new one.
		      PendingIntent contentIntent =
		        PendingIntent.getActivity(context, 0, startSysUpdate, PendingIntent.FLAG_CANCEL_CURRENT);
		      notification.setLatestEventInfo(context, 
		        context.getResources().getString(jp.co.welrirel.apps.verupapp2.R.string.exist_versionup_image_notify_title),
		        context.getResources().getString(jp.co.welrirel.apps.verupapp2.R.string.exist_versionup_image_notify_message), 
		          contentIntent);
		      notificationManager.notify(ID_OF_VERSIONUP_EXIST_NOTIFICATION, notification);
		  }
	  }

}
