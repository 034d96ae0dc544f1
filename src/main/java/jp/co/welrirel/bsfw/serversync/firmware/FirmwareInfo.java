/*
 * Holds one firmware offer as a URL and version pair in a string map, saves that pair to a private
 * SharedPreferences file, and decides whether an offered version is newer than the installed one.
 * Instances are built either from two strings or from a parsed attribute map that must carry both
 * keys with string values. The static store, clear and getStoredFirmwareInfo methods share the two
 * static preference fields and are synchronized on the class, so their edits do not interleave.
 * isValidFirmwareInfo chains a URL check, isValidVersion and isNewVersion, and isNewVersion walks
 * the version fields through compareDate and changeInt.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import jp.co.welrirel.util.logger.Logger;

public class FirmwareInfo {
	
	private static final String TAG = "FirmwareInfo";

	public static final String KEY_PREF_FILE_NAME = "FirmwarePrefInfo";
	public static final String KEY_URL = "download_url";
	public static final String KEY_VERSION = "version";
	
	
	/**
	 * Each synchronized static method reassigns these before using them, so no value carries over
	 * from one call to the next.
	 */
	private static SharedPreferences softwareInfoPref = null;
	private static SharedPreferences.Editor softwareInfoPrefEditor = null;
	
	/**
	 * Backing map for getUrl and getVersion; both constructors set it, so it is never null after
	 * construction.
	 */
	HashMap<String, String> myMap = null;
	
	/**
	 * Stores both arguments as given, nulls included, so getUrl or getVersion can return null, as
	 * happens when getStoredFirmwareInfo finds nothing saved.
	 */
	public FirmwareInfo(String argUrl, String argVersion){
		myMap = new HashMap<String, String>(2);
		myMap.put(KEY_URL, argUrl);
		myMap.put(KEY_VERSION, argVersion);
	}
	
	/**
	 * Accepts the map only if the "download_url" and "version" keys both map to String values; a
	 * null value fails the instanceof test, and extra keys are ignored.
	 */
	public FirmwareInfo(HashMap<String, String> map) throws IllegalArgumentException {
		
		boolean isValid_Url = false;
		boolean isValid_Version = false;
		
		if(map == null){
			throw new IllegalArgumentException();
		}
		
		for(String s : map.keySet()){
			Logger.d(TAG, "s=" + map.get(s));
			if(KEY_URL.equals(s)){
				if(map.get(s) instanceof String){
					isValid_Url = true;
				}
			}else if(KEY_VERSION.equals(s)){
				if(map.get(s) instanceof String){
					isValid_Version = true;
				}
			}
		}
		
		// 有効なFirmware情報ではない場合、エラー
		if(isValid_Url == false || isValid_Version == false){
			throw new IllegalArgumentException();
		}
		
		// Keeps the caller's map itself rather than a copy, so later changes to it show through
		// getUrl and getVersion.
		myMap = map;
	}
	
	public HashMap<String, String> getMap() {
		return myMap;
	}
	
	public String getUrl() {
		return myMap.get(KEY_URL);
	}
	
	public String getVersion() {
		return myMap.get(KEY_VERSION);
	}
	
	/**
	 * Preferenceに格納されたFirmware情報を取得。
	 * 
	 * @param context コンテキスト
	 */
	public synchronized static FirmwareInfo getStoredFirmwareInfo(Context context){
		// A missing preference file or key yields null for that field rather than an error.
		softwareInfoPref = context.getSharedPreferences(KEY_PREF_FILE_NAME, Context.MODE_PRIVATE);
		return new FirmwareInfo(softwareInfoPref.getString(FirmwareInfo.KEY_URL, null),
                softwareInfoPref.getString(FirmwareInfo.KEY_VERSION, null));
		
	}
	
	/**
	 * Firmware情報を深夜アップデートへの受け渡し用にPreferenceに格納。
	 * 
	 * @param context コンテキスト
	 * @return 常にtrueを返す。
	 */
	public boolean store(Context context){
		// Delegates to the synchronized static overload, so instance and static writes share one
		// lock.
		store(getUrl(), getVersion(), context);
		return true;
	}
	
	/**
	 * Firmware情報を深夜アップデート及びSysUpdateへの受け渡し用にPreferenceに格納。
	 * 
	 * @param url FirmwareのURL
	 * @param version Firmwareのバージョン情報
	 * @param context コンテキスト
	 * @return 正常終了ならtrue、それ以外falseを返す。
	 */
	public synchronized static boolean store(String url, String version, Context context){
		softwareInfoPref = context.getSharedPreferences(KEY_PREF_FILE_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously and reports success, which becomes this method's return
		// value.
		softwareInfoPrefEditor = softwareInfoPref.edit();
		softwareInfoPrefEditor.putString(KEY_URL, url);
		softwareInfoPrefEditor.putString(KEY_VERSION, version);
		
		return softwareInfoPrefEditor.commit();
	}
	
	/**
	 * PreferenceからFirmware情報を削除
	 * 
	 * @param context コンテキスト
	 */
	public synchronized static boolean clear(Context context){
		softwareInfoPref = context.getSharedPreferences(KEY_PREF_FILE_NAME, Context.MODE_PRIVATE);
		softwareInfoPrefEditor = softwareInfoPref.edit();
		softwareInfoPrefEditor.remove(KEY_URL);
		softwareInfoPrefEditor.remove(KEY_VERSION);
		// Removes only these two keys; other entries in the same file stay.
		return softwareInfoPrefEditor.commit();
	}
	
  
	/**
	 * バージョンの新旧比較。
	 * <p> バージョンは 「ロット＋製造年＋製造月＋製造日＋1文字の枝番※」 の 8文字
	 * ※アルファベットは大文字
	 * </p>
	 * 
	 * @param recVersion 受信したバージョン
	 * @param localVersion 現在のバージョン
	 * @return 受信したバージョンの方が新しい場合はtrue
	 *         現在のバージョンが新しい場合、もしくはrecVersionまたはlocalVersionが不正な場合はfalse
	 */
	public static boolean isNewVersion(String recVersion, String localVersion){
		boolean result = false;
    	if(recVersion == null || localVersion == null){
    		// バージョン情報が不正な場合
    		Logger.v(TAG, "recVersion == null || localVersion == null");
    		return false;
    	}
    	
    	if(localVersion.equals(recVersion)){
    		// バージョンが一致している場合
    		Logger.v(TAG, "Software version is same. version = " + localVersion);
    		return false;
    	}
    	
		// Precondition: both strings are at least 8 characters long, because fixed substrings up
		// to index 8 are taken and the format is not checked here. Fields are compared in the
		// order lot, year, month, day, branch, and the first difference decides.
		String recLot = recVersion.substring(0, 2);
		String localLot =  localVersion.substring(0, 2);
		// Differing lots never count as newer, whatever the dates say.
		if(!localLot.equals(recLot)){
			Logger.v(TAG, "Lot number is wrong.");
			return false;
		}
		
		String recBuildDateYY = recVersion.substring(2, 4);
		String localBuildDateYY = localVersion.substring(2, 4);
		int changeInt_result = compareDate(recBuildDateYY, localBuildDateYY);
		// A negative value also comes from an unparsable field, so bad characters make the
		// received version count as older.
		if(changeInt_result < 0){
			result = false;
		}else if(changeInt_result > 0){
			result = true;
		}else{
			// Example: local "AB14X051" against received "AB14Y021": lots and years match, and
			// month X=10 is below Y=11, so compareDate returns 1 and the result is true without
			// looking at day or branch.
			String recBuildDateM = recVersion.substring(4, 5);
			String localBuildDateM = localVersion.substring(4, 5);
			changeInt_result = compareDate(recBuildDateM, localBuildDateM);
			if(changeInt_result < 0){
				result = false;
			}else if(changeInt_result > 0){
				result = true;
			}else{
				
				String recBuildDateDD = recVersion.substring(5, 7);
				String localBuildDateDD = localVersion.substring(5, 7);
				changeInt_result = compareDate(recBuildDateDD, localBuildDateDD);
				if(changeInt_result < 0){
					result = false;
				}else if(changeInt_result > 0){
					result = true;
				}else{
					// If the branch also compares equal, result keeps its initial false.
					String recBuildCount = recVersion.substring(7, 8);
					String localBuildCount = localVersion.substring(7, 8);
					changeInt_result = compareDate(recBuildCount, localBuildCount);
					if(changeInt_result < 0){
						result = false;
					}else if(changeInt_result > 0){
						result = true;
					}
				}
			}
		}
    	
		return result;
	}
	
	
	/**
	 * 日付比較。 isNewVersion()から呼び出される。
	 * 
	 * @param first 受信した日付
	 * @param second 現在の日付
	 * @return 受信日付の方が新しい場合は1、現在のほうが新しい場合または変換できない場合は－１、同じ場合は0
	 */
    private static int compareDate(String first,String second){
    	// Returns 0 when both sides parse to the same value; a conversion failure on either side
    	// returns -1 before any comparison, the same as a larger local value.
    	int changeInt_result = 0;
    	Logger.v(TAG, "first = " + first);
    	Logger.v(TAG, "second = " + second);
    	
    	int result_first = changeInt(first);
    	int result_second = changeInt(second);
    	
    	if(result_first == -1 || result_second == -1) {
    		// 変換に失敗した場合は、現在の日付を新しいとみなす。
    		return -1; 
    	}else if(result_second != result_first){
    		if(result_second > result_first){
    			// 現在の日付の方が大きい場合
    			Logger.v(TAG, "Second is new");
    			changeInt_result = -1;
    		}else if(result_second < result_first){
    			// 受信日付の方が大きい場合
    			changeInt_result = 1;
    		}else{
    			// それ以外は変換エラー。現在の日付を新しいとみなす。
    			Logger.v(TAG, "unknown....");
    			changeInt_result = -1;
    		}
    	}
    	
	    return changeInt_result;
	}
    
    /**
     * 日付整数変換。
     * <p>10進数表記以外の文字は下記のように変換される。
     * X：10
     * Y：11
     * Z：12
     * </p>
     * 
     * @param str 文字列
     * @return int 変換したint。変換不可能な場合は-1を返す。
     */
    private static int changeInt(String str){
    	// Example: "07" parses to 7 and "Y" maps to 11, but "XY" matches the letter pattern
    	// without being one of the single letters, so it stays -1.
    	int result = -1;
    	try{
    		result = Integer.parseInt(str);
    		
    	}catch(NumberFormatException e){
    		if(str.matches("^[X-Z]+$")){
    			if("X".equals(str)){
    				result = 10;
    			}else if("Y".equals(str)){
    				result = 11;
    			}else if("Z".equals(str)){
    				result = 12;
    			}
    		}
    		if(result == -1){
    			Logger.v(TAG, "NumberFormatException: " + e.getMessage());
    		}
    	}
    	
    	return result;
    }
    
	/**
	 * Firmware情報が有効かを判定。
	 * 以下の条件を全て満たす場合に有効
	 * ・正当なURLである
	 * ・正当なVersion情報というフォーマットである
	 * ・Versionの値が、本体内のバージョンと比較して、大きい場合
	 * url、versionが共にnullの場合も有効とする。
	 * 
	 * @param url Firmware情報のURL情報
	 * @param recVersion Firmware情報のVersion情報
	 * @param localVersion 現在インストールされているシステムのバージョン情報
	 * @return 有効ならtrue、無効ならfalse
	 */
    public static boolean isValidFirmwareInfo(String url, String recVersion, String localVersion){
    	
    	boolean result = false;
    	
    	if(url == null){
    		if(recVersion == null){
    			// 情報なしはOKとする。
        		Logger.v("FirmwareInfo.isValidFirmwareInfo", "url = " + url + " , version = " + recVersion);
    			result = true;
    		}else{
    			// url、versionどちらか一方がnullである状態は異常
    			Logger.e("FirmwareInfo.isValidFirmwareInfo", "url infomation is null. : url = " + url + " , version = " + recVersion);
    			result = false;
    		}
    		
    	}else if(recVersion == null){
    		// url、versionどちらか一方がnullである状態は異常
			Logger.e("FirmwareInfo.isValidFirmwareInfo", "version infomation is null. : url = " + url + " , version = " + recVersion);
    		result = false;
    		
    	}else if(SCUrl.isValidUrl(url) && isValidVersion(recVersion)){
    		// A null localVersion makes isNewVersion return false, so the offer is rejected.
    		if(!isNewVersion(recVersion, localVersion)){
    			// 現在のVersionよりも取得したVersionが新しくない場合
    			Logger.e("FirmwareInfo.isValidFirmwareInfo", "Firmware infomation is old. : url = " + url + " , recVersion = " + recVersion + " , localVersion = " + localVersion);
    			result = false;
    		}else{
    			// URL・Version共に正しい形式、かつVersionが新しい場合にのみ、Firmwareアップデート可能とする。
    			Logger.v("FirmwareInfo.isValidFirmwareInfo", "url = " + url + " , version = " + recVersion);
    			result = true;
    		}
    	}else{
    		// URL或いはVersionの形式が正当ではない場合
    		Logger.e("FirmwareInfo.isValidFirmwareInfo", "Firmware infomation is invalid. : url = " + url + " , version = " + recVersion);
    		result = false;
    	}
    	
    	return result;
    }
    
    /**
     * Version情報のフォーマットチェックを行う。
     * 
     * @param version Version情報
     * @return 正しい形式ならtrue、形式に合わなければfalseを返す
     */
    private static boolean isValidVersion(String version){
    	boolean result = true;
    	
    	// The length test comes first and || short-circuits, so substrings are taken only from
    	// 8-character strings. Layout: 2 alphanumeric lot characters, 2 year digits, one month
    	// character 1-9 or X-Z, then 3 digits for day and branch. Example: "AB140511" fails
    	// because month "0" is not allowed.
    	if(version.length() != 8 || 
    			!(version.substring(0, 2).matches("^[0-9a-zA-Z]+$")) ||
    			!(version.substring(2, 4).matches("^[0-9]+$")) ||
    			!(version.substring(4, 5).matches("^[1-9X-Z]+$")) ||
    			!(version.substring(5, 8).matches("^[0-9]+$"))){
    		Logger.e(TAG, "Version information is invalid.");
			result = false;
    	}
    	
    	return result;
    }
    
}
