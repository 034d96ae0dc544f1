/*
 * Starts VerupNotifyService for each broadcast it receives; the incoming intent and its extras are
 * not passed on.
 */
package jp.co.welrirel.apps.verupapp2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VerupNotifyReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent target = new Intent(context, VerupNotifyService.class);
        context.startService(target);
    }
    
}
