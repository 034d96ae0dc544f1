/*
 * Reports the result of a firmware version update once per service start and then cleans up
 * leftover update files. onStart reads a marker file and compares its lines with the running
 * build's version string: a mismatch counts as success, a match as failure, and a missing marker
 * as a normal boot. Success and failure show a system-alert dialog and broadcast a result action,
 * and every branch queues handler messages that retry file deletions every 500 ms. The deletion
 * flags are shared between the handler cases, and each case calls stopSelf once its own flags and
 * some of the others' are set.
 */
package jp.co.welrirel.apps.verupapp2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

public class VerupNotifyService extends Service {
	private static final String		TAG                        = "VerupApp2";
	private static final boolean		DEBUG                      = false;
	/**
	 * Marker whose presence means an update was attempted; its lines hold the version string that
	 * checkVercheckFile compares with the running build.
	 */
	static final String		VER_CHECK_FILE             = "/data/data/jp.co.welrirel.apps.verupapp2/verup/version";
	private static final String		UPDATE_FILE                = "/mnt/sdcard/firmware.nb0";
	private static final String		UPDATE_FILE_SD             = "/mnt/sdcard2/firmware.nb0";

	private static final String		UPDATE_TMP_FILE            = "/mnt/sdcard/firmware.nb0.tmp";
	private static final String		UPDATE_ICS_FILE               = "/mnt/sdcard/firmware.nb0.ics";
	private static final String		UPDATE_ICSTMP_FILE            = "/mnt/sdcard/firmware.nb0.ics.tmp";
	/*icsvup_check file*/
	static final String		ICSVUP_CHECK_FILE             = "/data/data/jp.co.welrirel.apps.verupapp2/verup/icsvup";

	/**
	 * Handler message codes; MSG_DELETE_VERCHECK_FILE is sent only from the OK button of either
	 * result dialog.
	 */
	private static final int           MSG_DELETE_UPDATE_IMAGE    = 0;
	private static final int           MSG_DELETE_VERCHECK_FILE   = 1;
	private static final int           MSG_DELETE_UPDATE_TMP_IMAGE    = 2;

	/**
	 * Retry delay in milliseconds. A counter rises on every run of a case and the case gives up
	 * once it passes MAX_REPEAT_COUNT, i.e. on its 11th run, about 10 × 500 = 5000 ms after the
	 * first attempt.
	 */
	private static final int           REPEAT_INTERVAL            = 500;
	private static final int           MAX_REPEAT_COUNT           = 10;

	/**
	 * Each flag is true once its file is deleted, was absent, or its case has given up retrying.
	 */
	private boolean                    mIsDeletedSd               = false;
	private boolean                    mIsDeletedSd2              = false;
	private boolean                    mIsDeletedVercheck         = false;
	private boolean                    mIsDeletedTmp             = false;
	private boolean                    mIsDeletedIcsTmp             = false;
	private boolean                    mIsDeletedIcs             = false;
	private int                        mRepeatCountSd             = 0;
	private int                        mRepeatCountVercheck       = 0;
	private int                        mRepeatCountTmp            = 0;

	private Dialog                     mDialog                    = null;

	/**
	 * Returns true only when the block node /dev/block/dm-0 exists; nothing is read from it.
	 */
	private boolean checkEncrypted()
	{
	    boolean ret = false;
	    File dmblock = new File("/dev/block/dm-0");
	    if (dmblock.exists()) {
	        ret = true;
	    }

	    return ret;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		int vercheckCode = checkVercheckFile();
		mRepeatCountSd = 0;
		mRepeatCountVercheck = 0;
		mRepeatCountTmp = 0;
		mIsDeletedSd = false;
		// The second-card copy is only tried when checkEncrypted is true; otherwise it is counted
		// as already done.
		mIsDeletedSd2 = !checkEncrypted();
		mIsDeletedVercheck = false;
		mIsDeletedTmp = false;
		mIsDeletedIcsTmp = false;
		mIsDeletedIcs = false;

		// Only -1 reaches this branch, when the marker's last line equals the current version.
		if (vercheckCode < 0) {
			Log.e(TAG, "system update failure! code=" + vercheckCode);
			showUpdateFailureDialog();
			sendVerupAppDoneMessage(false);
		} else if (vercheckCode == 1) {
			Log.i(TAG, "successful update!");
			showUpdateDoneDialog();
			sendVerupAppDoneMessage(true);
		} else {
			Log.i(TAG, "Normal boot.");
			// A normal boot shows no dialog, so nothing ever sends MSG_DELETE_VERCHECK_FILE;
			// presetting this flag lets the image case stop the service on its own.
			mIsDeletedVercheck = true;
			mClearFileHandler.sendEmptyMessage(MSG_DELETE_UPDATE_IMAGE);
			mClearFileHandler.sendEmptyMessage(MSG_DELETE_UPDATE_TMP_IMAGE);
		}
	}

	private void finalizeService() {
		stopSelf();
	}

	private Handler mClearFileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DELETE_UPDATE_IMAGE:
				File upf = new File(UPDATE_FILE);
				File upf_sd = new File(UPDATE_FILE_SD);
				if (!mIsDeletedSd) {
					if (upf.exists()) {
						// delete() returning false leaves the flag clear, so the file is tried
						// again on the next run.
						mIsDeletedSd = upf.delete();
					} else {
						// file is not exist
						mIsDeletedSd = true;
					}
				}
				if (!mIsDeletedSd2) {
					if (upf_sd.exists()) {
						mIsDeletedSd2 = upf_sd.delete();
					} else {
						// file is not exist
						mIsDeletedSd2 = true;
					}
				}
				mRepeatCountSd++;
				// Past the limit, both copies are marked done even if deletion kept failing,
				// ending the retries.
				if (mRepeatCountSd > MAX_REPEAT_COUNT) {
					mIsDeletedSd = true;
					mIsDeletedSd2 = true;
				}
				if (mIsDeletedSd && mIsDeletedSd2) {
					// While a result dialog is up, this case does not stop the service; the marker
					// case started by the OK button does it later.
					if (mDialog == null || !mDialog.isShowing()) {
						if (mIsDeletedVercheck) {
							finalizeService();
						}
					}
				} else {
					this.sendEmptyMessageDelayed(MSG_DELETE_UPDATE_IMAGE, REPEAT_INTERVAL);
				}
				break;

			case MSG_DELETE_UPDATE_TMP_IMAGE:
				File tmp_upf = new File(UPDATE_TMP_FILE);
				File icstmp_upf = new File(UPDATE_ICSTMP_FILE);
				File ics_upf = new File(UPDATE_ICS_FILE);
				if (!mIsDeletedTmp) {
					if (tmp_upf.exists()) {
						mIsDeletedTmp = tmp_upf.delete();
					} else {
						// file is not exist
						mIsDeletedTmp = true;
					}
				}
				if (!mIsDeletedIcsTmp) {
					if (icstmp_upf.exists()) {
						mIsDeletedIcsTmp = icstmp_upf.delete();
					} else {
						// file is not exist
						mIsDeletedIcsTmp = true;
					}
				}
				if (!mIsDeletedIcs) {
					if (ics_upf.exists()) {
						mIsDeletedIcs = ics_upf.delete();
					} else {
						// file is not exist
						mIsDeletedIcs = true;
					}
				}

				mRepeatCountTmp++;
				// Same give-up rule as the image case, applied to all three temporary files at
				// once.
				if (mRepeatCountTmp > MAX_REPEAT_COUNT) {
					mIsDeletedTmp = true;
					mIsDeletedIcsTmp = true;
					mIsDeletedIcs = true;
				}
				if (mIsDeletedTmp && mIsDeletedIcsTmp && mIsDeletedIcs) {
					// Stops only when the image files and the marker are also done, so finishing
					// this case early does not cut the others short.
					if (mIsDeletedSd && mIsDeletedSd2 && mIsDeletedVercheck) {
						finalizeService();
					}
				} else {
					this.sendEmptyMessageDelayed(MSG_DELETE_UPDATE_TMP_IMAGE, REPEAT_INTERVAL);
				}
				break;

			case MSG_DELETE_VERCHECK_FILE:
				if (!mIsDeletedVercheck) {
					// clearVercheckFile also returns true when the marker is already gone.
					mIsDeletedVercheck = clearVercheckFile();
				}
				mRepeatCountVercheck++;
				if (mRepeatCountVercheck > MAX_REPEAT_COUNT) {
					mIsDeletedVercheck = true;
				}
				if (mIsDeletedVercheck) {
					// This case does not look at the temporary-file flags, so it can stop the
					// service while that case is still retrying.
					if (mIsDeletedSd && mIsDeletedSd2) {
						finalizeService();
					}
				} else {
					this.sendEmptyMessageDelayed(MSG_DELETE_VERCHECK_FILE, REPEAT_INTERVAL);
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Deletions are queued before the broadcast, so cleanup runs on the handler after this method
	 * returns. The action is the package name plus a suffix, e.g. the package name followed by
	 * ".VERSION_UP_SUCCEED".
	 */
	private void sendVerupAppDoneMessage(boolean result) {

		mClearFileHandler.sendEmptyMessage(MSG_DELETE_UPDATE_IMAGE);
		mClearFileHandler.sendEmptyMessage(MSG_DELETE_UPDATE_TMP_IMAGE);

		Intent intent = new Intent();
		String nameOfIntent;

		if (result) {
			nameOfIntent = getPackageName() + ".VERSION_UP_SUCCEED";
		} else {
			nameOfIntent = getPackageName() + ".VERSION_UP_FAILED";
		}

		intent.setAction(nameOfIntent);
		sendBroadcast(intent);

		Log.i(TAG, "Broadcast intent: " + nameOfIntent + " has been sent!");
	}

	/**
	 * Returns 0 when the marker is missing, otherwise a result set by the last line read. Example:
	 * lines "A" then "B" with version "B" give -1; with version "C" they give 1. An empty or
	 * unreadable file leaves 0.
	 */
	private int checkVercheckFile() {
		int ret = 0;
		File vercheckf = new File(VER_CHECK_FILE);
		if (!vercheckf.exists()) {
			Log.e(TAG, "vercheckfile does not exist!");
			ret = 0;
		} else {
			String version;
			try {
				// SystemProperties.get("ro.image.version.sharp") through reflection
				Class<?> sysprop = Class.forName("android.os.SystemProperties");
				Method get = sysprop.getMethod("get", String.class);
				version = (String) get.invoke(null, "ro.image.version.sharp");
				// A null or empty property falls back to the build's incremental version.
				if (version == null || "".equals(version)) {
					version = Build.VERSION.INCREMENTAL;
				}
			} catch (Exception e) {
				// Any reflection failure, such as the class or method not being found, uses the
				// same fallback.
				version = Build.VERSION.INCREMENTAL;
			}
			try {
				FileReader f = new FileReader(VER_CHECK_FILE);
				BufferedReader b = new BufferedReader(f);
				String str;
				while ((str = b.readLine()) != null) {
					if (str.equals(version)) {
						ret = -1;
					} else {
						ret = 1;
					}
				}
				b.close();
			} catch (Exception e) {
				Log.e(TAG, "file read error:" + VER_CHECK_FILE, e);
			}
		}
		return ret;
	}

	/**
	 * Returns true when the marker is absent, false only when delete() fails or throws.
	 */
	private static boolean clearVercheckFile() {
		boolean ret = true;
		File vcf = new File(VER_CHECK_FILE);
		if (vcf.exists()) {
			try {
				ret = vcf.delete();
			} catch (Exception e) {
				Log.e(TAG, "delete vercheckfile :", e);
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Returns 1 only when the last line of the check file is exactly "4", otherwise 0, including
	 * when the file is missing, empty or unreadable.
	 */
	public static int checkIcsVupcheckFile() {
		int ret = 0;
		File icsvup_checkf = new File(ICSVUP_CHECK_FILE);
		if (!icsvup_checkf.exists()) {
			Log.e(TAG, "icsvup_checkfile does not exist!");
			ret = 0;
		} else {
			try {
				FileReader f = new FileReader(ICSVUP_CHECK_FILE);
				BufferedReader b = new BufferedReader(f);
				String str;
				while ((str = b.readLine()) != null) {
					if (str.equals("4")) {
						ret = 1;
					} else {
						ret = 0;
					}
				}
				b.close();
			} catch (Exception e) {
				Log.e(TAG, "file read error:" + ICSVUP_CHECK_FILE, e);
			}
		}
        return ret;
	}

	/**
	 * Same contract as clearVercheckFile, applied to the second check file.
	 */
	private static boolean clearIcsVupcheckFile() {
		boolean ret = true;
		File vcf = new File(ICSVUP_CHECK_FILE);
		if (vcf.exists()) {
			try {
				ret = vcf.delete();
			} catch (Exception e) {
				Log.e(TAG, "delete icsvup_checkfile :", e);
				ret = false;
			}
		}
		return ret;
	}

	private void showUpdateDoneDialog() {
	    int title_msgid;
        // The check file must be read before it is cleared below, since the title depends on it.
        if(checkIcsVupcheckFile() == 1)
        {
            title_msgid = R.string.verupapp_for_dialog_title_hc_to_ics;
        }
        else
        {
            title_msgid = R.string.verupnotify_success_title;
        }
		// Cleared regardless of the dialog outcome; the returned result is ignored.
		clearIcsVupcheckFile();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		alertDialogBuilder.setTitle(title_msgid);
		alertDialogBuilder.setMessage(R.string.verupnotify_success_message);
		// Pressing OK starts marker deletion, the step that can end the service after a result
		// dialog.
		alertDialogBuilder.setPositiveButton(R.string.verupapp_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mClearFileHandler.sendEmptyMessage(MSG_DELETE_VERCHECK_FILE);
			}
		});
		// With cancel disabled, the back key cannot close the dialog, so the OK button is the path
		// that starts marker deletion.
		alertDialogBuilder.setCancelable(false);
		Dialog dialog = alertDialogBuilder.create();
		// A Service has no activity window, so the dialog gets the system-alert window type to be
		// shown.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// Kept so the image-deletion case can check whether the dialog is still showing.
		mDialog = dialog;
		dialog.show();
	}

	/**
	 * Picks the message and title from the second check file like the success dialog, but with an
	 * alert icon and failure strings.
	 */
	private void showUpdateFailureDialog() {
        int msgid;
        int title_msgid;
        if(checkIcsVupcheckFile() == 1)
        {
          msgid = R.string.verupnotify_failure_message_for_hc_to_ics;
          title_msgid = R.string.verupapp_for_dialog_title_hc_to_ics;
        }
        else
        {
          msgid = R.string.verupnotify_failure_message;
          title_msgid = R.string.verupnotify_failure_title;
        }
	    // Cleared after reading, so a later start falls back to the default failure strings.
	    clearIcsVupcheckFile();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setTitle(title_msgid);
		alertDialogBuilder.setMessage(msgid);
		alertDialogBuilder.setPositiveButton(R.string.verupapp_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mClearFileHandler.sendEmptyMessage(MSG_DELETE_VERCHECK_FILE);
			}
		});
		alertDialogBuilder.setCancelable(false);
		Dialog dialog = alertDialogBuilder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mDialog = dialog;
		dialog.show();
	}
}
