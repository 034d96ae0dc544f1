/*
 * Builds the User-Agent string "bsfw/<version> (<model>;<SDK level>;<width>x<height>;<dpi>)". The
 * version and model come from Config, and the sizes come from the default display's metrics.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import jp.co.welrirel.bsfw.sysupdate.Config;
import jp.co.welrirel.bsfw.utils.Log;

public class SCUserAgent {

	private static final String TAG = "SCUserAgent";

    public static final String getUserAgent(final Context context ) {

    	String version = Config.getSystemVersion(context);
        // Here and for the model, a null becomes empty, so the string never holds the text "null".
        if(version == null) version = "";
        String mdlname = Config.getBuildModel(context);
        if(mdlname == null) mdlname = "";
        String agent_h = "bsfw/"+version;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        String agent_report = "";
        if(wm != null) {
            Display dis = wm.getDefaultDisplay();
            dis.getMetrics(dm);
            String width = "" + dm.widthPixels;
            String height = "" + dm.heightPixels;
            String density = "" + dm.densityDpi;

            // format: model;SDK_INT;widthxheight;dpi
            agent_report = mdlname +";"+ Build.VERSION.SDK_INT +";"+ width +"x"+ height +";"+ density;
        } else {
            // Without a window manager, the display fields are left empty but their separators are
            // kept, for example "M;28;;".
            agent_report = mdlname +";"+ Build.VERSION.SDK_INT +";;";
        }

        // Example: version "1.0", model "M", SDK 28 and a 1080x1920 display at 480 dpi give
        // "bsfw/1.0 (M;28;1080x1920;480)".
        String  user_agent = agent_h + " ("+ agent_report +")";


        Log.v(TAG, "UA:"+user_agent);

        return user_agent;
    }


}
