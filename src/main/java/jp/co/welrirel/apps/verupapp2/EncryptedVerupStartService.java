/*
 * Copies a firmware image from internal storage to the second card in the background, shows a
 * non-cancelable progress dialog meanwhile, and then reboots into recovery. onStart reads the
 * version-check flag, builds the dialog and a screen wake lock, and runs an AsyncTask whose result
 * picks the next step. On success mRebootHandler fires after the reboot delay. On a copy error or
 * a full card a system-alert dialog is shown, and its OK button starts mFileDeleteHandler. That
 * handler removes the copied image and the version file, retrying until both are gone or the try
 * budget runs out, then stops the service.
 */
package jp.co.welrirel.apps.verupapp2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EncryptedVerupStartService extends Service {

    /**
     * Milliseconds, so the progress dialog stays up for 30 seconds between a finished copy and the
     * reboot.
     */
    private static final int WAIT_BEFORE_REBOOT = 30000; // Delay before rebooting into recovery
    /**
     * Dialog ids understood by createDialog; any other id makes it return null.
     */
    private static final int DIALOG_FILE_COPYING = 0;
    private static final int DIALOG_SD_NO_LEFT_SPACE = 1;
    private static final int DIALOG_FILE_COPY_ERROR = 2;

    /**
     * Outcomes returned by doInBackground and switched on in onPostExecute.
     */
    private static final int RESULT_FILE_COPY_OK = 0;
    private static final int RESULT_FILE_COPY_ERROR = 1;
    private static final int RESULT_FILE_COPY_NO_LEFT_SPACE = 2;

    /**
     * With a 500 ms interval and a limit of 10, the delete loop makes at most 11 attempts, about
     * five seconds in all.
     */
    private static final int FILE_DELETE_TRY_INTERVAL = 500;
    private static final int FILE_DELETE_MAX_TRY_COUNT = 10;

    private static final String TAG = "VerupApp2";
    private static final boolean DEBUG = false;
    private ProgressDialog mFileCopyingDialog = null;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Reset to 0 by each OK button before the delete loop starts, so each loop gets its own
     * budget.
     */
    private int mFileDeleteTryCount = 0;
    /**
     * A value of 1 selects the .ics source file and the alternative dialog texts; it is set in
     * onStart before any dialog is built, since createDialog reads it.
     */
    private int mIcsAppFlag = 0;
    
    /**
     * Runs on the thread that created the service, WAIT_BEFORE_REBOOT after a successful copy. It
     * releases the wake lock taken in onPostExecute and dismisses the progress dialog before
     * asking the system to reboot into recovery.
     */
    Handler mRebootHandler = new Handler(){
        public void handleMessage(Message msg){
            if(mWakeLock.isHeld()){
                mWakeLock.release();
            }
            mFileCopyingDialog.dismiss();
            ((PowerManager)getSystemService(Context.POWER_SERVICE)).reboot("recovery");
            stopSelf();
        }
    };

    /**
     * Cleanup after a failed copy. Each message tries once to delete the copied image and the
     * version file, then reposts itself until both deletions succeed or mFileDeleteTryCount
     * exceeds the limit.
     */
    Handler mFileDeleteHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Defaults to true, so a file that does not exist counts as removed.
            boolean isDeleteFirmware = true;
            boolean isDeleteVercheck = true;

            File f = new File("/mnt/sdcard2/firmware.nb0");
            if (f.exists()) {
                isDeleteFirmware = f.delete();
            }
            isDeleteVercheck = clearVercheckFile();

            // The count is incremented before the check. With the count reset to 0, the eleventh
            // failing attempt makes it 11, which exceeds 10 and stops the service.
            mFileDeleteTryCount++;
            if ((isDeleteFirmware && isDeleteVercheck) ||
                mFileDeleteTryCount > FILE_DELETE_MAX_TRY_COUNT) {
                stopSelf();
            } else {
                mFileDeleteHandler.sendEmptyMessageDelayed(0, FILE_DELETE_TRY_INTERVAL);
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        // Must be read before createDialog, whose title depends on it, and before the task starts,
        // which picks its source path from it.
        mIcsAppFlag = VerupNotifyService.checkIcsVupcheckFile();
        // Create dialog
        mFileCopyingDialog = (ProgressDialog)createDialog(DIALOG_FILE_COPYING);

        // Create a wake lock that keeps the screen on
        mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "verup");

        // Copy firmware.nb0 from /mnt/sdcard to /mnt/sdcard2 in the background
        new AsyncTask<Void, Integer, Integer>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mFileCopyingDialog.show();
            }
            @Override
            protected Integer doInBackground(Void... arg0) {
                int state = RESULT_FILE_COPY_OK;
                String src_path = "";
                // A flag of 1 copies the .ics image; the destination name is the same either way.
                if(mIcsAppFlag == 1){
                    src_path = "/mnt/sdcard/firmware.nb0.ics";
                }else{
                    src_path = "/mnt/sdcard/firmware.nb0";
                }
                File srcFile = new File(src_path);
                File dstFile = new File("/mnt/sdcard2/firmware.nb0");
                InputStream input = null;
                OutputStream output;
                try {
                    input = new FileInputStream(srcFile);
                    output = new FileOutputStream(dstFile);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.toString());
                    closeQuietly(input);
                    return RESULT_FILE_COPY_ERROR;
                }

                // Copies in 4 KiB chunks; a read may return fewer bytes, and only those n bytes
                // are written.
                final int DEFAULT_BUFFER_SIZE = 1024 * 4;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                long size = 0;
                try {
                    size = srcFile.length();
                    while (true) {
                        int n = input.read(buffer);
                        // At end of input both streams are closed here, so a failure while closing
                        // the output also lands in the catch below.
                        if (-1 == n) {
                            input.close();
                            output.close();
                            break;
                        } else {
                            output.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "File copy error!", e);
                    closeQuietly(input);
                    closeQuietly(output);
                    // A full destination is told apart only by the exception text; any other I/O
                    // failure counts as a general copy error.
                    if (e.toString().contains("No space left on device")) {
                        state = RESULT_FILE_COPY_NO_LEFT_SPACE;
                    } else {
                        state = RESULT_FILE_COPY_ERROR;
                    }
                }
                return state;
            }
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Taken for every result, keeping the screen on for the reboot wait or for the
                // error dialog. mRebootHandler or the OK button releases it.
                mWakeLock.acquire();
                switch (result) {
                case RESULT_FILE_COPY_OK:
                    // The progress dialog stays up until the reboot handler dismisses it.
                    mRebootHandler.sendEmptyMessageDelayed(0, WAIT_BEFORE_REBOOT);
                    break;
                case RESULT_FILE_COPY_ERROR:
                    mFileCopyingDialog.dismiss();
                    createDialog(DIALOG_FILE_COPY_ERROR).show();
                    break;
                case RESULT_FILE_COPY_NO_LEFT_SPACE:
                    mFileCopyingDialog.dismiss();
                    createDialog(DIALOG_SD_NO_LEFT_SPACE).show();
                    break;
                default:
                    break;
                }
            }
        }.execute();
    }

    /**
     * Creates the dialog for the given id.
     */
    private Dialog createDialog(int id) {
        int title_msgid = 0;
        int msgid = 0;
        Dialog dialog = null;
        ProgressDialog pDialog = null;

        switch (id) {
        case DIALOG_FILE_COPYING:
            // A flag of 1 swaps the title to the alternative text; the message is the same in both
            // cases.
            if(mIcsAppFlag == 1){
                title_msgid = R.string.verupapp_for_dialog_title_hc_to_ics;
            }else{
                title_msgid = R.string.verupstart_file_copying_title;
            }
            
            pDialog = new ProgressDialog(this);
            pDialog.setTitle(title_msgid);
            pDialog.setMessage(getResources().getString(R.string.verupstart_file_copying_message));
            pDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it during the copy or during the wait
            // before the reboot.
            pDialog.setCancelable(false);
            pDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog = pDialog;
            break;
        case DIALOG_SD_NO_LEFT_SPACE:
            if(mIcsAppFlag == 1){
                msgid = R.string.verupstart_sd_no_left_space_message_for_hc_to_ics;
                title_msgid = R.string.verupapp_for_dialog_title_hc_to_ics;
            }else{
                msgid = R.string.verupstart_sd_no_left_space_message;
                title_msgid = R.string.verupstart_sd_no_left_space_title;
            }
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(title_msgid).setMessage(msgid)
            .setPositiveButton(R.string.verupapp_ok, new DialogInterface.OnClickListener() {
                // Starts the cleanup loop with a fresh count and lets the screen turn off; the
                // service stops itself when the loop ends.
                public void onClick(DialogInterface dialog, int which) {
                    mFileDeleteTryCount = 0;
                    mFileDeleteHandler.sendEmptyMessage(0);
                    if(mWakeLock.isHeld()){
                        mWakeLock.release();
                    }
                }
            })
            .setCancelable(false)
            .create();
            break;
        case DIALOG_FILE_COPY_ERROR:
            if(mIcsAppFlag == 1){
                msgid = R.string.verupstart_error_message_for_hc_to_ics;
                title_msgid = R.string.verupapp_for_dialog_title_hc_to_ics;
            }else{
                msgid = R.string.verupstart_error_message;
                title_msgid = R.string.verupstart_error_title;
            }
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(title_msgid).setMessage(msgid)
            .setPositiveButton(R.string.verupapp_ok, new DialogInterface.OnClickListener() {
                // Same cleanup path as the full-card dialog.
                public void onClick(DialogInterface dialog, int which) {
                    mFileDeleteTryCount = 0;
                    mFileDeleteHandler.sendEmptyMessage(0);
                    if(mWakeLock.isHeld()){
                        mWakeLock.release();
                    }
                }
            })
            .setCancelable(false)
            .create();
            break;
        }

        // Show as a system alert window, since a service has no activity window
        if (dialog != null) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        return dialog;
    }

    /** Closes a stream of a copy that failed; a failure to close it changes nothing more. */
    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // No-op
            }
        }
    }

    /*
     * Deletes the version check file.
     */
    private boolean clearVercheckFile(){
        // True when the file is absent, so a missing version file never holds up the delete loop.
        boolean ret = true;
        File vcf = new File("/data/data/jp.co.welrirel.apps.verupapp2/verup/version");
        if(vcf.exists()){
            ret = vcf.delete();
        }
        return ret;
    }
}
