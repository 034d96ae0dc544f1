/*
 * Guides the user through a firmware update with a chain of dialogs, then starts the update
 * itself. onCreate reads the "ics_flag" extra into the static mHcToIcsVupFlag and registers a
 * battery receiver that keeps mBatteryLevel and mBatteryType current. It then shows the start
 * dialog. Its Yes button checks battery and, on an encrypted file system, the microSD card, then
 * shows a confirmation dialog whose OK runs startUpdateProcess. That method records the build
 * version, writes a recovery command, and then either hands over to EncryptedVerupStartService or
 * reboots into recovery. The flag also picks alternate titles, messages, the image path and an
 * extra marker file.
 */
package jp.co.welrirel.apps.verupapp2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;

public class VerupStart extends Activity 
{
    /**
     * Gates only the Log.i tracing; Log.w and Log.e calls run regardless.
     */
    private static final boolean DEBUG = false;
    
    /**
     * Command line written on the encrypted path; it carries no target after the option name.
     */
    private static final String NB0_UPDATE_COMMAND_SD =  "--nb0_download";
    /**
     * Command line written on the non-encrypted path, which reboots straight into recovery.
     */
    private static final String NB0_UPDATE_COMMAND = "--nb0_download=SDCARD1:firmware.nb0";
    /**
     * Image checked for in normal mode, and the path the ICS image is renamed to before a
     * non-encrypted reboot.
     */
    static final String UPDATE_FILE = "/mnt/sdcard/firmware.nb0";
    static final String UPDATE_FILE_SD = "/mnt/sdcard2/firmware.nb0";
    
	/**
	 * Image checked for instead of UPDATE_FILE when mHcToIcsVupFlag is set.
	 */
	static final String ICS_UPDATE_FILE = "/mnt/sdcard/firmware.nb0.ics";
	private static final String TAG = "VerupApp2";
	
    /**
     * Directories are created with mkdirs at update time, so they need not exist beforehand.
     */
    private static File RECOVERY_DIR = new File("/cache/recovery");
    
    /**
     * Deleted and rewritten on every update attempt, so an earlier command never survives.
     */
    private static File COMMAND_FILE = new File(RECOVERY_DIR, "command");

    /**
     * Lives in the app's own data directory and holds the marker files below.
     */
    private static File VERCHECK_DIR = 
        new File("/data/data/jp.co.welrirel.apps.verupapp2/verup");
    
    /**
     * Receives the version string read in startUpdateProcess.
     */
    private static File VERCHECK_FILE = new File(VERCHECK_DIR, "version");
    /**
     * Receives "4" only in ICS mode; otherwise it is just deleted.
     */
    private static File ICSVUPCHECK_FILE = new File(VERCHECK_DIR, "icsvup");
    
    /**
     * Ids passed to showDialog and dispatched by onCreateDialog; each must have a case there or
     * the dialog is null.
     */
    private static final int VERUP_START_DIALOG = 0;
    private static final int VERUP_CONFIRMATION_DIALOG = 1;
    private static final int VERUP_CANCEL_BY_USER_DIALOG = 2;
    private static final int VERUP_ERROR_DIALOG = 3;
    private static final int VERUP_NOT_READY_DIALOG = 4;
    private static final int VERUP_SDNOT_READY_DIALOG = 5;
    private static final int VERUP_AC_NOT_PLUGGED = 6;
    
    /**
     * Starts at 0, so until the receiver first runs the 50% battery check fails.
     */
    private int mBatteryLevel = 0;
    /**
     * Compared against BatteryManager.BATTERY_PLUGGED_AC by checkAcPlugged.
     */
    private int mBatteryType = 0;
    
	/**
	 * Static, so it is shared by every instance and outlives a single activity; onCreate sets it
	 * on each launch and later dialogs read it.
	 */
	public static boolean mHcToIcsVupFlag = false;
	
    /**
     * Each battery-changed broadcast overwrites level and plug type; missing extras become 0.
     */
    private BroadcastReceiver mPowerIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mBatteryType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);  //1:AC, 2:USB
            int status =
                intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
            if(DEBUG) Log.i(TAG, "mBatteryLevel = " + mBatteryLevel + "   mBatteryType = " + mBatteryType +
            		"   status = " + status);
        }
    };    

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        if(DEBUG) Log.i(TAG, "onCreate Start");
        
		// A missing extra yields -1; only the value 4 selects ICS mode, and any other value means
		// normal mode.
		if(getIntent().getIntExtra("ics_flag", -1) == 4)
		{
			//hc->ics version up 
			mHcToIcsVupFlag = true;
		    if(DEBUG) Log.i(TAG, "VERSION_UP_OPTION : 4");
		}
		else
		{
			mHcToIcsVupFlag = false;
	        if(DEBUG) Log.i(TAG, "Version up mode.");
		}
        
        // Register for power sevice.
        registerReceiver(mPowerIntentReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        // The first showDialog for an id calls onCreateDialog; the activity keeps the built dialog
        // for later calls with the same id.
        showDialog(VERUP_START_DIALOG);
        
        if(DEBUG) Log.i(TAG, "onCreate End :"+Build.VERSION.INCREMENTAL);
    }
    
    /**
     * Maps a dialog id to its builder; an unknown id yields null, so no dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        super.onCreateDialog(id);
        
        if(DEBUG) Log.i(TAG, "onCreateDialog: id = " + id);

        Dialog dialog;
        switch (id) 
        {
            case VERUP_START_DIALOG:
                dialog = showVerupStartDialog();
                break;

            case VERUP_CONFIRMATION_DIALOG :
                dialog = showVerupConfirmationDialog();
                break;

            case VERUP_CANCEL_BY_USER_DIALOG :
                dialog = showVerupCancelByUserDialog();
                break;

            case VERUP_ERROR_DIALOG :
                dialog = showVerupErrorDialog();
                break;

            case VERUP_NOT_READY_DIALOG :
                dialog = showVerupNotReadyDialog();
                break;
                
            case VERUP_SDNOT_READY_DIALOG :
                dialog = showSDnotReadyDialog();
                break;

            case VERUP_AC_NOT_PLUGGED :
                dialog = showVerupAcNotPluggedDialog();
                break;
                
            default:
                dialog = null;
                break;
         }

         return dialog;
    }
    
    private boolean checkPowerState() {
        // if battery level less than 50%, can't do verup.
    	
		if(DEBUG) Log.i(TAG, "checkPowerState");
		// Level 49 returns false and leads to the not-ready dialog; level 50 passes.
		return (mBatteryLevel >= 50);
    }
    
    /**
     * Treats the presence of /mnt/sdcard2/SND as proof that the microSD card is mounted; the
     * warning is logged even with DEBUG off.
     */
    private boolean checkUDiskState() {
    	
		if(DEBUG) Log.i(TAG, "checkUDiskState");
		boolean flag = false;

		File uDisk = new File("/mnt/sdcard2/SND");
		if (uDisk.exists())
			flag = true;
		else
			Log.w(TAG, "microSD card is not mounted");
		
		return flag;
    }
    
    /**
     * The existence of the device-mapper block /dev/block/dm-0 is taken as meaning the file system
     * is encrypted.
     */
    private boolean checkEncrypted()
    {
    	if(DEBUG) Log.i(TAG, "checkEncrypted");

		File dmblock = new File("/dev/block/dm-0");
		return dmblock.exists(); 
    }
    
    /**
     * True only for AC; USB (2) or unplugged (0) gives false.
     */
    private boolean checkAcPlugged() {

    	boolean flag = false;
		if(DEBUG) Log.i(TAG, "checkAcPlugged mBatteryType " + mBatteryType);
		if( mBatteryType == BatteryManager.BATTERY_PLUGGED_AC )
		{
			flag = true;
		}
		return flag;
	  }

	/**
	 * Hands the encrypted update to the service and closes this activity; no reboot happens here.
	 */
	private void startEncryptedVerup() 
	{
        if(DEBUG) Log.i(TAG, "startEncryptedVerup");
		
		Intent encryptedVupIntent = new Intent(this, EncryptedVerupStartService.class);
    	startService(encryptedVupIntent);
		finish();
	}
 
    /**
     * Steps run in order: battery check, image check, version lookup, marker and command files,
     * then the encrypted or plain branch. An IOException from any write reaches the confirmation
     * dialog's handler.
     */
    private void startUpdateProcess() throws IOException 
    {
        if(DEBUG) Log.i(TAG, "startUpdateProcess Start");
        
        String version;
        FileWriter command, vercheck, icsvupcheck;
        
        if (!checkPowerState()) 
        {
        	showDialog(VERUP_NOT_READY_DIALOG);
        } 
        else 
        {
        	
            /* Check for update image is available or not */
            if(!checkUpdateImage())
            {
                // Returns before any file is touched, so old marker and command files stay as they
                // were.
                Log.e(TAG, "Update image does not exist");
                showDialog(VERUP_ERROR_DIALOG);
                if(DEBUG) Log.i(TAG, "startUpdateProcess End");
                return;
            }
        	
	        try {
	            // Reads the property through reflection; a lookup failure, null or empty value
	            // falls back to Build.VERSION.INCREMENTAL.
	            Class<?> systemPropertiesClass =
	                    Class.forName("android.os.SystemProperties");
	            Method get = systemPropertiesClass.getMethod("get",
	                    new Class[] {String.class});
	            version = (String) get.invoke(null, "ro.image.version.sharp");
	            if (version == null || "".equals(version)) 
	            {
	                version = Build.VERSION.INCREMENTAL;
	            }
	        } catch (Exception e) {
	            version = Build.VERSION.INCREMENTAL;
	        }
        
			Log.i(TAG, "VERSION.INCREMENTAL:"+version);
	        VERCHECK_DIR.mkdirs();
	        // Both markers are removed first, so an icsvup marker from an earlier ICS run does not
	        // remain after a normal update.
	        VERCHECK_FILE.delete();
	        ICSVUPCHECK_FILE.delete();
	        // Opening the FileWriter creates an empty file at once; it receives content only on a
	        // branch that goes on to update.
	        vercheck= new FileWriter(VERCHECK_FILE);
	        
	        
	        RECOVERY_DIR.mkdirs();
	        COMMAND_FILE.delete();
	        // Created after the version writer, so a failure here leaves an empty version file for
	        // the caller's clearVercheckFile to remove.
	        command = new FileWriter(COMMAND_FILE);
	        
		    if(mHcToIcsVupFlag)
		    {
		        // The ICS marker is written and closed before the branch, so it exists even when
		        // the SD check below fails.
		        icsvupcheck = new FileWriter(ICSVUPCHECK_FILE);
		        try {		    
				    icsvupcheck.write("4");
				}
				finally {
					icsvupcheck.close();
				}
		    }
			
			// Both writers are already open at this point. Only the branches that continue to an
			// update write to them; each branch closes them.
			if (checkEncrypted())
			{
				if(DEBUG) Log.i(TAG, "File system is Encrypted");
				// Repeats the start dialog's SD check, since the card may have been removed while
				// the confirmation was open.
				if (!checkUDiskState())
				{
					// nothing is written: the writers are closed and their empty files removed
					vercheck.close();
					command.close();
					VERCHECK_FILE.delete();
					COMMAND_FILE.delete();
					showDialog(VERUP_SDNOT_READY_DIALOG);
				}
				else
				{
				    try {		    
						vercheck.write(version);
						// The newline ends the command line in the file.
						command.write(NB0_UPDATE_COMMAND_SD);
						command.write("\n");
					}
					finally {
						vercheck.close();
						command.close();
					}
					// Runs only after both writers are closed, so the files are complete when the
					// service starts.
					startEncryptedVerup();
				}
			}
			else
			{
				if(DEBUG) Log.i(TAG, "File system is Not Encrypted");
				if(mHcToIcsVupFlag)
				{
					// Moves the ICS image onto the UPDATE_FILE path before the command is written.
					File tmpfile = new File(ICS_UPDATE_FILE);
					File file = new File(UPDATE_FILE);
					tmpfile.renameTo(file);
				}
			    try {		    
					vercheck.write(version);
					command.write(NB0_UPDATE_COMMAND);
					command.write("\n");
				}
				finally {
					vercheck.close();
					command.close();
				}
				// Called after both writers are closed, so the command and version files are
				// flushed before the reboot.
				rebootForRecovery();
			}       	
        
            if(DEBUG) Log.i(TAG, "startUpdateProcess End");
        }
    }
    
    /**
     * Without the reboot permission the SecurityException is only logged; finish runs in either
     * case.
     */
    private void rebootForRecovery()
    {
    	if(DEBUG) Log.i(TAG, "rebootForRecovery");
    	PowerManager pManager = (PowerManager) getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        
        try {
            pManager.reboot("recovery");
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to reboot the system!");
            e.printStackTrace();
        }
        
        finish();
    }
    /**
     * Checks existence only, not size or content; the path follows the current mode.
     */
    private boolean checkUpdateImage()
    {
		boolean flag = false;
    	String filepath = (mHcToIcsVupFlag) ? ICS_UPDATE_FILE : UPDATE_FILE;
		File updfile = new File(filepath);
		if (updfile.exists())
		{
			flag = true; 
		}   	
    
    	return flag;
    }
    
    /**
     * Returns true when the file is absent or was deleted, and false only if the delete failed.
     */
    private boolean clearVercheckFile() {

    	if(DEBUG) Log.i(TAG, "clearVercheckFile");
    	boolean isClear = true;
    	if (VERCHECK_FILE.exists()) 
    	{
    		isClear = VERCHECK_FILE.delete();    		
    	}
    	
    	return isClear;
    }
    
    /**
     * The title depends on the mode. The message depends on mode and encryption, so there are four
     * message variants. The buttons lead to the confirmation or cancel dialogs.
     */
    private Dialog showVerupStartDialog() 
    {
		if(DEBUG) Log.i(TAG, "showVerupStartDialog mHcToIcsVupFlag="+mHcToIcsVupFlag);
	
		int msgid;
        int title_msgid;
    
        title_msgid = ((mHcToIcsVupFlag) ? R.string.verupapp_for_dialog_title_hc_to_ics_with_tm : R.string.verupstart_start_dialog_title);
    
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerupStart.this);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertDialogBuilder.setTitle(title_msgid);
        
    	if (checkEncrypted())
    	{
    		msgid = ((mHcToIcsVupFlag) ? R.string.verupstart_start_dialog_for_ics_update_encrypted_message : R.string.verupstart_start_dialog_encrypted_message);
		}
		else
		{
    		msgid = ((mHcToIcsVupFlag) ? R.string.verupstart_start_dialog_for_ics_update_message : R.string.verupstart_start_dialog_message);
		}
	    alertDialogBuilder.setMessage(msgid);
         

        alertDialogBuilder.setPositiveButton(R.string.verupapp_start_verup,
                new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) {
                        if (DEBUG) Log.i(TAG, "onClick(YES) pressed.");

                        // Battery is checked first; the SD check applies only when the file system
                        // is encrypted, since only that path needs the card.
                        if(!checkPowerState()) 
                        {
                            showDialog(VERUP_NOT_READY_DIALOG);
                        } 
                        else if (checkEncrypted() && (!checkUDiskState()))
						{
							showDialog(VERUP_SDNOT_READY_DIALOG);
                        }
                        else 
                        {
                            showDialog(VERUP_CONFIRMATION_DIALOG);
                        }
                    }
            });

        alertDialogBuilder.setNegativeButton(R.string.verupapp_cancel,
                new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        showDialog(VERUP_CANCEL_BY_USER_DIALOG);
                    }
            });
        
        // Not cancelable, so the back key cannot dismiss it and the user must pick a button.
        alertDialogBuilder.setCancelable(false);
        return alertDialogBuilder.create(); 
    }
    
  /**
   * Shown when an encrypted update finds no microSD card; OK closes the activity.
   */
  private Dialog showSDnotReadyDialog() 
  {
      int msgid;
	  int title_msgid;

	  msgid = ((mHcToIcsVupFlag) ? R.string.verupstart_sdnotready_message_for_hc_to_ics : R.string.verupstart_sdnotready_message);
      title_msgid = ((mHcToIcsVupFlag) ? R.string.verupapp_for_dialog_title_hc_to_ics : R.string.verupstart_sdnotready_title);
       
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerupStart.this);
      alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
      alertDialogBuilder.setTitle(title_msgid);
      alertDialogBuilder.setMessage(msgid);
      alertDialogBuilder.setPositiveButton(R.string.verupapp_ok,
            new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) {
                    if (DEBUG) Log.i(TAG, "onClick(OK) pressed.");
                    finish();
                }
          });

      alertDialogBuilder.setCancelable(false);
	  return alertDialogBuilder.create();
  }
    
    /**
     * OK runs the update. On an IOException it logs, removes the version marker and shows the
     * error dialog.
     */
    private Dialog showVerupConfirmationDialog() 
    {
		int title_msgid;
    
    	title_msgid = ((mHcToIcsVupFlag) ? R.string.verupapp_for_dialog_title_hc_to_ics : R.string.verupstart_confirmation_dialog_title);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerupStart.this);
    
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertDialogBuilder.setTitle(title_msgid);
		alertDialogBuilder.setMessage(R.string.verupstart_confirmation_dialog_message);
        
        alertDialogBuilder.setPositiveButton(R.string.verupapp_ok,
                new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        if (DEBUG) Log.i(TAG, "onClick(OK) pressed.");
                        try 
                        {
                            startUpdateProcess();
                        } 
                        catch (IOException e) 
                        {
                            Log.e(TAG, "startUpdateProcess", e);
                            // Removes a version marker that may be partly written or empty so it
                            // does not stand for a recorded update.
                            clearVercheckFile();
                            showDialog(VERUP_ERROR_DIALOG);
                        }
                    }
            });

        alertDialogBuilder.setNegativeButton(R.string.verupapp_cancel,
                new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        if (DEBUG) Log.i(TAG, "onClick(Cancel) pressed.");
                        showDialog(VERUP_CANCEL_BY_USER_DIALOG);
                    }
            });
        
        alertDialogBuilder.setCancelable(false);
        return alertDialogBuilder.create();
    }
    
    /**
     * Both buttons that cancel lead here; OK ends the activity without touching any files.
     */
    private Dialog showVerupCancelByUserDialog() {

    	if(DEBUG) Log.i(TAG, "showVerupCancelByUserDialog");
        
    	int msgid;
        int title_msgid;
        
        msgid = ((mHcToIcsVupFlag) ? R.string.verupstart_cancel_message_for_hc_to_ics : R.string.verupstart_cancel_message);
        title_msgid = ((mHcToIcsVupFlag) ? R.string.verupapp_for_dialog_title_hc_to_ics :R.string.verupstart_cancel_title);
        
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerupStart.this);
        
        alertDialogBuilder.setTitle(title_msgid);
        alertDialogBuilder.setMessage(msgid);
         
        alertDialogBuilder.setPositiveButton(R.string.verupapp_ok,
                new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        if(DEBUG) Log.i(TAG, "onClick(OK) pressed.");
                        finish();
                    }
            });

        alertDialogBuilder.setCancelable(false);
        return alertDialogBuilder.create();
    }
    
    /**
     * Shown for a missing image or a failed write; OK finishes the activity.
     */
    private Dialog showVerupErrorDialog() 
    {

		int msgid;
        int title_msgid;
        
        msgid = ((mHcToIcsVupFlag) ? R.string.verupstart_error_message_for_hc_to_ics : R.string.verupstart_error_message);
        title_msgid = ((mHcToIcsVupFlag) ? R.string.verupapp_for_dialog_title_hc_to_ics :R.string.verupstart_error_title);
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerupStart.this);

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setTitle(title_msgid);
        alertDialogBuilder.setMessage(msgid);
        alertDialogBuilder.setPositiveButton(R.string.verupapp_ok, new
                DialogInterface.OnClickListener()
                {
            @Override
        public void onClick(
                DialogInterface dialog, int which)
                {
                    VerupStart.this.finish();
                }
        });

        alertDialogBuilder.setCancelable(false);
        return alertDialogBuilder.create();
    }
    
    /**
     * The title follows the mode, but the message is the same in both modes.
     */
    private Dialog showVerupNotReadyDialog() 
    {

    	if(DEBUG) Log.i(TAG, "showVerupNotReadyDialog");
    	
			int title_msgid;
    
        	title_msgid = ((mHcToIcsVupFlag) ? R.string.verupapp_for_dialog_title_hc_to_ics :R.string.verupstart_notready_dialog_title);
    	
    	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerupStart.this);
        
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setTitle(title_msgid);
			alertDialogBuilder.setMessage(R.string.verupstart_notready_dialog_message);
            
            alertDialogBuilder.setPositiveButton(R.string.verupapp_ok,
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            if (DEBUG) Log.i(TAG, "onClick(OK) pressed.");
                            finish();
                        }
                });

            alertDialogBuilder.setCancelable(false);
            return alertDialogBuilder.create();
    }

    /**
     * Title and message follow the mode; OK finishes the activity.
     */
    private Dialog showVerupAcNotPluggedDialog() 
    {
    	int msgid;
        int title_msgid;
        
        msgid = ((mHcToIcsVupFlag) ? R.string.verupstart_ac_not_plugged_message_for_hc_to_ics : R.string.verupstart_ac_not_plugged_message);
        title_msgid = ((mHcToIcsVupFlag) ? R.string.verupapp_for_dialog_title_hc_to_ics :R.string.verupstart_ac_not_plugged_title);
        
    	if(DEBUG) Log.i(TAG, "showVerupAcNotPluggedDialog");
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerupStart.this);
        
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setTitle(title_msgid);
		alertDialogBuilder.setMessage(msgid);
        
        alertDialogBuilder.setPositiveButton(R.string.verupapp_ok,
                new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) {
                        if (DEBUG) Log.i(TAG, "onClick(OK) pressed.");
                        finish();
                    }
            });

        alertDialogBuilder.setCancelable(false);
        return alertDialogBuilder.create();
    }

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
	
	/**
	 * Unregisters the battery receiver registered in onCreate; an IllegalArgumentException, thrown
	 * when it is not registered, is caught and printed.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPowerIntentReceiver != null) {
            try {
                unregisterReceiver(mPowerIntentReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }
}
