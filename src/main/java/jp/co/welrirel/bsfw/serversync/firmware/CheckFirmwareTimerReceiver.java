/*
 * Schedules and handles periodic firmware checks. On boot it sets a repeating wall-clock alarm
 * that sends SOFTWARE_UPDATE_CHECK back to this receiver two minutes later and then every 25
 * hours; on that action it starts CheckFirmwareService, whose onStartCommand queues a check. Other
 * actions are logged and ignored.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.util.logger.Logger;

/**
 * ファームウェアアップデートタイマBroadcastReceiver＜br＞
 * 本broadcastReceiverを登録することで各種タイマを登録する。<br>
 */
public class CheckFirmwareTimerReceiver extends BroadcastReceiver {
    private static final String LogTag = "CheckFirmwareTimerReceiver";
    /**
     * 25 × 3,600,000 ms = 90,000,000 ms between checks.
     */
    public static final long CHECK_INTERVAL_MILLIS = 25 * AlarmManager.INTERVAL_HOUR;
    /**
     * First check 120,000 ms (two minutes) after the alarm is set at boot.
     */
    public static final long DELAY_AT_BOOT_MILLIS = 120000L;
    /**
     * Used as the action of an implicit intent, so the service is reached through a matching
     * intent filter rather than by its component.
     */
    public static final String START_SERVICE
            = CheckFirmwareService.class.getName();

    /**
     * With this package the action is
     * "jp.co.welrirel.bsfw.serversync.firmware.SOFTWARE_UPDATE_CHECK".
     */
    public static final String SOFTWARE_UPDATE_CHECK
            = CheckFirmwareService.class.getPackage().getName() + ".SOFTWARE_UPDATE_CHECK";

    private Class<? extends BroadcastReceiver> clazz = CheckFirmwareTimerReceiver.class;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent;
        String action = intent.getAction();
        if (action == null) {
            Logger.e(LogTag, "action is null ");
            return;
        }

        Logger.v(LogTag, "received intent: action=" + action + ".");
        Logger.v(LogTag, "START_SERVICE: " + START_SERVICE);
        Logger.v(LogTag, "SOFTWARE_UPDATE_CHECK: " + SOFTWARE_UPDATE_CHECK);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Logger.v(LogTag, "BOOT COMPLETED!!!!");
            onBootCompleted(context);
        } else if (action.equals(SOFTWARE_UPDATE_CHECK)) {
            startServiceIntent = new Intent(START_SERVICE);
            context.startService(startServiceIntent);
            Logger.v(LogTag, "Software update check start by timer intent : action = " + action);
        } else {
            Logger.e(LogTag, "Unknown action received: " + action);
        }
    }

    public static void onBootCompleted(Context context) {
        softwareUpdateCheckTimer(context);
    }

    private static void softwareUpdateCheckTimer(Context context) {
        Intent intent = new Intent(context, CheckFirmwareTimerReceiver.class);
        intent.setAction(SOFTWARE_UPDATE_CHECK);
        // The same request code, target and action give an equal PendingIntent on every boot, so
        // setRepeating replaces the earlier alarm instead of adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmTimer = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device; a due alarm is delivered when the device next
        // wakes.
        alarmTimer.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + DELAY_AT_BOOT_MILLIS,
                CHECK_INTERVAL_MILLIS, sender);
        Logger.v(LogTag, "Software update check timer start.");
    }
}
