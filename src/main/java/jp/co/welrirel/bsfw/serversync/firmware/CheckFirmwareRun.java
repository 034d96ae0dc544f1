/*
 * Runs one firmware-version check on a worker thread and reports the outcome to remote callbacks.
 * run() takes a partial wake lock and a full Wi-Fi lock, waits for Wi-Fi, then checkSoftware posts
 * the device serial (plus IMEI when one is reported) to the configured URL, reads the whole XML
 * response, parses it and stores the firmware info. The result is broadcast to every registered
 * callback before the locks are released. cancel() may come from another thread: it sets a
 * volatile flag that checkSoftware polls between steps and cancels the in-flight connection
 * manager. Callbacks are added through the constructor or registerCallback and all access to that
 * list is synchronized on it.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import jp.co.welrirel.bsfw.serversync.SCResult;
import jp.co.welrirel.bsfw.serversync.SSConnectionManager;
import jp.co.welrirel.bsfw.serversync.apis.SCErrorCode;
import jp.co.welrirel.bsfw.serversync.service.WifiStateObservable;
import jp.co.welrirel.bsfw.serversync.xmlparser.SCXmlMetaDataProcessorFactory;
import jp.co.welrirel.bsfw.sysupdate.Config;
import jp.co.welrirel.bsfw.utils.Log;
import jp.co.welrirel.util.logger.Logger;

import org.apache.http.HttpStatus;

/**
 * 新しいファームウェアのバージョンをチェック
 * 
 */
public class CheckFirmwareRun implements Runnable {

    /**
     * isContentTypeXml matches this with contains, so a header such as "text/xml; charset=UTF-8"
     * also passes.
     */
    private static final String ContentType_Delivery_XML       = "text/xml";
    
    /**
     * Matches the key=value&key=value body that checkSoftware builds.
     */
    private static final String ContentType_Software = "application/x-www-form-urlencoded";
    
    private static final String TAG = "CheckFirmwareRun";
    
    /**
     * Both locks below are created lazily on the first acquireLocks call and then reused.
     */
    private Context mContext;
    
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    
    // set by cancel() on another thread
    private volatile boolean canceled = false;
    private RemoteCallbackList<ISCCheckFirmwareCallback> firmwareCb;
    /**
     * Set only when parseXml succeeds; broadcastOnFinished reads download_url and version from it
     * for a SUCCESS result.
     */
    HashMap<String, String> obtainedInfo = null;

    /**
     * Volatile so cancel() on another thread sees the manager created in checkSoftware; while it
     * is still null a cancel only sets the flag, which the next checkCancel picks up.
     */
    volatile SSConnectionManager mFirmwareCM;


    /**
     * No callback is registered, so results reach only callbacks added later through
     * registerCallback.
     */
    public CheckFirmwareRun(Context context) throws RemoteException {
        this(context, null);
    }

    /**
     * RemoteCallbackList.register returns false when the callback cannot be tracked; that is
     * turned into RemoteException so the caller knows no result will be delivered.
     */
    public CheckFirmwareRun(Context context, ISCCheckFirmwareCallback callback) throws RemoteException {
        mContext = context;
        firmwareCb = new RemoteCallbackList<ISCCheckFirmwareCallback>();
        if (callback != null) {
            boolean ret = firmwareCb.register(callback);
            if (!ret) {
                throw new RemoteException();
            }
        }
    }

    @Override
    public void run() {

        // Locks are taken before the Wi-Fi wait so the device stays awake through it; the finally
        // block releases them even if the check throws.
        acquireLocks();
        try {
            WifiStateObservable.CheckAndWaitForWifiReadyOnlyWifi(mContext);
            // Every outcome is broadcast, including a cancel, which arrives as a failure with
            // CANCEL_by_user as its detail.
            broadcastOnFinished(checkSoftware(mContext));

        }
        finally {
            releaseLocks();
        }
    }

    /**
     * With a null context no lock is taken; releaseLocks copes because it checks each lock for
     * null. The isHeld checks keep the reference-counted locks at a count of one, so the single
     * release in releaseLocks frees them.
     */
    private void acquireLocks() {
        if (mContext == null) {
            Logger.e(TAG, "context is null");
            return;
        }
        else
            Logger.v(TAG, "Wake Lock and Wifi Lock are acquired");
        
        PowerManager pm = null;
        WifiManager wm = null;
        if (mWakeLock == null) {
            pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CheckFirmwareRun.class.getCanonicalName());
        }
        if (!mWakeLock.isHeld())
            mWakeLock.acquire();

        if (mWifiLock == null) {
            wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, CheckFirmwareRun.class.getCanonicalName());
        }
        if (!mWifiLock.isHeld())
            mWifiLock.acquire();
    }

    private void releaseLocks() {
        Logger.v(TAG, "Wake Lock and Wifi Lock are released");
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }
    
    /**
     * The flag is set before the connection is cancelled, so any checkCancel that runs after the
     * request aborts sees it.
     */
    public void cancel() {
        canceled = true;
        
        if(mFirmwareCM !=null) {
            mFirmwareCM.cancel();
        }        
    }

    
    /**
     * Each stage is followed by checkCancel, and the first non-success result is returned at once;
     * parseXml's result is returned only when the body was read to the end.
     */
    private SCResult checkSoftware(Context context) {
        Logger.v(TAG, "checkSoftware");
        String url = Config.getCheckFirmwareUrl(context);
        SCResult result = checkCancel();
        if (result.result != SCResult.SUCCESS) {
            return result;
        }
        
        // A missing serial becomes an empty value, so the body is at least "serial=".
        String serialStr = Build.SERIAL;
        if (serialStr == null || serialStr.length() == 0) {
            serialStr = "";
        }
        
        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);//get imei
        String imei = tmgr.getDeviceId();
        String postdata;
        // With no IMEI and serial "ABC123" the body is "serial=ABC123"; otherwise it is
        // "imei=<imei>&serial=ABC123".
        if (imei == null || imei.equals("000000000000000")) {
            // ignore invalid imei
            postdata = "serial=" + serialStr;
        } else{
            postdata = "imei="+imei + "&serial=" + serialStr;
        }
        Logger.v(TAG, "postdata = (" + postdata + ")");
        InputStream isPost  = new ByteArrayInputStream(postdata.getBytes());
                
        mFirmwareCM = new SSConnectionManager(context);
        result = mFirmwareCM.sendPostRequest(url, ContentType_Software, isPost, postdata.length());
        SCResult cancelResult = checkCancel();
        if (cancelResult.result != SCResult.SUCCESS) {
            return cancelResult;
        }
        
        // On a non-200 status the POST result is returned as is, except a
        // Server_Parameter_is_wrong detail, which is reported as a system error with URL_is_wrong.
        if (mFirmwareCM.getResCode() != HttpStatus.SC_OK) {
            if (result.detail == SCErrorCode.Server_Parameter_is_wrong) {
                result = new SCResult(SCResult.ERROR_SYSTEM, SCErrorCode.URL_is_wrong);
            }
            Logger.d(TAG, "server response Code= " + mFirmwareCM.getResCode());
            
            return result;
        }

        String contentType = mFirmwareCM.getContentType();

        // A null content type also fails here and yields ERROR_SERVER with ContentType_Error.
        if (!isContentTypeXml(contentType)) {
            Logger.d(TAG, "ContentType = " + contentType);
            result.setResult(SCResult.ERROR_SERVER, SCErrorCode.ContentType_Error);
            return result;
        }
    
        cancelResult = checkCancel();
        if (cancelResult.result != SCResult.SUCCESS) {
            return cancelResult;
        }
    
        // An IOException from getBody is handled exactly like a null body:
        // Network_InputStream_Create_Error.
        InputStream is;
        try {
            is = mFirmwareCM.getBody();
        } catch (IOException e) {
            e.printStackTrace();
            is = null;
        }

        if (is == null) {
            result.setResult(SCResult.ERROR_NETWORK_UNAVAILABLE, SCErrorCode.Network_InputStream_Create_Error);
            return result;
        }
        cancelResult =  checkCancel(is);
        if(cancelResult.result != SCResult.SUCCESS) {
            return cancelResult;
        }

        // The body is collected in memory in 2 KB chunks before any parsing; after each chunk
        // checkCancel(is) closes the stream if a cancel arrived.
        byte[] buff = new byte[2 * 1024];
        int len = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(;;){
            
            try {
                len = is.read(buff);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    is.close();
                } catch (IOException ce) {
                    // No-op
                }
                result.setResult(SCResult.ERROR_NETWORK_UNAVAILABLE, SCErrorCode.InputStream_Read_From_Network_Error);
                return result;
            }
            // End of stream: a close failure discards the data and reports
            // Network_Stream_Close_Error; one more cancel check runs before parsing.
            if (len == -1) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result.setResult(SCResult.ERROR_NETWORK_UNAVAILABLE, SCErrorCode.Network_Stream_Close_Error);
                    return result;
                }
                cancelResult = checkCancel();
                if(cancelResult.result != SCResult.SUCCESS) return  cancelResult;
                result = parseXml(context, out.toByteArray());
                break;
            }
            out.write(buff, 0, len);
            cancelResult =checkCancel(is);
            if(cancelResult.result != SCResult.SUCCESS) return cancelResult;
        }
        return result;
    }
    /**
     * Returns the same result as checkCancel(); when canceled it also closes the stream so the
     * caller can return at once, and a close failure is only printed while the result stays the
     * cancel.
     */
    public SCResult checkCancel(InputStream is) {
        SCResult result = checkCancel();
        if(result.result != SCResult.SUCCESS) {
            if(is!=null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    new SCResult(SCResult.ERROR_NETWORK_UNAVAILABLE, SCErrorCode.Network_Stream_Close_Error);
                }
            }
        }
        return result;
    }
    /**
     * A new SCResult is built on each call, so callers can call setResult on it without affecting
     * other checks.
     */
    private SCResult checkCancel() {
        SCResult result;
        if (canceled) {
            result = new SCResult(SCResult.CANCEL_ALL, SCErrorCode.CANCEL_by_user);
        }
        else {
            result = new SCResult(SCResult.SUCCESS);
        }
        return result;
    }
    
    private static boolean isContentTypeXml(String contentType) {
        if (contentType == null) {
            Logger.v(TAG, "contentType == null");
            return false;
        }
    
        return contentType.contains(ContentType_Delivery_XML);
    }
    
    /**
     * The UTF-8 string is used only for logging; the parser gets the raw bytes. Outcomes: parse
     * failure gives XML_Parse_Error, info rejected against download_url, version and the current
     * system version clears stored info and gives ServerResponseData_is_wrong, accepted info is
     * stored and copied into obtainedInfo with SUCCESS, and a missing processor gives
     * ReturnValue_Is_Null.
     */
    private SCResult parseXml(Context context, byte[] file) {
        Logger.v(TAG, "parseXml");
        String contents = null;

        if (file != null) {
            try {
                contents = new String(file, "UTF-8");
            } catch (Exception e) {
            }
        }
        if (contents != null) {
            Logger.v(TAG, "XML file data:\n" + contents);
        }
    
        SCSoftwareXmlProcessor processor =
                (SCSoftwareXmlProcessor)SCXmlMetaDataProcessorFactory.getProcessor(SCXmlMetaDataProcessorFactory.META_DATA_PROCESSOR_DL_LIST);
        
        SCResult result = null;
        if (processor != null) {
            if (!processor.parseXml(file, 0, file.length)) {
                Logger.d(TAG, "SoftwareXmlParser parseXml");
                result = new SCResult(SCResult.ERROR_SERVER, SCErrorCode.XML_Parse_Error);
            }
            else {
                HashMap<String, String> firmwareInfo = processor.getSoftwareAttributes();
                if (!FirmwareInfo.isValidFirmwareInfo(firmwareInfo.get("download_url"), firmwareInfo.get("version"),Config.getSystemVersion(context))) {
                    FirmwareInfo.clear(context);
                    result = new SCResult(SCResult.ERROR_SERVER, SCErrorCode.ServerResponseData_is_wrong);
                    }
                else {
                    // If FirmwareInfo rejects the map with IllegalArgumentException the stored
                    // info is cleared, yet obtainedInfo is still set and the result is still
                    // SUCCESS.
                    try {
                        FirmwareInfo fi = new FirmwareInfo(firmwareInfo);
                        fi.store(context);
                    } catch (IllegalArgumentException e) {
                        FirmwareInfo.clear(context);
                    }
                    obtainedInfo = (HashMap<String, String>)firmwareInfo.clone();
                    result = new SCResult(SCResult.SUCCESS);
                }
            }
        }
        else {
            Log.w(TAG, "cannot create processor");
            result = new SCResult(SCResult.ERROR_SYSTEM, SCErrorCode.ReturnValue_Is_Null);
        }

        return result;
    }

    /**
     * Failures send false with null URL and version plus the error detail; success sends true with
     * URL and version from obtainedInfo. A RemoteException from one callback is logged and the
     * loop goes on to the rest.
     */
    private void broadcastOnFinished(SCResult result) {
        synchronized(firmwareCb) {
            final int N = firmwareCb.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    if (result.result != SCResult.SUCCESS) {
                        firmwareCb.getBroadcastItem(i).onFinished(false, null, null, result.detail);
                    }
                    else {
                        firmwareCb.getBroadcastItem(i).onFinished(true, obtainedInfo.get("download_url"), obtainedInfo.get("version"), result.detail);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Logger.v(TAG, "RemoteException");
                }
            }
            firmwareCb.finishBroadcast();
        }
    }
    
    /**
     * A null callback is only logged; unlike the constructor, a false return from register is
     * ignored.
     */
    public void registerCallback(ISCCheckFirmwareCallback cb) throws RemoteException {
        synchronized(firmwareCb) {
            Logger.v(TAG, "registerCallback");
            if (cb != null) {
                firmwareCb.register(cb);
            }
            else {
                Logger.v(TAG, "cb == null");
            }
        }
    }
    public void unregisterCallback(ISCCheckFirmwareCallback cb) throws RemoteException {
        synchronized(firmwareCb) {
            Logger.v(TAG, "unregisterCallback");
            if (cb != null) {
                firmwareCb.unregister(cb);
            }
            else {
                Logger.v(TAG, "cb == null");
            }
        }
    }
}
