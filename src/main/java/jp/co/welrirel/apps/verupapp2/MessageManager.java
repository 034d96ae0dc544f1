/*
 * Turns a numeric error code into a localized title and message for other components, through a
 * read-only content provider. query parses the selection string as the code. getErrorType folds
 * the code into one of the ERROR_TYPE groups by ranges and single values.
 * getTitleAndMessageByErrorCode picks the string resources for that group and appends the code to
 * the message. Insert, update, delete and getType only return null or 0 and keep no data.
 */
package jp.co.welrirel.apps.verupapp2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * This class represents a content provider that manage showing message.
 * 
 */
public class MessageManager extends ContentProvider {
    /**
     * main contant
     */
    public static final String CONTENT_AUTHORITY      = "jp.co.welrirel.apps.verupapp2.MessageManager";
    /**
     * Built from the authority. query does not look at the path, so any URI under it is answered
     * the same way.
     */
    public static final Uri    CONTENT_URI            = Uri.parse("content://" + CONTENT_AUTHORITY + "/");
    /**
     * Column names of the cursor row: title first, message second, matching the slot order of the
     * array from getTitleAndMessageByErrorCode.
     */
    private static final String[] columns = {"title", "message"};

    /**
     * Call when application creates.
     * @return true if initialization was successful. 
     */
    @Override
    public boolean onCreate() {
        // Nothing is set up here; string resources are read through getContext on each query.
        return false;
    }
    // 80001 : cancel
    private static final int ERROR_TYPE_CANCEL = -1;
    // 10001-10003 : Login Information Error
    private static final int ERROR_TYPE_LOGIN_INFO_ERROR = 1;
    // 10004 : Login Information error(Login ID is not registed)
    private static final int ERROR_TYPE_LOGIN_ID_NOT_REGISTED = 2;
    // 10005 : Login Information error(Login ID Limit over)
    private static final int ERROR_TYPE_LOGIN_ID_LIMIT_OVER = 3;
    // 10006 : Login information failed
    private static final int ERROR_TYPE_LOGIN_INFO_FAILED = 4;
    // 10007 : Login error(ID is being registered)
    private static final int ERROR_TYPE_LOGIN_IN_PROCESSING = 5;
    // 20001 : SD_CARD error(no SD card)
    private static final int ERROR_TYPE_SDCARD_NO_SDCARD = 6;
    // 20002 : SD_CARD error(Recording area shortage)
    private static final int ERROR_TYPE_SDCARD_SHORTAGE_ERROR = 7;
    // 20003-20010 : SD_CARD error(recoerding error)
    private static final int ERROR_TYPE_SDCARD_IO_ERROR = 8;
    // 30001-30017 : Communication error
    private static final int ERROR_TYPE_NETWORK_ERROR = 9;
    // 40001-40007: SSL communication error
    private static final int ERROR_TYPE_SSL_ERROR = 10;
    // server error
    private static final int ERROR_TYPE_SERVER_DEFAULT_ERROR = 11;
    // 50012 : server error(network not supported)
    private static final int ERROR_TYPE_SERVER_NOT_SUPPORT_NETWORK_ERROR = 12;
    // 60001 : service error
    private static final int ERROR_TYPE_SERVICE_ERROR = 13;
    // system error
    private static final int ERROR_TYPE_SYSTEM_ERROR = 14;
    // 70038:sample store error
    private static final int ERROR_TYPE_SAMPLE_STORE_ERROR = 15;
    // 71005:ID Store error
    private static final int ERROR_TYPE_ID_STORE_ERROR = 16;
    // 70200:SD card error at starting verup
    private static final int ERROR_TYPE_VUP_SDCARD_ERROR = 17;

    /**
     * This method can't support using.
     * @param uri uri
     * @param values values
     * @return null
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * This method returns the title and message for the error code given in selection.
     * @param uri uri
     * @return cursor with title and message
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The row is added only when a title and message exist. For the cancel code the cursor
        // comes back with the two columns and no rows.
        MatrixCursor cursor = new MatrixCursor(columns);
        // selection holds the decimal error code itself, and projection, selectionArgs and
        // sortOrder are ignored. A null or non-numeric selection makes Integer.valueOf throw
        // NumberFormatException.
        String[] errorInfo = getTitleAndMessageByErrorCode(Integer.valueOf(selection));
        if (errorInfo != null) {
            cursor.addRow(errorInfo);
        }
        return cursor;
    }
            

    /**
     * This method do nothing.
     * @param uri uri
     * @param values values
     * @param where where
     * @param selectionArgs selectionArgs
     * @return 0
     */
    @Override
    public int update(Uri uri, ContentValues values, String where,
             String[] selectionArgs) {
        return 0;
    }

    /**
     * This method do nothing.
     * @param uri uri
     * @param where where
     * @param selectionArgs selectionArgs
     * @return 0
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        return 0;
    }

    /**
     * This method do nothing.
     * @param uri uri
     * @return null
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Get error type by error cord
     * @param errorCode error code
     * @return int error type
     */
    private int getErrorType (int errorCode) {
        // 0 matches no ERROR_TYPE constant, so any code outside the tests below falls to the
        // default title and message; for example, 99999 gives 0.
        int result = 0; //default error
        
        // Tests run top to bottom and the first match wins, so the order matters where ranges and
        // single codes overlap. Example: 20005 is neither 20001 nor 20002 but lies in 20003-20010,
        // giving ERROR_TYPE_SDCARD_IO_ERROR (8).
        if (errorCode >= 10001 && errorCode <= 10003) {
            result = ERROR_TYPE_LOGIN_INFO_ERROR;
        } else if (errorCode == 10004) {
            result = ERROR_TYPE_LOGIN_ID_NOT_REGISTED;
        } else if (errorCode == 10005) {
            result = ERROR_TYPE_LOGIN_ID_LIMIT_OVER;
        } else if (errorCode == 10006) {
            result = ERROR_TYPE_LOGIN_INFO_FAILED;
        } else if (errorCode == 10007) {
            result = ERROR_TYPE_LOGIN_IN_PROCESSING;
        } else if (errorCode == 20001) {
            result = ERROR_TYPE_SDCARD_NO_SDCARD;
        } else if (errorCode == 20002) {
            result = ERROR_TYPE_SDCARD_SHORTAGE_ERROR;
        } else if (errorCode >= 20003 && errorCode <= 20010) {
            result = ERROR_TYPE_SDCARD_IO_ERROR;
        } else if (errorCode >= 30001 && errorCode <= 30017) {
            result = ERROR_TYPE_NETWORK_ERROR;
        } else if (errorCode >= 40001 && errorCode <= 40007) {
            result = ERROR_TYPE_SSL_ERROR;
        } else if (errorCode >= 50001 && errorCode <= 50018 && errorCode != 50012
                || errorCode == 52401
                || (errorCode >= 52411 && errorCode <= 52414)
                || errorCode == 52431
                || errorCode == 52703 || errorCode == 52704
                || errorCode == 51401
                || errorCode == 51703
                || errorCode == 51704
                || errorCode == 51006) {
            // Besides 50001-50018, this covers 51006, 51401, 51703, 51704, 52401, 52411-52414,
            // 52431, 52703 and 52704.
            result = ERROR_TYPE_SERVER_DEFAULT_ERROR;
        } else if (errorCode == 50012) {
            result = ERROR_TYPE_SERVER_NOT_SUPPORT_NETWORK_ERROR;
        } else if (errorCode == 60001) {
            result = ERROR_TYPE_SERVICE_ERROR;
        } else if ((errorCode >= 70001 && errorCode <= 72999 && errorCode != 70010 && errorCode != 70015 && errorCode != 70016
                && errorCode != 70017 && errorCode != 70019 && errorCode != 71000 && errorCode != 72000 && errorCode != 70038
                && errorCode != 71005 && errorCode != 70200)
            || (errorCode >= 73001 && errorCode <= 73005) || errorCode == 73008 || errorCode == 73999 || errorCode == 73330
            || errorCode == 73331 || errorCode == 52006 || errorCode == 62007) {
            result = ERROR_TYPE_SYSTEM_ERROR;
        } else if (errorCode == 80001) {
            result = ERROR_TYPE_CANCEL;
        } else if (errorCode == 70038) {
            result = ERROR_TYPE_SAMPLE_STORE_ERROR;
        } else if (errorCode == 71005) {
            result = ERROR_TYPE_ID_STORE_ERROR;
        } else if (errorCode == 70200) {
            result = ERROR_TYPE_VUP_SDCARD_ERROR;
        }

        return result;
    }
    /**
     * Get title and message by error cord
     * @param errorCode error code
     * @return string[] title and message
     */
    private String[] getTitleAndMessageByErrorCode(int errorCode) {
        // Starts as a two-slot array that every case fills, except cancel, which replaces it with
        // null.
        String[] errorInfo = new String[2];
        // Each type selects one title resource and one message resource; several types share a
        // title, such as the login group and the SD card group.
        switch (getErrorType(errorCode)) {
        case ERROR_TYPE_CANCEL:
            errorInfo = null;
            break;
        case ERROR_TYPE_LOGIN_INFO_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.login_error_title_default);
            errorInfo[1] = getContext().getResources().getString(R.string.login_error_message_info_error);
            break;
        case ERROR_TYPE_LOGIN_ID_NOT_REGISTED:
            errorInfo[0] = getContext().getResources().getString(R.string.login_error_title_default);
            errorInfo[1] = getContext().getResources().getString(R.string.login_error_message_id_not_registed);
            break;
        case ERROR_TYPE_LOGIN_ID_LIMIT_OVER:
            errorInfo[0] = getContext().getResources().getString(R.string.login_error_title_default);
            errorInfo[1] = getContext().getResources().getString(R.string.login_error_message_id_limit_over);
            break;
        case ERROR_TYPE_LOGIN_INFO_FAILED:
            errorInfo[0] = getContext().getResources().getString(R.string.login_error_title_default);
            errorInfo[1] = getContext().getResources().getString(R.string.login_error_message_info_failed);
            break;
        case ERROR_TYPE_LOGIN_IN_PROCESSING:
            errorInfo[0] = getContext().getResources().getString(R.string.login_error_title_in_processing);
            errorInfo[1] = getContext().getResources().getString(R.string.login_error_message_in_processing);
            break;
        case ERROR_TYPE_SDCARD_NO_SDCARD:
            errorInfo[0] = getContext().getResources().getString(R.string.sdcard_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.sdcard_error_message_no_sdcard);
            break;
        case ERROR_TYPE_SDCARD_SHORTAGE_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.sdcard_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.sdcard_error_message_shortage_error);
            break;
        case ERROR_TYPE_SDCARD_IO_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.sdcard_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.sdcard_error_message_io_error);
            break;
        case ERROR_TYPE_NETWORK_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.network_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.network_error_message);
            break;
        case ERROR_TYPE_SSL_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.ssl_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.ssl_error_message);
            break;
        case ERROR_TYPE_SERVER_DEFAULT_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.server_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.server_error_message_default);
            break;
        case ERROR_TYPE_SERVER_NOT_SUPPORT_NETWORK_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.server_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.server_error_message_not_support_network);
            break;
        case ERROR_TYPE_SERVICE_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.service_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.service_error_message);
            break;
        case ERROR_TYPE_SYSTEM_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.system_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.system_error_message);
            break;
        case ERROR_TYPE_SAMPLE_STORE_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.service_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.service_sample_store_error_message);
            break;
        case ERROR_TYPE_ID_STORE_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.activate_idstore_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.activate_idstore_error_message);
            break;
        case ERROR_TYPE_VUP_SDCARD_ERROR:
            errorInfo[0] = getContext().getResources().getString(R.string.verup_sdcard_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.verup_sdcard_error_message);
            break;
        // Reached for type 0, that is, any code that no branch of getErrorType recognized.
        default:
            errorInfo[0] = getContext().getResources().getString(R.string.default_error_title);
            errorInfo[1] = getContext().getResources().getString(R.string.default_error_message);
        }
        // Appends the code to the message between two string resources and leaves the title as is.
        // Example: 30005 gives the network title, and a message made of the network message, the
        // code-prefix string, 30005 and the closing-bracket string.
        if(errorInfo != null && errorInfo[1] != null){
            errorInfo[1] = new StringBuffer().append(errorInfo[1])
                .append(getContext().getResources().getString(R.string.error_message_code))
                .append(errorCode)
                .append(getContext().getResources().getString(R.string.error_message_right_bracket))
                .toString();
        }
        return errorInfo;
    }

}
