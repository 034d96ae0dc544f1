/*
 * Shows a status dialog about the file download when started with an integer "status" extra, and
 * closes itself otherwise. onCreate reads the extra and, for the working state, asks the framework
 * for a managed dialog, which the framework builds through onCreateDialog using the same id
 * constant. The dialog cannot be cancelled, so its OK button, which finishes the activity, is the
 * only way out.
 */
package jp.co.welrirel.apps.verupapp2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.co.welrirel.bsfw.sysupdate.download.FileDownloadService;

public class SysUpdateStatusActivity extends Activity {
    
    //-----------------------------------------------------------
    // 定数
    //-----------------------------------------------------------
    //ログ出力用Tag
    private final static String TAG = "SysUpdateStatusActivity";
    
    // ダイアログ用
    private static final int DOWNLOAD_WORKING_DIALOG_ID = 1;
    
    
    //-----------------------------------------------------------
    // Activityメソッド
    //-----------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        
        // A missing extra reads as -1, which the check below treats as no status and closes the
        // activity.
        int status = intent.getIntExtra("status", -1);
        if(status < 0){
            finish();
        }
        // Only DOWNLOAD_WORKING shows the download-working dialog; any other value, negative ones
        // included, ends the activity.
        switch(status){
        case FileDownloadService.DOWNLOAD_WORKING:
            // The framework calls onCreateDialog with this id the first time it is shown and
            // reuses that dialog afterwards.
            showDialog(DOWNLOAD_WORKING_DIALOG_ID);
            break;
        default:
            finish();
        }
        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than DOWNLOAD_WORKING_DIALOG_ID leave this null, so no dialog is built for
        // them.
        Dialog dialog = null;
        switch(id){
        case DOWNLOAD_WORKING_DIALOG_ID:
            dialog = new AlertDialog.Builder(this).setTitle(
                    R.string.sysupdate_app_dlg_dlm_downloading_title).setMessage(
                    R.string.sysupdate_app_dlg_dlm_downloading_message).setCancelable(
                    false).setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(R.string.sysupdate_app_btn_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    finish();
                                }
                            }).create();
            break;
        }
        return dialog;
    }
    
}
