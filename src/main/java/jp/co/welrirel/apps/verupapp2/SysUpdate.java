/*
 * Runs the system update screen: on start it binds a firmware-check service and a file-download
 * service, and once both are connected it decides whether an image is ready to install, an update
 * is already known, or the server must be asked. Each outcome is shown as a numbered managed
 * dialog whose buttons start the install activity, start DLStatusUpdateService with the download
 * URL, or finish. Service results and all timeouts arrive as mHandler messages, so dialog changes
 * run on the main thread. A version file in the app's data directory records which version a
 * partial download belongs to, so a later run can offer to resume it.
 */
package jp.co.welrirel.apps.verupapp2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import jp.co.welrirel.bsfw.serversync.firmware.FirmwareInfo;
import jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback;
import jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareService;
import jp.co.welrirel.bsfw.sysupdate.Config;
import jp.co.welrirel.bsfw.sysupdate.download.FileDownloadService;
import jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService;
import jp.co.welrirel.util.logger.Logger;

public class SysUpdate extends Activity {

	/**********************************************************************
	 * 
	 * Definition for Class
	 * 
	 **********************************************************************/

	public static final String VERUPAPP_PACKAGENAME = "jp.co.welrirel.apps.verupapp2";
	/**
	 * Target of the install step; runVersionUp starts VerupStart through its class object rather
	 * than through these strings.
	 */
	public static final String VERUPAPP_CLASSNAME = "jp.co.welrirel.apps.verupapp2.VerupStart";

	/**
	 * Results of getSoftwareUpdateStatus: AVAILABLE means the stored server version is newer than
	 * the local one, READY means the image file is already on /sdcard, UNAVAILABLE means neither.
	 */
	private static final int SOFTWARE_STATUS_UPDATE_AVAILABLE = 1;
	private static final int SOFTWARE_STATUS_UPDATE_UNAVAILABLE = 2;
	private static final int SOFTWARE_STATUS_UPDATE_READY = 3;

	/**
	 * Dialog ids are passed to showDialog and dispatched in onCreateDialog; each id must stay
	 * unique, and this one sits apart from the 0 to 16 sequence below.
	 */
	private static final int TIME_OUT_DIALOG_ID = 8;
	/**
	 * In milliseconds: a bind or unbind gets 10 s before the system error dialog appears, and a
	 * firmware check gets 30 s before the network error dialog appears.
	 */
	private static final int BIND_TIMEOUT_TIME = 10000;
	private static final int RESPONSE_TIMEOUT_TIME = 30000;

	/**
	 * Notification ids; onStart cancels 401, 403 and 404 on entry, and onStop may post 401 again
	 * when an update was found but not acted on.
	 */
	static final int NOTIFY_VERSION_UP_EXISTS = 401;
	static final int NOTIFY_VERSION_UP_IMAGE_DOWNLOADING = 402;
	static final int VUP_DOWNLOAD_SUCCESS_NOTIFICATION_ID = 403;
	static final int VUP_DOWNLOAD_ERROR_NOTIFICATION_ID = 404;

	/**
	 * The version file appears twice, as File objects for writeVercheck and as a path string for
	 * the read and delete helpers; both forms must name the same file.
	 */
	private static final File VERCHECK_DIR = new File(
			"/data/data/jp.co.welrirel.apps.verupapp2/verup");

	private static final String VER_CHECK_DIR_PATH = "/data/data/jp.co.welrirel.apps.verupapp2/verup";
	private static final String VER_CHECK_FILE_NAME = "verchk";
	private static final String VER_CHECK_FILE = VER_CHECK_DIR_PATH + "/"
			+ VER_CHECK_FILE_NAME;

	private static final File VERCHECK_FILE = new File(VERCHECK_DIR,
			VER_CHECK_FILE_NAME);

	// Variables for Handler Messages.
	private static final int BIND_CHECK_SERVICE_TIME_OUT = -990;
	/**
	 * Message codes are negative so they cannot collide with other what values; rmMsgFromHandler
	 * must list every code that is ever posted with a delay.
	 */
	private static final int UNBIND_CHECK_SERVICE_TIME_OUT = -989;
	private static final int ON_CHECK_TIME_OUT = -987;
	private static final int ON_CHECK_FIRMWARE_FINISHED = -984;
	private static final int ON_SERVICE_CONNECTED = -983;

	private static final int BIND_DOWNLOAD_SERVICE_TIME_OUT = -993;
	private static final int UNBIND_DOWNLOAD_SERVICE_TIME_OUT = -992;

	private static final String TAG = "SysUpdate";

	private static final int UPDATE_CONFIRM_DIALOG_ID = 0;
	private static final int NETWORK_CONFIRM_DIALOG_ID = 1;
	private static final int NOT_UPDATE_DIALOG_ID = 2;
	private static final int DLM_RUN_CONFIRM_DIALOG_ID = 3;
	private static final int DLM_ERROR_DIALOG_ID = 4;
	private static final int UPDATE_PROGRESS_DIALOG_ID = 5;
	private static final int UPDATE_RESTART_DIALOG_ID = 6;
	private static final int NETWORK_ERROR_DIALOG_ID = 7;
	private static final int RECEIVE_ERROR_DIALOG_ID = 9;
	private static final int USB_MOUNTED_DIALOG_ID = 10;
	private static final int LIC_DIALOG_ID = 11;
	private static final int RESUME_DIALOG_ID = 12;
	private static final int ICS_VUP_DIALOG_ID = 13;
	private static final int ICS_LIC_DIALOG_ID = 14;
	private static final int ICS_UPDATE_CONFIRM_DIALOG_ID = 15;

	private static final int AC_ERROR_DIALOG_ID = 16;

	private static final String CONTENT_AUTHORITY = "jp.co.welrirel.messagemanager.MessageManager";

	/*****************************************************************************
	 * 
	 * Definition for Object
	 * 
	 *****************************************************************************/

	private boolean mDialogButtonClickFlag = false;
	/**
	 * Download URL handed to DLStatusUpdateService; filled either from stored firmware info in
	 * getSoftwareUpdateStatus or by the check callback, and runDLM does nothing while it is null.
	 */
	private String mUrl = null;
	private Context mContext = null;
	/**
	 * hasUpdate and needNotificationOnQuit together decide whether onStop posts the update
	 * notification; every path that hands off to a download or install clears
	 * needNotificationOnQuit so the notification is not posted.
	 */
	private boolean hasUpdate = false;
	private boolean needNotificationOnQuit = false;
	private NotificationManager mNotificationManager = null;
	/**
	 * Kept only as references to the last created license and resume dialogs.
	 */
	private Dialog mIcsLicDialog = null;
	private Dialog mResumeDialog = null;
	/**
	 * Value of BatteryManager.EXTRA_PLUGGED from the latest battery broadcast; 0 means the device
	 * runs on battery, and the download confirm dialog refuses to continue in that case.
	 */
	private int mBatteryType = 0;
	private BroadcastReceiver mPowerIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The extra defaults to 0 when absent, so a missing value is treated as not plugged
			// in.
			mBatteryType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			Logger.d(TAG, "BatteryManager.EXTRA_PLUGGED : " + mBatteryType);
		}
	};

	/**********************************************************************
	 * 
	 * Object for Service
	 * 
	 **********************************************************************/
	// SCCheckFirmwareService
	private ISCCheckFirmwareService mSCCheckFirmwareServiceIf;

	/**
	 * Receives the server check result over binder, so it does not touch dialogs itself; it hands
	 * the result to mHandler to be processed on the main thread.
	 */
	private ISCCheckFirmwareCallback mSCCheckFirmwareCallback = new ISCCheckFirmwareCallback.Stub() {

		public void onFinished(boolean result, String url, String version,
				int errorCode) throws RemoteException {
			Logger.d(TAG, "onFinished(), result=" + result,
					", url=" + url + ", version=" + version + ", ErrorCode="
					+ errorCode);

			// Only the boolean result travels in the message; version and error code are logged
			// and dropped.
			Message message = new Message();
			message.what = SysUpdate.ON_CHECK_FIRMWARE_FINISHED;
			Bundle b = new Bundle();
			b.putBoolean("result", result);
			message.setData(b);

			// The URL is stored before the message is sent so the handler, and later runDLM, see
			// the server's URL.
			mUrl = url;
			mHandler.sendMessage(message);
		}
	};

	/**
	 * Both connections publish the same ON_SERVICE_CONNECTED message; the handler starts the
	 * update check only when both interfaces are set, whichever service connects last.
	 */
	private ServiceConnection mSCCheckFirmwareConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.d(TAG, "onServiceConnected: " + name);

			mSCCheckFirmwareServiceIf = ISCCheckFirmwareService.Stub
					.asInterface(service);
			if (mSCCheckFirmwareServiceIf == null) {
				Logger.e(TAG, "mSCCheckFirmwareServiceIf == null");
			} else {
				// A successful bind cancels its own 10 s bind timeout so the system error dialog
				// is not shown.
				mHandler.removeMessages(BIND_CHECK_SERVICE_TIME_OUT);
				// The check is skipped if a connected message is already queued, so two quick
				// connections produce one queued message rather than two.
				if (mHandler.hasMessages(ON_SERVICE_CONNECTED) == false) {
					mHandler.sendEmptyMessage(ON_SERVICE_CONNECTED);
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			Logger.d(TAG, "onServiceDisconnected: " + name);
			// Clearing the interface makes the ON_SERVICE_CONNECTED check fail until the service
			// reconnects.
			mSCCheckFirmwareServiceIf = null;
			mHandler.removeMessages(UNBIND_CHECK_SERVICE_TIME_OUT);
		}
	};

	// FileDownloadService
	private IFileDownloadService mFileDownloadServiceIf;

	private ServiceConnection mFileDownloadConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.d(TAG, "onServiceConnected: " + name);

			mFileDownloadServiceIf = IFileDownloadService.Stub
					.asInterface(service);
			if (mFileDownloadServiceIf == null) {
				Logger.e(TAG, "mFileDownloadServiceIf == null");
			} else {
				mHandler.removeMessages(BIND_DOWNLOAD_SERVICE_TIME_OUT);
				if (mHandler.hasMessages(ON_SERVICE_CONNECTED) == false) {
					mHandler.sendEmptyMessage(ON_SERVICE_CONNECTED);
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			Logger.d(TAG, "onServiceDisconnected: " + name);
			// Like the check connection, the interface is cleared and the pending unbind timeout
			// is cancelled.
			mFileDownloadServiceIf = null;
			mHandler.removeMessages(UNBIND_DOWNLOAD_SERVICE_TIME_OUT);
		}
	};

	/**********************************************************************
	 * 
	 * Object
	 * 
	 **********************************************************************/
	private Button mOkButtonDlConfirm = null;
	/**
	 * Positive buttons captured in onPrepareDialog for the download confirm and license dialogs.
	 */
	private Button mOkButtonLicConfirm = null;

	/**********************************************************************
	 * 
	 * Handler
	 * 
	 **********************************************************************/
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Any bind or unbind that did not complete within BIND_TIMEOUT_TIME lands here and
			// shows the generic system error dialog.
			case BIND_CHECK_SERVICE_TIME_OUT:
			case BIND_DOWNLOAD_SERVICE_TIME_OUT:
			case UNBIND_CHECK_SERVICE_TIME_OUT:
			case UNBIND_DOWNLOAD_SERVICE_TIME_OUT:
				Logger.d(TAG, "handleMessage: "
						+ "BIND/UNBIND_SERVICE_TIME_OUT");
				showDialog(TIME_OUT_DIALOG_ID);
				break;
			// Posted 30 s after checkFirmware is called; if the callback arrives first, the
			// finished case removes it.
			case ON_CHECK_TIME_OUT:
				Logger.d(TAG, "handleMessage:ON_CHECK_TIME_OUT");
				showDialog(NETWORK_ERROR_DIALOG_ID);
				break;
			case ON_CHECK_FIRMWARE_FINISHED:
				boolean result = msg.getData().getBoolean("result");
				// A pending timeout means the answer came in time, so the timeout is simply
				// cancelled; otherwise the timeout has already fired and its dialog must be taken
				// down.
				if (mHandler.hasMessages(ON_CHECK_TIME_OUT)) {
					mHandler.removeMessages(ON_CHECK_TIME_OUT);
				} else {
					// the time-out may already have shown the network error dialog
					try {
						// dismissDialog throws IllegalArgumentException when that dialog was never
						// shown, which is ignored here.
						dismissDialog(NETWORK_ERROR_DIALOG_ID);
					} catch (IllegalArgumentException ex) {
					}
				}
				// removeDialog, not dismissDialog, so the progress dialog is built fresh the next
				// time it is shown.
				removeDialog(UPDATE_PROGRESS_DIALOG_ID);

				if (result) {
					// The status is read again after the check because the check service may have
					// stored new firmware info; any status other than AVAILABLE, READY included,
					// shows the no-update dialog.
					int updateStatus = getSoftwareUpdateStatus();
					if (SOFTWARE_STATUS_UPDATE_AVAILABLE == updateStatus) {
						checkDLM();
					} else {
						showDialog(NOT_UPDATE_DIALOG_ID);
					}

				} else {
					showDialog(NETWORK_ERROR_DIALOG_ID);
				}

				break;
			// Example: the check service connects first, the message is handled with the download
			// interface still null and nothing happens; when the download service connects the
			// message is posted again and both are set, so checkSoftwareUpdateStatus runs once.
			case ON_SERVICE_CONNECTED:
				Logger.d(TAG, "handleMessage:ON_SERVICE_CONNECTED");
				// the check runs once both services are connected, as its dialogs use both
				if (mSCCheckFirmwareServiceIf != null && mFileDownloadServiceIf != null) {
					checkSoftwareUpdateStatus();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Title and message for RECEIVE_ERROR_DIALOG_ID, filled by getTitleAndMessageByErrorNum before
	 * that dialog is created.
	 */
	private String mDialogTitle = "";
	private String mDialogMessage = "";

	/**********************************************************************
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 **********************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// On Honeycomb OS this activity only forwards to a separate update activity and never sets
		// its own layout; onPause then finishes it.
		if (Config.isHoneycombOs()) {
			Intent intent = new Intent();

			String packageName = "jp.co.welrirel.gpapps_mt2";
			String className = "jp.co.welrirel.exapps.sysupdate.SysUpdate";

			intent.setClassName(packageName, className);
			startActivity(intent);
		} else {
			setContentView(R.layout.sysupdate);
		}

		Logger.d(TAG, "onCreate()");
	}

	/**********************************************************************
	 * @see android.app.Activity#onResume()
	 **********************************************************************/
	@Override
	protected void onResume() {
		// Registering for the sticky ACTION_BATTERY_CHANGED broadcast delivers the current plug
		// state right away, so mBatteryType is current before any dialog asks for it.
		super.onResume();
		// onPause unregisters it, so each resume registers it again
		registerReceiver(mPowerIntentReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	/**********************************************************************
	 * @see android.app.Activity#onStart()
	 **********************************************************************/
	@Override
	protected void onStart() {
		super.onStart();
		// Binding starts the whole flow: once both services connect, the handler runs
		// checkSoftwareUpdateStatus.
		if (!Config.isHoneycombOs()) {
			bindService();
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Any earlier update or download result notification is removed while the screen is
			// open.
			mNotificationManager.cancel(NOTIFY_VERSION_UP_EXISTS);
			mNotificationManager.cancel(VUP_DOWNLOAD_SUCCESS_NOTIFICATION_ID);
			mNotificationManager.cancel(VUP_DOWNLOAD_ERROR_NOTIFICATION_ID);
		}
		Logger.d(TAG, "onStart()");
	}

	/**********************************************************************
	 * @see android.app.Activity#onStop()
	 **********************************************************************/
	@Override
	protected void onStop() {
		super.onStop();
		if (!Config.isHoneycombOs()) {
			// Unbinding posts unbind timeouts, and rmMsgFromHandler right after removes every
			// pending message, those included, so no dialog is shown for a stopped activity.
			unbindService();
			rmMsgFromHandler();

			// The notification lets the user come back to an update that was found but neither
			// downloaded nor installed in this visit.
			if (hasUpdate && needNotificationOnQuit) {
				showSysUpdateNotificationOnQuit();
				needNotificationOnQuit = false;
			}
		}
		Logger.d(TAG, "onStop()");
	}

	/**********************************************************************
	 * @see android.app.Activity#onPause()
	 **********************************************************************/

	protected void onPause() {
		super.onPause();
		// On Honeycomb OS the forwarding activity has been started, so this one ends as soon as it
		// leaves the foreground.
		if (Config.isHoneycombOs()) {
			finish();
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is caught and printed.
		if (mPowerIntentReceiver != null) {
			try {
				unregisterReceiver(mPowerIntentReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Logger.d(TAG, "onPause()");
	}

	/**********************************************************************
	 * @see android.app.Activity#onDestroy()
	 **********************************************************************/

	protected void onDestroy() {
		super.onDestroy();
	}

	/**********************************************************************
	 * 
	 * private methods
	 * 
	 **********************************************************************/
	/**
	 * checkSoftwareUpdateStatus.
	 */
	private void checkSoftwareUpdateStatus() {
		// Order matters: a ready image goes straight to install, a known update goes to the
		// download checks, and only then is storage and network checked before asking to query the
		// server.
		int updateStatus = getSoftwareUpdateStatus();
		Logger.d(TAG, "checkSoftwareUpdateStatus(), updateStatus = "
				+ updateStatus);
		if (SOFTWARE_STATUS_UPDATE_READY == updateStatus) {
			runVersionUp();
		} else if (SOFTWARE_STATUS_UPDATE_AVAILABLE == updateStatus) {
			checkDLM();
		} else if (!checkFsWritable()) {
			// not detect USB
			showDialog(USB_MOUNTED_DIALOG_ID);
		} else if (isNetworkActive()) {
			showDialog(UPDATE_CONFIRM_DIALOG_ID);
		} else {
			showDialog(NETWORK_CONFIRM_DIALOG_ID);
		}
	}

	/**********************************************************************
	 * @see checkSoftwareUpdateStatus()
	 **********************************************************************/
	private int getSoftwareUpdateStatus() {
		// Besides returning a status, this sets hasUpdate, needNotificationOnQuit and, for
		// AVAILABLE, mUrl, so callers rely on those fields being fresh after the call.
		int updateStatus;

		// A complete image at /sdcard/firmware.nb0 wins over any version comparison; its mere
		// existence yields READY.
		File file = new File("/sdcard", "firmware.nb0");
		if (file.exists()) {
			hasUpdate = true;
			needNotificationOnQuit = true;
			updateStatus = SOFTWARE_STATUS_UPDATE_READY;
		} else {
			if (existNewVersion(this)) {
				hasUpdate = true;
				needNotificationOnQuit = true;
				// The URL comes from the stored firmware info, so a download can start without a
				// new server check.
				mUrl = FirmwareInfo.getStoredFirmwareInfo(mContext).getUrl();
				Logger.d(TAG, "hasUpdate=true, url=" + mUrl);
				updateStatus = SOFTWARE_STATUS_UPDATE_AVAILABLE;
			} else {
				hasUpdate = false;
				needNotificationOnQuit = false;
				updateStatus = SOFTWARE_STATUS_UPDATE_UNAVAILABLE;
			}
		}

		return updateStatus;
	}

	/**********************************************************************
	 * Compares the stored server firmware version with the local one.
	 * @see getSoftwareUpdateStatus()
	 **********************************************************************/
	public static boolean existNewVersion(Context context) {
		// Both versions are strings; which one counts as newer is decided by
		// FirmwareInfo.isNewVersion.
		String serverVersion = FirmwareInfo.getStoredFirmwareInfo(context)
				.getVersion();
		String localVersion = Config.getSystemVersion(context);
		Logger.d(TAG, "serverVersion=" + serverVersion
				+ ", localVersion=" + localVersion);
		return FirmwareInfo.isNewVersion(serverVersion, localVersion);
	}

	/**
	 * create dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused until removed; unknown ids return null.
		Dialog dialog = null;
		Logger.d(TAG, "onCreateDialog() id=" + id);
		// Most buttons share one flag: the first click sets it and later clicks on any flagged
		// button do nothing until onPrepareDialog or onCreateDialog resets it.
		Logger.d(TAG, "mDialogButtonClickFlag = " + mDialogButtonClickFlag);

		switch (id) {

		// Confirms asking the server: OK calls checkFirmware, arms the 30 s response timeout and
		// shows the progress dialog; Cancel finishes.
		case UPDATE_CONFIRM_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_info).setTitle(
					R.string.sysupdate_app_dlg_update_confirm_title).setMessage(
					R.string.sysupdate_app_dlg_update_confirm_message)
					.setCancelable(false).setPositiveButton(
							R.string.sysupdate_app_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										try {
											// This call relies on onServiceConnected having set
											// the interface, which the handler ensures before
											// showing this dialog; a RemoteException is printed
											// and the timeout still fires later.
											mSCCheckFirmwareServiceIf
													.checkFirmware(mSCCheckFirmwareCallback);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
										mHandler.sendEmptyMessageDelayed(
												SysUpdate.ON_CHECK_TIME_OUT,
												RESPONSE_TIMEOUT_TIME);
										showDialog(UPDATE_PROGRESS_DIALOG_ID);
									}
								}
							}).setNegativeButton(
							R.string.sysupdate_app_btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										finish();
									}
								}
							}).create();
			// Reset after building so the new dialog's buttons respond; the same reset follows
			// each flagged dialog below.
			mDialogButtonClickFlag = false;
			break;
		// Shown when no active network is available before a check; the only button finishes the
		// activity.
		case NETWORK_CONFIRM_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.sysupdate_app_dlg_network_confirm_message)
					.setCancelable(false).setTitle(
							R.string.sysupdate_app_dlg_network_confirm_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.sysupdate_app_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										finish();
									}
								}
							}).create();
			mDialogButtonClickFlag = false;
			break;

		case NOT_UPDATE_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.sysupdate_app_dlg_not_update_title).setMessage(
					R.string.sysupdate_app_dlg_not_update_message).setCancelable(
					false).setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.sysupdate_app_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										finish();
									}
								}
							}).create();
			mDialogButtonClickFlag = false;
			break;
		// Confirms starting the download; OK first requires a power source, then either offers to
		// resume a partial file or starts a fresh download.
		case DLM_RUN_CONFIRM_DIALOG_ID:
			LayoutInflater li = LayoutInflater.from(this);
			View checkBoxView = li.inflate(R.layout.download_dialog, null);
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.sysupdate_app_dlg_dlm_run_confirm_title).setView(
					checkBoxView).setCancelable(false).setIcon(
					android.R.drawable.ic_dialog_info).setPositiveButton(
					R.string.sysupdate_app_btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mDialogButtonClickFlag == false) {
								mDialogButtonClickFlag = true;
								dialog.dismiss();
								// not plugged in to a power source
								if (mBatteryType == 0) {
									showDialog(AC_ERROR_DIALOG_ID);
								} else {
									// Resume is offered only when the temporary file exists and
									// the version file matches the stored server version;
									// otherwise both are removed so the new download starts clean.
									if(existTmpFile() && checkVercheckFile()){
										Logger.d(TAG, "Exist tmp file");
										showDialog(RESUME_DIALOG_ID);
									}else{
										Logger.d(TAG, "Not exist tmp file");
										clearVercheckFile();
										deleteTmpFile();
										runDLM();
									}
								}
							}
						}
					}).setNegativeButton(R.string.sysupdate_app_btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mDialogButtonClickFlag == false) {
								mDialogButtonClickFlag = true;
								dialog.dismiss();
								// Declining the download shows the restart notice, whose OK
								// finishes the activity.
								showDialog(UPDATE_RESTART_DIALOG_ID);
							}
						}
					}).create();
			mDialogButtonClickFlag = false;
			break;

		// Shown by checkDLM when no network is active for the download.
		case DLM_ERROR_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.sysupdate_app_dlg_dlm_error_message)
					.setCancelable(false).setTitle(
							R.string.sysupdate_app_dlg_dlm_error_title).setIcon(
							android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.sysupdate_app_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										finish();
									}
								}

							}).create();
			mDialogButtonClickFlag = false;
			break;

		// Has no buttons and cannot be cancelled; only the finished handler case or the activity
		// ending removes it.
		case UPDATE_PROGRESS_DIALOG_ID:
			LayoutInflater li2 = LayoutInflater.from(this);

			LinearLayout progressDialogLayout = (LinearLayout) li2.inflate(
					R.layout.check_update_progress_dialog, null);
			dialog = new AlertDialog.Builder(this).setView(
					progressDialogLayout).setCancelable(false).create();
			break;

		case UPDATE_RESTART_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.sysupdate_app_dlg_update_restart_message)
					.setCancelable(false).setTitle(
							R.string.sysupdate_app_dlg_update_restart_title)
					.setPositiveButton(R.string.sysupdate_app_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										finish();
									}
								}
							}).create();
			mDialogButtonClickFlag = false;
			break;

		case NETWORK_ERROR_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.sysupdate_app_dlg_network_error_message)
					.setCancelable(false).setIcon(
							android.R.drawable.ic_dialog_alert).setTitle(
							R.string.sysupdate_app_dlg_network_error_title)
					.setPositiveButton(R.string.sysupdate_app_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										finish();
									}
								}
							}).create();
			mDialogButtonClickFlag = false;
			break;

		// The title and message come from resources at creation time through getMessageForTimeOut.
		case TIME_OUT_DIALOG_ID:
			String[] bindTimeOutMessage = getMessageForTimeOut();
			dialog = new AlertDialog.Builder(this).setTitle(
					bindTimeOutMessage[0]).setMessage(bindTimeOutMessage[1])
					.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(
							false).setPositiveButton(
							R.string.sysupdate_app_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Logger.d(TAG,
											"BIND_TIME_OUT_DIALOG onClick");
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										finish();
									}
								}
							}).create();
			mDialogButtonClickFlag = false;
			break;

		// Uses whatever mDialogTitle and mDialogMessage hold when first created; the managed
		// dialog keeps that text until removed.
		case RECEIVE_ERROR_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setTitle(mDialogTitle)
					.setMessage(mDialogMessage).setIcon(
							android.R.drawable.ic_dialog_alert).setCancelable(
							false).setPositiveButton(
							R.string.sysupdate_app_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Logger.d(TAG,
											"RECEIVE_ERROR_DIALOG onClick");
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										finish();
									}
								}
							}).create();
			mDialogButtonClickFlag = false;
			break;

		// Shown when /sdcard cannot be created or written; the only button finishes.
		case USB_MOUNTED_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.sysupdate_app_dlg_usb_mounted_message)
					.setCancelable(false).setIcon(
							android.R.drawable.ic_dialog_alert).setTitle(
							R.string.sysupdate_app_dlg_usb_mounted_title)
					.setPositiveButton(R.string.sysupdate_app_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										finish();
									}
								}
							}).create();
			mDialogButtonClickFlag = false;
			break;
		// Shows a license page loaded from a URL in a string resource; OK just closes the dialog
		// and does not touch the click flag.
		case LIC_DIALOG_ID:
			WebView wv = new WebView(this);
			wv.loadUrl(getResources().getString(R.string.sysupdate_app_lic_url));
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
			});
			wv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog = new AlertDialog.Builder(this).setCancelable(
					false).setTitle(
					R.string.sysupdate_app_lic_confirmation_title).setView(wv)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.sysupdate_app_btn_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			mDialogButtonClickFlag = false;
			break;

		// Offered when a matching partial download exists: Yes keeps the temporary file and
		// version file and starts the download, No deletes both first so the download starts over.
		case RESUME_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.sysupdate_app_dlg_dlm_run_confirm_title)
					.setMessage(R.string.sysupdate_app_dlg_resume).setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.sysupdate_app_btn_yes, //  yes
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Logger.d(TAG, "(Yes)mDialogButtonClickFlag = " + mDialogButtonClickFlag);
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										runDLM();	
									}
								}
							}).setNegativeButton(R.string.sysupdate_app_btn_no,
							new DialogInterface.OnClickListener() {//	no
								public void onClick(DialogInterface dialog, int which) {
									Logger.d(TAG, "(No)mDialogButtonClickFlag = " + mDialogButtonClickFlag);
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										clearVercheckFile();
										deleteTmpFile();
										runDLM();
									}
								}
							}
					).create();
					mResumeDialog = dialog;
			mDialogButtonClickFlag = false;
			break;

		// Yes leads on to the license dialog, No shows the restart notice.
		case ICS_VUP_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.sysupdate_app_dlg_dlm_run_confirm_title).setMessage(
					R.string.sysupdate_app_ics_confirmation_message).setCancelable(
					false).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(
					R.string.sysupdate_app_btn_yes,//yes
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mDialogButtonClickFlag == false) {
								mDialogButtonClickFlag = true;
								dialog.dismiss();
								showDialog(ICS_LIC_DIALOG_ID);
							}
						}
					}).setNegativeButton(R.string.sysupdate_app_btn_no,//no
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mDialogButtonClickFlag == false) {
								mDialogButtonClickFlag = true;
								dialog.dismiss();
								showDialog(UPDATE_RESTART_DIALOG_ID);
							}
						}
					}).create();
			mDialogButtonClickFlag = false;
			break;

		// Agree repeats the resume-or-fresh-download choice of the download confirm dialog but
		// skips the power check and does not touch the click flag.
		case ICS_LIC_DIALOG_ID:
			WebView ics_wv = new WebView(this);
			ics_wv.loadUrl(getResources().getString(R.string.sysupdate_app_ics_lic_url));
			ics_wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
			});
			ics_wv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog = new AlertDialog.Builder(this).setCancelable(
					false).setTitle(
					R.string.sysupdate_app_dlg_dlm_run_confirm_title).setView(ics_wv)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.sysupdate_app_btn_agree,//agree
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if(existTmpFile() && checkVercheckFile()){
										Logger.d(TAG, "Exist tmp file");
										showDialog(RESUME_DIALOG_ID);
									}else{
										Logger.d(TAG, "Not exist tmp file or Not same vercheck file");
										clearVercheckFile();
										deleteTmpFile();
										runDLM();										
									}
								}
							}).setNegativeButton(R.string.sysupdate_app_btn_cancel,//cancel
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mDialogButtonClickFlag == false) {
								mDialogButtonClickFlag = true;
								dialog.dismiss();
								showDialog(UPDATE_RESTART_DIALOG_ID);
							}
						}
					}).create();
			mIcsLicDialog = dialog;
			mDialogButtonClickFlag = false;
			Logger.d(TAG, "ICS_LIC_DIALOG_ID mDialogButtonClickFlag = "
					+ mDialogButtonClickFlag);
			break;

		// Same server check as UPDATE_CONFIRM_DIALOG_ID, with a checkbox whose state is written to
		// Config.setIcsServer before the check runs.
		case ICS_UPDATE_CONFIRM_DIALOG_ID:
			LayoutInflater layouti = LayoutInflater.from(this);
			View cBoxView = layouti.inflate(
					R.layout.update_confirm_dialog, null);

			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.sysupdate_app_dlg_update_confirm_title).setView(
					cBoxView).setCancelable(false).setIcon(
					android.R.drawable.ic_dialog_info).setPositiveButton(
					R.string.sysupdate_app_btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mDialogButtonClickFlag == false) {
								mDialogButtonClickFlag = true;
								dialog.dismiss();
								try {
									mSCCheckFirmwareServiceIf
											.checkFirmware(mSCCheckFirmwareCallback);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								mHandler.sendEmptyMessageDelayed(
										SysUpdate.ON_CHECK_TIME_OUT,
										RESPONSE_TIMEOUT_TIME);
								showDialog(UPDATE_PROGRESS_DIALOG_ID);
							}
						}
					}).setNegativeButton(R.string.sysupdate_app_btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mDialogButtonClickFlag == false) {
								mDialogButtonClickFlag = true;
								dialog.dismiss();
								finish();
							}
						}
					}).create();

			CheckBox checkBoxIcsConfirm = (CheckBox) cBoxView
					.findViewById(R.id.id_checkbox);

			checkBoxIcsConfirm
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							Logger.d(TAG, "onCheckedChanged: isChecked="
									+ isChecked);

							if (isChecked) {
								// Each change of the box is written straight to Config, so the
								// value in effect is the one set at the moment OK is pressed.
								Config.setIcsServer(true);
							} else {
								Config.setIcsServer(false);
							}
						}
					});
			// The box and Config both start unchecked each time this dialog is built.
			checkBoxIcsConfirm.setChecked(false);
			Config.setIcsServer(false);

			mDialogButtonClickFlag = false;
			break;
		// Shown when the device is not plugged in at download time; OK finishes.
		case AC_ERROR_DIALOG_ID: 
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.sysupdate_app_ac_check_error_message)
					.setCancelable(false).setIcon(
							android.R.drawable.ic_dialog_alert).setTitle(
							R.string.sysupdate_app_dlg_dlm_error_title)
					.setPositiveButton(R.string.sysupdate_app_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mDialogButtonClickFlag == false) {
										mDialogButtonClickFlag = true;
										dialog.dismiss();
										finish();
									}
								}
							}).create();
			mDialogButtonClickFlag = false;
			break;
		}

		return dialog;
	}
	
	/**
	 * onPrepareDialog.<br />
	 * @param id (Dialog ID)
	 * @param dialog (Dialog object)
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {

		Logger.d(TAG, "onPrepareDialog() id = " + id + " dialog = " + dialog);
		Logger.d(TAG, "mDialogButtonClickFlag = " + mDialogButtonClickFlag);
		// a dialog shown again, the one kept since its first show, answers its buttons again
		mDialogButtonClickFlag = false;
		// Button references are only available after the dialog has been created, which is why
		// they are taken here.
		if(id == DLM_RUN_CONFIRM_DIALOG_ID){
			mOkButtonDlConfirm = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
		}
		if(id == LIC_DIALOG_ID){
			mOkButtonLicConfirm = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
		}
		
	}

	/**
	 * checkDLM.
	 */
	private void checkDLM() {
		// Checks run in this order: writable storage, a download already in progress, then
		// network.
		if (!checkFsWritable()) {
			showDialog(USB_MOUNTED_DIALOG_ID);
		} else {
			try {
				// A download already running means nothing is left to ask, so the activity
				// finishes quietly with the quit notification suppressed.
				int status = mFileDownloadServiceIf.getDownloadStatus();
				Logger.d(TAG, "mFileDownloadServiceIf = "
						+ mFileDownloadServiceIf);
				if (status == FileDownloadService.DOWNLOAD_WORKING) {
					Logger
							.d(TAG,
									"status = FileDownloadService.DOWNLOAD_WORKING");
					needNotificationOnQuit = false;
					finish();
					return;
				}
			} catch (Exception e) {
				Logger.e(TAG, e, new Object[] { "FileDownloadService.getDownloadStatus() exception" });
			}
			if (isNetworkActive()) {
				showDialog(DLM_RUN_CONFIRM_DIALOG_ID);
			} else {
				showDialog(DLM_ERROR_DIALOG_ID);
			}
		}
	}

	/**
	 * Runs only when DLStatusUpdateService is not already running and a URL is known; in every
	 * case the activity finishes at the end.
	 */
	private void runDLM() {
		if (!isDLServiceRunning() && mUrl != null) {

			// The progress screen is started before the service so the user sees download progress
			// right away.
			Intent progressIntent = new Intent();
			String className = "jp.co.welrirel.apps.verupapp2.DownloadProgressActivity";
			progressIntent.setClassName(this, className);
			startActivity(progressIntent);
			try {
				// The version file records which server version this download belongs to; a later
				// resume checks it against the stored version, and a write failure is only
				// printed.
				writeVercheck(FirmwareInfo.getStoredFirmwareInfo(mContext)
						.getVersion());

			} catch (IOException e) {
				e.printStackTrace();
			}

			Logger.v(TAG, "starting DlStatusUpdateService!");

			// Handing off to the service means the quit notification is no longer needed.
			needNotificationOnQuit = false;
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(this, DLStatusUpdateService.class);
			// The service receives the URL under the "url" extra.
			serviceIntent.putExtra("url", mUrl);
			startService(serviceIntent);
		} else if (isDLServiceRunning()) {
			Logger.e(TAG, "DL service is running!");
		} else {
			Logger.e(TAG, "url is null!");
		}
		finish();
	}

	/**
	 * isNetworkActive.
	 * 
	 * @return boolean
	 */
	private boolean isNetworkActive() {
		// True only when an active network exists and reports itself available; a null active
		// network counts as no network.
		boolean conn = true;
		final String LOGTAG = "isNetworkActive";

		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			Logger.d(TAG, LOGTAG, "true");
		} else {
			Logger.d(TAG, LOGTAG, "false");
			conn = false;
		}

		return conn;
	}

	/**
	 * runVersionUp.
	 * <p>
	 * version up. <br/>
	 * <li>start the versionup app in a new task and finish this activity. <br/>
	 */

	private void runVersionUp() {
		Intent intent = new Intent();
		// The install activity takes over, so no quit notification is posted and the version file
		// is cleared.
		needNotificationOnQuit = false;
		clearVercheckFile();
		intent.setClass(this, VerupStart.class);

		// NEW_TASK lets the install activity run independently of this activity, which finishes
		// right after.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * rmMsgFromHandler.
	 * <p>
	 * remove the pending messages from mHandler. <br/>
	 */
	private void rmMsgFromHandler() {
		// Every delayed or queued message code is removed so none can show a dialog after onStop.
		mHandler.removeMessages(BIND_DOWNLOAD_SERVICE_TIME_OUT);
		mHandler.removeMessages(UNBIND_DOWNLOAD_SERVICE_TIME_OUT);
		mHandler.removeMessages(BIND_CHECK_SERVICE_TIME_OUT);
		mHandler.removeMessages(UNBIND_CHECK_SERVICE_TIME_OUT);

		mHandler.removeMessages(ON_CHECK_TIME_OUT);
		mHandler.removeMessages(ON_CHECK_FIRMWARE_FINISHED);
		mHandler.removeMessages(ON_SERVICE_CONNECTED);
	}

	/**
	 * bindService.
	 * <p>
	 * bind to SCCheckFirmwareService and FileDownloadService. <br/>
	 */
	private void bindService() {
		Logger.d(TAG, "bindService()");

		try {
			// Services are found by an intent whose action is the interface's class name.
			Intent intentFWCK = new Intent(
					ISCCheckFirmwareService.class.getName());
			bindService(intentFWCK, mSCCheckFirmwareConnection,
					Context.BIND_AUTO_CREATE);
			// Each bind arms its own 10 s timeout, cancelled by that connection's
			// onServiceConnected; a failed bind therefore ends in the system error dialog.
			mHandler.sendEmptyMessageDelayed(BIND_CHECK_SERVICE_TIME_OUT,
					BIND_TIMEOUT_TIME);

			Intent intentFWDL = new Intent(
					IFileDownloadService.class.getName());
			bindService(intentFWDL, mFileDownloadConnection,
					Context.BIND_AUTO_CREATE);
			mHandler.sendEmptyMessageDelayed(BIND_DOWNLOAD_SERVICE_TIME_OUT,
					BIND_TIMEOUT_TIME);

		} catch (Exception e) {
			Logger.e(TAG, e, new Object[] { "bindService exception" });
		}
	}

	/**
	 * unbindService.
	 * <p>
	 * unbind from SCCheckFirmwareService and FileDownloadService. <br/>
	 */
	private void unbindService() {

		Logger.d(TAG, "unbindService()");

		try {
			// Each unbind arms a timeout that onServiceDisconnected would cancel, but onStop
			// removes them all right after this returns.
			if (mSCCheckFirmwareConnection != null) {
				Logger.d(TAG, "unbindService(mSCCheckFirmwareConnection)");
				unbindService(mSCCheckFirmwareConnection);
				mHandler.sendEmptyMessageDelayed(
						UNBIND_CHECK_SERVICE_TIME_OUT, BIND_TIMEOUT_TIME);
			}

			if (mFileDownloadConnection != null) {
				Logger.d(TAG, "unbindService(mFileDownloadConnection)");
				unbindService(mFileDownloadConnection);
				mHandler.sendEmptyMessageDelayed(
						UNBIND_DOWNLOAD_SERVICE_TIME_OUT, BIND_TIMEOUT_TIME);
			}
		} catch (Exception e) {
			Logger.e(TAG, e, new Object[] { "unbindService exception" });
		}
	}

	/**
	 * getMessageForTimeOut
	 * 
	 * @return String[]
	 */
	private String[] getMessageForTimeOut() {
		// Returns the title at index 0 and the message at index 1, as the timeout dialog reads
		// them.
		String[] message = { "", "" };

		message[0] = getResources().getString(R.string.system_error_title);
		message[1] = getResources().getString(R.string.system_error_message);

		return message;
	}

	/**
	 * getTitleAndMessageByErrorNum
	 * 
	 * @param errorNum
	 */
	private void getTitleAndMessageByErrorNum(int errorNum) {
		// Queries the message content provider with the error number as the selection string and
		// reads title and message from columns 0 and 1 of the first row.
		Uri uri = Uri.parse("content://" + CONTENT_AUTHORITY + "/");
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(uri, null, Integer.toString(errorNum),
				null, null);

		if (cursor != null && cursor.moveToNext()) {
			mDialogTitle = cursor.getString(0);
			mDialogMessage = cursor.getString(1);
		} else {
			// When no row is found the previous title and message are kept.
			Logger.d(TAG, "not title and message when the errorNum is ",
					errorNum);
		}
	}

	/**
	 * checkFsWritable
	 * 
	 * @return boolean
	 */
	private boolean checkFsWritable() {
		// /sdcard counts as writable only if it exists or can be created, is a directory and
		// allows writing.
		boolean fsWritable = false;
		String path = "/sdcard";

		if (path != null) {
			Logger.d(TAG, "SCConfig.getPATH_Software(): ", path);
			File update = new File(path);
			boolean success = true;
			// A missing directory is created with mkdirs; if that fails the result is false.
			if (!update.exists()) {
				success = update.mkdirs();

			}
			if (success && update.isDirectory() && update.canWrite()) {
				fsWritable = true;
			}
		} else {
			Logger.e(TAG, "SCConfig.getPATH_Software() returns null.");
			fsWritable = false;
		}
		return fsWritable;
	}

	private boolean isDLServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		boolean isRunning = false;
		// Scans every running service for DLStatusUpdateService by class name; the first match
		// ends the loop.
		for (ActivityManager.RunningServiceInfo info : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(
					DLStatusUpdateService.class.getName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	private void showSysUpdateNotificationOnQuit() {
		// The notification reopens this activity in a new task; FLAG_CANCEL_CURRENT replaces any
		// earlier pending intent with request code 0.
		if (!Config.isHoneycombOs()) {
			// setup a application intent
			Notification notification = new Notification(
					R.drawable.download_system_notify,
					mContext.getText(R.string.exist_versionup_image_notify_ticker),
					System.currentTimeMillis());

			// intent execute by click a notification
			Intent startSysUpdate = new Intent(Intent.ACTION_MAIN);
			startSysUpdate.setClassName(mContext.getPackageName(),
					"jp.co.welrirel.apps.verupapp2.SysUpdate");
			startSysUpdate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					0, startSysUpdate, PendingIntent.FLAG_CANCEL_CURRENT);

			notification.setLatestEventInfo(
					mContext,
					mContext.getText(R.string.exist_versionup_image_notify_title),
					mContext.getText(R.string.exist_versionup_image_notify_message),
					contentIntent);

			// notify
			mNotificationManager.notify(NOTIFY_VERSION_UP_EXISTS, notification);
		}

	}

	/**
	 * True when the partial download file /sdcard/firmware.nb0.tmp exists, the marker of an
	 * interrupted download.
	 */
	private boolean existTmpFile() {
		boolean ret = false;
		String tmpFilepath = "/sdcard/firmware.nb0.tmp";
		File tmpfile = new File(tmpFilepath);

		if (tmpfile.exists()) {
			ret = true;
		}
		Logger.v(TAG, "tmpFilepath == " + tmpFilepath);
		Logger.v(TAG, "existTmpFile == " + ret);
		return ret;

	}

	/**
	 * Removes the partial download file if present; a failed delete is only logged.
	 */
	private static void deleteTmpFile() {
		String tmpFilepath = "/sdcard/firmware.nb0.tmp";
		File tmpfile = new File(tmpFilepath);

		if (tmpfile == null) {
			Logger.v(TAG, "file == null");
		} else {
			if (tmpfile.exists()) {
				if (!tmpfile.delete()) {
					Logger.v(TAG, "Failed: delete file.");
				}
			} else {
				Logger.v(TAG, "file not found.");
			}
		}
	}

	/**
	 * Recreates the version file holding the given version, creating the directory if needed; the
	 * writer is closed in finally, and an IOException reaches the caller.
	 */
	private boolean writeVercheck(String version) throws IOException {
		boolean ret = true;

		Logger.d(TAG, "writeVercheck version =" + version);
		VERCHECK_DIR.mkdirs();
		VERCHECK_FILE.delete();

		FileWriter vercheck = new FileWriter(VERCHECK_FILE);
		try {
			vercheck.write(version);
		} finally {

			vercheck.close();
		}

		return ret;
	}

	/**
	 * Returns true only when the version file exists and its last line equals the stored server
	 * version.
	 */
	private boolean checkVercheckFile() {
		boolean ret = false;
		File vercheckf = new File(VER_CHECK_FILE);
		if (!vercheckf.exists()) {
			Logger.e(TAG, "vercheckfile does not exist!");
			ret = false;
			return ret;
		} else {
			String version = FirmwareInfo.getStoredFirmwareInfo(mContext).getVersion();
			Logger.d(TAG, "getVersion():" + version);

			try {
				String str;
				FileReader f = new FileReader(VER_CHECK_FILE);
				BufferedReader b = new BufferedReader(f);
				// Each line is compared; a mismatch deletes the file and sets false. Example:
				// lines "A","B" with stored version "A" give true, then false with the file
				// deleted.
				while ((str = b.readLine()) != null) {
					Logger.d(TAG, "vercheckfile = " + str);

					if (str.equals(version)) {
						Logger.d(TAG, "version is same");
						ret = true;
						continue;
					} else {
						Logger.d(TAG, "Version is not same");
						ret = false;
						clearVercheckFile();
					}

				}
				b.close();
			} catch (Exception e) {
				Logger.e(TAG, "file read error:" + VER_CHECK_FILE);
			}
			return ret;
		}

	}

	/**
	 * Returns true when the file is absent or was deleted, false when delete fails.
	 */
	private static boolean clearVercheckFile() {
		boolean ret = true;
		File vcf = new File(VER_CHECK_FILE);
		if (vcf.exists()) {
			try {
				ret = vcf.delete();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;

	}

	/**
	 * Check the image is honeycomb
	 * 
	 * @return boolean
	 */
	private static boolean checkHoneycombImage(Context context) {
		// judge bulid version is 3 or 4
		if (Config.isHoneycombOs()) {// Honeycomb OS
			// get version
			String serverVersion = FirmwareInfo.getStoredFirmwareInfo(context).getVersion();
			// Returns true only on Honeycomb OS when the eighth character of the stored server
			// version is '4'; any other case returns false.
			if (serverVersion != null) {
				char buildVersion = serverVersion.charAt(7);
				Logger.d(TAG, "buildVersion:" + buildVersion);
				if (buildVersion == '4') {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
}
