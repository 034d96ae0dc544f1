/*
 * Checks and escapes HTTP(S) URL strings. isValidUrl accepts a string only when it is non-empty,
 * is an HTTP or HTTPS URL, and escapeURI can process it. escapeURI splits the string by hand into
 * scheme, authority, path, query and fragment. It then lets the five-argument java.net.URI
 * constructor quote illegal characters, and toASCIIString percent-encodes the result.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

import android.webkit.URLUtil;

import java.net.URI;
import java.net.URISyntaxException;

import jp.co.welrirel.bsfw.utils.Log;
import jp.co.welrirel.util.logger.Logger;

public class SCUrl {
    private static final String TAG ="SCUrl";

    /**
     * url が HTTP(S) として有効な場合は true
     * @param url 判別対象となる url 文字例
     * @return 有効な場合は true
     */
    public static boolean isValidUrl(final String url) {
        boolean ret = false;
        if (url != null && ! "".equals(url)) {
            if( ! (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url) ) ) {
                Log.w(TAG, "false == URLUtil.isHttpUrl(url) && false == URLUtil.isHttpsUrl(url): url = "+ url);
            } else {
                try {
                    // Called only to see whether it throws; the escaped string is thrown away
                    // here.
                    escapeURI(url);
                    ret = true;
                } catch (URISyntaxException e) {
                    Log.w(TAG, "URISyntaxException: url = " + url);
                    e.printStackTrace();
                }
            }
        } else {
            Logger.v(TAG, "url == null");
        }
        return ret;
    }

    /**
     * URLデコードされた文字列に対してエスケープ処理をかけます。
     *
     * @param uri URLデコードされた文字列
     * @return エスケープ処理された文字列
     * @throws URISyntaxException
     */
    public static String escapeURI(String uri) throws URISyntaxException {
        if(uri==null) {
            Log.w(TAG, "uri == null");
            throw new URISyntaxException("null","Invalid Url");
        }
        try {
            String[] p = new String[5];
            // URIスキームのデリミタの位置を取得
            int p0 = uri.indexOf("://");
            // 次のデリミタは、ホスト部とパス部のデリミタの位置を取得
            int p1 = uri.indexOf("/", p0 + 3);
            // クエリ文字列のデリミタの位置を取得
            int p2 = uri.indexOf("?");
            // フラグメント文字列のデリミタの位置を取得
            int p3 = uri.indexOf("#");
            if (p2 != -1 && p3 != -1) {
                // URI中にクエリ文字列とフラグメント文字列がある場合...

                // 双方のデリミタの位置による処理の分類
                if (p3 < p2) {
                    // フラグメントのデリミタの方が、クエリのデリミタより先にある場合...
                    // (フラグメント中にクエリ文字が含まれていることになる)

                    // クエリのデリミタは、無効とする
                    p2 = -1;
                }
            }
            // URI部分を、分割した各部分の文字列を配列に格納
            p[0] = uri.substring(0, p0);  // スキーム
            // パス部がない場合は、末尾をホスト部の終わりとする
            if (p1 == -1) p1 = uri.length();
            // ホスト部は、パス部がなければクエリまたはフラグメントのデリミタで終わる
            if (p2 != -1 && p2 < p1) p1 = p2;
            // When there is no "/" after the authority and no "?" or "#", the authority runs to
            // the end of the string and the path below is empty.
            if (p3 != -1 && p3 < p1) p1 = p3;
            p[1] = uri.substring(p0 + 3, p1);  // ホスト:ポート
            p[2] = (p2 != -1) ? uri.substring(p1, p2) : (p3 != -1) ? uri.substring(p1, p3) : uri.substring(p1);  // パス
            // The query stays null when there is no "?" or when it lies inside the fragment, so
            // URI adds no "?" to the result.
            p[3] = (p2 != -1) ? ((p3 != -1) ? uri.substring(p2 + 1, p3) : uri.substring(p2 + 1)) : null;  // クエリ文字列
            if(p3 != -1) p[4] = uri.substring(p3 + 1);  // フラグメント文字列

            URI u = new URI(p[0], p[1], p[2], p[3], p[4]);
            return u.toASCIIString();
        } catch(Exception e) {
        	// Any failure, such as a string without "://" making substring throw, is reported as
        	// URISyntaxException carrying the whole input.
        	throw new URISyntaxException(uri,"Invalid Url");
        }
    }
}
