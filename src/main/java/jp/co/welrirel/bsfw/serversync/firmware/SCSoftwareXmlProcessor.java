/*
 * Describes the "software" element of a software-info XML document to the SCXmlMetaDataProcessor
 * base. initializeAttributes seeds the version, download_url and release attributes with null and
 * registers that map under the element name, and getElementList exposes it. isValidAttribute
 * checks the URL and release values as they are read and leaves the version unchecked. Parsed
 * values end up in the map from getSoftwareAttributes, whose version and download_url keys are the
 * same strings as FirmwareInfo's KEY_VERSION and KEY_URL.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.welrirel.bsfw.serversync.xmlparser.SCXmlMetaDataProcessor;
import jp.co.welrirel.bsfw.serversync.xmlparser.SCXmlProcessorException;
import jp.co.welrirel.bsfw.utils.Log;
import jp.co.welrirel.util.logger.Logger;

import org.xmlpull.v1.XmlPullParser;

public class SCSoftwareXmlProcessor extends SCXmlMetaDataProcessor {
	
	/** ファイルの種別*/
    public static final int KIND_SOFTWARE = 1;

    /** ログ出力用タグ名 */
    private static final String TAG = "SCSoftwareXmlProcessor";
    
    private static final Locale locale = Locale.US; 

    /** タイムゾーン識別名 GMT */
	public static final TimeZone TZ_GMT =
		TimeZone.getTimeZone("GMT");
    
    /**
     * リリース日付-時間アトリビュート入力時フォーマット
	 * Locale は US
     */
	public static final DateFormat inTimeFormat =
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",locale);
    
    /**
     * リリース日付-時間アトリビュート出力時フォーマット
	 * Locale は US
     */
	public static final DateFormat outTimeFormat =
		new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",locale);

    /** Software要素の開始タグ */
    public static final String TAG_NAME_SOFTWARE = "software";
    
    /** ソフトウェア-バージョンアトリビュート */
    public static final String ATTR_NAME_SOFTWARE_VERSION = "version";

	/** ソフトウェア-ダウンロードURLアトリビュート */
    public static final String ATTR_NAME_SOFTWARE_DOWNLOAD_URL = "download_url";

	/** ソフトウェア-リリース日付-時間アトリビュート */
    public static final String ATTR_NAME_SOFTWARE_RELEASE = "release";
    
    /** タグ名と属性セットの一覧 */
    private HashMap<String, HashMap<String, String>> myTagList = 
        new HashMap<String, HashMap<String, String>>();
    
    /** ソフトウェア属性セット */
    private HashMap<String, String> softwareAttributes = 
        new HashMap<String, String>();

    /** 子要素セット一覧 */
    private HashMap<String, Integer> children = new HashMap<String, Integer>();
  
    /**
     * ソフトウェア属性セットの取得
     * @return ソフトウェア属性セット
     */
    public HashMap<String, String> getSoftwareAttributes() {
		// Returns the live map, not a copy, so later clearAttributes or initializeAttributes calls
		// change what the caller holds.
		return softwareAttributes;
	}

    /**
     * 属性のクリア
     */
    @Override
    public void clearAttributes() {
        // This is the same map object registered in myTagList, so the element list sees whatever
        // clearStringMap does to it.
        clearStringMap(softwareAttributes);
    }
    
    /**
     * ファイルの種別取得
     * @return ファイルの種別
     */
    @Override
    public int getType() {
        return KIND_SOFTWARE;
    }

    /**
     * 子要素セットの取得
     * @return 子要素セット一覧
     */
    @Override
    public HashMap<String, Integer> getTypesOfChildren() {
        // Nothing in this class adds entries, so no child element types are declared.
        return children;
    }
    
    /**
     * 終了タグの呼び出し時に呼び出されるメソッド。
     * @param parser XMLパーサーのインスタンス
     * @return 対象タグの処理の結果 true：成功 false:失敗
     * @throws SCXmlProcessorException 処理の途中で異常が起きた場合
     */
    @Override
    protected boolean onEndTag(XmlPullParser parser)
    	throws SCXmlProcessorException {
    	
        return super.onEndTag(parser);
    }
    
    /***
     * 属性の初期化
     */
    @Override
    public void initializeAttributes() {

        Logger.v(TAG, "initializeAttributes");

        // ソフトウェア属性の初期化
        softwareAttributes.put(ATTR_NAME_SOFTWARE_VERSION, null);
        // Together with the version key above, each expected attribute gets a null value, so
        // calling this again resets earlier values.
        softwareAttributes.put(ATTR_NAME_SOFTWARE_DOWNLOAD_URL, null);
        softwareAttributes.put(ATTR_NAME_SOFTWARE_RELEASE, null);
        
        // 属性リスト更新
        myTagList.put(TAG_NAME_SOFTWARE, softwareAttributes);

    }
    
    
    /**
     * エレメントリスト処理用既定のリストを取得する。
     * @return エレメントリストを返す。
     */
    @Override
    public HashMap<String, HashMap<String, String>> getElementList() {
        return myTagList;
    }

    /**
     * 子要素から親要素へ戻った時に呼び出されるメソッド
     * @param childElement 子要素のエレメント名
     * @param processor 子要素のプロセッサ
     * @return 常にfalse
     */
    @Override
    public boolean onReturnedFromChild(String childElement, SCXmlMetaDataProcessor processor) {

        // Null arguments are logged, but the method returns false either way because the element
        // has no handled children.
        if ((null == childElement) || (null == processor)) {
        	Logger.v(TAG, "Parameter(childElement or processor) == null.");
            return false;
        }

        return false;
    }

    /**
     * ファイル情報ファイル固有の入力属性値の検査
     * @param elementName エレメント名
     * @param attrName 属性名
     * @param value 属性値
     * @param depth 要素の深さ
     * @return 属性値が正当な値である場合はtrue
     */
    @Override
    public boolean isValidAttribute(
        String elementName,
        String attrName,
        String value,
        int depth) {
		
		if (SCSoftwareXmlProcessor.TAG_NAME_SOFTWARE.equals(elementName) ) {
			if (SCSoftwareXmlProcessor.ATTR_NAME_SOFTWARE_VERSION.equals(attrName) ) {
				//バージョン情報はここでは検査しない
				
			} else if (SCSoftwareXmlProcessor.ATTR_NAME_SOFTWARE_DOWNLOAD_URL.equals(attrName) ) {
				//URL情報の検査
				boolean result = SCUrl.isValidUrl(value);
				// A URL rejected by SCUrl.isValidUrl fails the whole attribute check.
				if(false == result) {
					Log.w(TAG,"false == SCUtil.isValidUrl(attributeValue)");
					return false;
				}
			} else if (SCSoftwareXmlProcessor.ATTR_NAME_SOFTWARE_RELEASE.equals(attrName) ) {
				try {
					// Only whether the value parses matters, and the Date is discarded. A value
					// shaped yyyy-MM-ddTHH:mm:ss with a numeric offset such as +0900 parses; a
					// value that does not match throws ParseException and gives false.
					parseISO8601DataTime(value);
				}catch(ParseException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
        // Attributes and elements not named above pass without checks.
        return true;
    }


    
  /**
   * ISO8601フォーマット形式(xs:dateTime)の日付-時間文字列を Date に変換する.
   * @param str “yyyy-MM-dd'T'HH:mm:ssZ”
   * @return 変換された Date
   */
	public static Date parseISO8601DataTime(String str)
			throws ParseException {
		
		// The zone written in the text fixes the instant; the GMT setting is applied again to the
		// shared static formatter on every call.
		inTimeFormat.setTimeZone(TZ_GMT);
		return inTimeFormat.parse(str);
	}


}
