/*
 * Sends one HTTP GET or POST request at a time through Apache HttpClient and turns the outcome
 * into an SCResult, keeping the last response so its status code, headers and body can be read
 * afterwards. sendGetRequest and sendPostRequest check the URL, build the request and pass it to
 * sendRequest, which creates a fresh client with the current timeouts, sets the User-Agent,
 * executes on the calling thread and maps exceptions and status codes to result codes. The getters
 * read mResponse and mResponseCode, so they describe only the most recent send. cancel may be
 * called from another thread to abort the request in flight.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.util.Date;

import jp.co.welrirel.bsfw.serversync.apis.SCErrorCode;
import jp.co.welrirel.bsfw.serversync.firmware.SCUrl;
import jp.co.welrirel.bsfw.serversync.firmware.SCUserAgent;
import jp.co.welrirel.bsfw.serversync.http.SCPlainSocketFactory;
import jp.co.welrirel.bsfw.utils.Log;
import jp.co.welrirel.util.logger.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP 通信を行うクラス.<br>
 */
public class SSConnectionManager {

    private static final String TAG = SSConnectionManager.class.getSimpleName();
    
    /** Cookie */
    private static final String COOKIE = "Cookie";
    
    /** User-Agent */
    private static final String UA = "User-Agent";
    
    /** Content Type */
    private static final String ContentType = "Content-Type";
    
    /** Setcookie */
    private static final String SetCookie = "Set-Cookie";
    
    /** Date */
    private static final String Date = "Date";
    
    /** Request (cancel() reads it on another thread) */
    private volatile HttpRequestBase mRequest;
    
    /** response */
    HttpResponse mResponse;
    
    /** Response Code */
    private int mResponseCode;
    
    /** ConnectTimeout */
    private int ConnectTimeout = 10000;
    
    /** ReadTimeout */
    private int ReadTimeout = 30000;
    
    /** 最大リダイレクト回数 */
    private static final int maxRedirects = 10;
    
    /** Context */
    private Context mContext;
    
    /**
     * コンストラクタ
     * @param con コンテキスト
     */
    public SSConnectionManager(Context con) {
        // The context is used only to build the User-Agent string in sendRequest.
        mContext = con;
    }
    
    /**
     * 転送のキャンセル
     */
    public void cancel() {
        Logger.v(TAG, "cancel");
        // Only the request last stored by sendRequest can be aborted; clearing the field
        // afterwards makes a second cancel log a warning instead of aborting again.
        if (mRequest != null) {
            mRequest.abort();
            Logger.v(TAG, "abort status = " + mRequest.isAborted());
            mRequest = null;
        } else {
            Log.w(TAG, "can't cancel. mRequest is null");
        }
    }

    /**
     * リクエスト送信
     * @param request　Request
     * @return result
     */
    public SCResult sendRequest(HttpRequestBase request) {
        SCResult result;
        
        // A null request returns ERROR_SYSTEM with Parameter_Is_Null and leaves mRequest and
        // mResponse as they were.
        if (request == null) {
            result = new SCResult(SCResult.ERROR_SYSTEM, SCErrorCode.Parameter_Is_Null);
            return result;
        }

        // Storing the request before execute lets cancel on another thread abort it while execute
        // blocks this thread.
        mRequest = request;
        // a failed request leaves no earlier response for the getters
        mResponse = null;

        // A new scheme registry, connection manager and client are built on every call, so no
        // connection is reused between requests and the timeout fields are read afresh each time.
        SchemeRegistry schemeReg = new SchemeRegistry();
        schemeReg.register(new Scheme("http", SCPlainSocketFactory.getSocketFactory(), 80));
        schemeReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        
        HttpParams httpParams = new BasicHttpParams();
        // A linger of 0 makes closing the socket drop it at once instead of waiting for unsent
        // data; stale checking tests a connection before use; TCP_NODELAY sends small packets
        // without batching delay.
        HttpConnectionParams.setLinger(httpParams, 0);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);

        ThreadSafeClientConnManager threadSafeClient = new ThreadSafeClientConnManager(httpParams, schemeReg);
        DefaultHttpClient httpClient = new DefaultHttpClient(threadSafeClient, httpParams);
        setParams(httpClient);
        
        //ユーザーエージェント
        String ua = SCUserAgent.getUserAgent(mContext);

        Logger.v(TAG, "UA = " + ua);
        // setHeader replaces any User-Agent the caller already put on the request.
        request.setHeader(UA, ua);

        Logger.v(TAG, "URI = " + request.getURI().toString());
        Logger.v(TAG, "Method = " + request.getMethod());

        try {
            // execute blocks until the status line and headers arrive, following redirects within
            // the limits set by setParams; the body is left unread for getBody.
            mResponse = httpClient.execute(request);

        } catch (ClientProtocolException e) {
            Logger.e(TAG, "ClientProtocolException");
            e.printStackTrace();
            result = new SCResult(SCResult.ERROR_SERVER, SCErrorCode.ClientProtocolException);
            return result;
        
        } catch (IOException e) {
            Logger.e(TAG, "IOException");
            Throwable cause = e.getCause();
            // A certificate problem wrapped as the cause maps straight to ERROR_SSL with
            // CertificateException; any other IOException is classified by name in
            // connectException.
            if ((cause instanceof CertificateException)
                    || (cause instanceof CertPathBuilderException)
                    || (cause instanceof CertPathValidatorException)
                    || (cause instanceof CertStoreException)
                        || (cause instanceof CRLException)) {
                result = new SCResult(SCResult.ERROR_SSL, SCErrorCode.CertificateException);
            } else {
                e.printStackTrace();
                result = connectException(e);
            }
            return result;
            
        } catch (IllegalArgumentException e) {
            // Reported with the same codes as a URL rejected in sendGetRequest or sendPostRequest.
            Logger.d(TAG, "IllegalArgumentException: Url = " + request.getURI().toString());
            result = new SCResult(SCResult.ERROR_SERVER, SCErrorCode.Server_Parameter_is_wrong);
            return result;
        }

        // mResponseCode is set only here, once a response exists; on the exception paths above it
        // keeps its earlier value, which is 0 when called through sendGetRequest or
        // sendPostRequest.
        mResponseCode = mResponse.getStatusLine().getStatusCode();
        
        // Only 200 and 206 count as success; 206 is the answer to the Range request of
        // sendGetRequest. Any other status, e.g. 404 or even 204, gives ERROR_SERVER with
        // Http_Unexpected_Response and the status as responseCode, while mResponse is still kept
        // so the error body can be read.
        if ((mResponseCode == HttpStatus.SC_OK) 
            || (mResponseCode == HttpStatus.SC_PARTIAL_CONTENT)) {
            result = new SCResult(SCResult.SUCCESS);
        } else {
            Logger.d(TAG, "sendGetRequest: responseCode = " + mResponseCode);
            result = new SCResult(SCResult.ERROR_SERVER, SCErrorCode.Http_Unexpected_Response, mResponseCode);
        }
        return result;
    }
    
    /**
     * GET メソッドでサーバーにリクエストを発行<br>
     * Runs on the same thread as the method call. 
     * Returns when a response is received and <br>
     * all headers are processed.
     * @param url リクエスト先のアドレス
     * @param tmpfilesize 0 より大きい場合、この位置からの Range 要求を行う
     * @return result
     */
    public SCResult sendGetRequest(String url, int tmpfilesize) {
        Logger.v(TAG, "sendGetRequest: url = " + url);
        
        SCResult result;
        // Reset so that getResCode returns 0 if this call fails before a response arrives.
        mResponseCode = 0;
        if (url == null) {
            result = new SCResult(SCResult.ERROR_SYSTEM, SCErrorCode.Parameter_Is_Null);
            return result;
        }
        
        // A URL that SCUrl rejects is reported as a server parameter error, not a system error.
        if (!SCUrl.isValidUrl(url)) {
            result = new SCResult(SCResult.ERROR_SERVER, SCErrorCode.Server_Parameter_is_wrong);
            return result;
        }
        
        HttpGet request = null;
        try {
            // HttpGet parses the string into a URI and throws IllegalArgumentException on a syntax
            // error.
            request = new HttpGet(url);
        } catch (IllegalArgumentException e) {
            Logger.d(TAG, "IllegalArgumentException: Url = " + url);
            result = new SCResult(SCResult.ERROR_SERVER, SCErrorCode.Server_Parameter_is_wrong);
            return result;
        }
        // With tmpfilesize 1024 the header is "Range: bytes=1024-", asking for everything from
        // byte offset 1024 to the end; 0 or less sends no Range and fetches the whole body.
        if (tmpfilesize > 0) {
            request.addHeader("Range", "bytes=" + tmpfilesize + "-");
        }
        
        result = sendRequest(request);
        return result;
    }
    
    /**
     * パラメータをクライアントにセットする.
     * @param httpClient クライアント
     */
    private void setParams(DefaultHttpClient httpClient) {
        // The timeout fields are read at call time, so setConnectTimeout and setSocketTimeout
        // affect only requests sent after them. Both are milliseconds, and HttpClient treats 0 as
        // no timeout.
        HttpParams params = httpClient.getParams();
        
        HttpConnectionParams.setConnectionTimeout(params, ConnectTimeout);
        HttpConnectionParams.setSoTimeout(params, ReadTimeout);
        
        // Stop innumerable redirects.
        params.setBooleanParameter("http.protocol.handle-redirects", true);
        // Circular redirects are not refused, so a redirect loop is ended only by the cap of
        // maxRedirects hops.
        params.setBooleanParameter("http.protocol.allow-circular-redirects", true);
        params.setIntParameter("http.protocol.max-redirects", maxRedirects);
    }
    
    /**
     * POST メソッドでサーバーにリクエストを発行<br>
     * Runs on the same thread as the method call. 
     * Returns when a response is received and all headers are processed.
     * @param url リクエスト先のアドレス
     * @param ContentType コンテントタイプ（POST する InputStream のタイプ）
     * @param inputstream POST するデータ（Posted Entity の InputStream）
     * @param contentLength POST するデータの長さ。Content-Length ヘッダに設定される。
     * @return result
     */
    public SCResult sendPostRequest(String url, String ContentType, InputStream inputstream, int contentLength) {
        Logger.v(TAG, "sendPostRequest: url = " + url);
        
        SCResult result;
        mResponseCode = 0;
        
        // A contentLength of 0 is rejected with the null-parameter code, while a negative length
        // passes and is given to InputStreamEntity unchanged. Inside this method ContentType is
        // the parameter, which hides the header-name constant.
        if((url == null) || (ContentType == null)
                    || (inputstream == null) || (contentLength == 0)) {
            result = new SCResult(SCResult.ERROR_SYSTEM, SCErrorCode.Parameter_Is_Null);
            return result;
        }
        
        if (!SCUrl.isValidUrl(url)) {
            result = new SCResult(SCResult.ERROR_SERVER, SCErrorCode.Server_Parameter_is_wrong);
            return result;
        }
        
        HttpPost request = null;
        try {
            request = new HttpPost(url);
        } catch (IllegalArgumentException e) {
            Logger.d(TAG, "IllegalArgumentException: Url = " + url);
            result = new SCResult(SCResult.ERROR_SERVER, SCErrorCode.Server_Parameter_is_wrong);
            return result;
        }
        // The stream is read while execute sends the body inside sendRequest, so it must stay open
        // until this method returns.
        InputStreamEntity isEntity = new InputStreamEntity(inputstream, contentLength);
        isEntity.setContentType(ContentType);
        request.setEntity(isEntity);
        result = sendRequest(request);

        return result;
    }
    
    /**
     * コンテントの長さを取得する<br>
     * @return 長さ Information コンテンツ長を返す。<br>
     *               -1    Unknow と判断出来る場合。
     */
    public long getBodyLength() {
        // -1 covers no response, no entity, and an entity whose length HttpClient does not know,
        // such as a chunked body.
        long bodyLength = -1;
        if(mResponse == null) {
            Logger.e(TAG, "response == null.");
            return bodyLength;
        }

        HttpEntity entity = mResponse.getEntity();
        if(entity == null) {
            Logger.d(TAG, "entity == null");
            return bodyLength;
        }
        bodyLength = entity.getContentLength();
        return bodyLength;
    }
 
    /**
     * レスポンスヘッダ（Content-Type）を取得する.<br>
     * @return Content-Type ヘッダ<br>
     *        null ヘッダが存在しない場合
     */
    public String getContentType() {
        String thisContentType = null;
        if(mResponse == null) {
            Logger.e(TAG, "response == null.");
            return thisContentType;
        }
        
        Header[] contentTypeHeader = mResponse.getHeaders(ContentType);
        
        // Exactly one Content-Type header is required; none or several gives null. The value is
        // lowercased and stripped of every space, so "Text/HTML; charset=UTF-8" becomes
        // "text/html;charset=utf-8".
        if(contentTypeHeader.length == 1) {
            String contentType = contentTypeHeader[0].getValue();
            thisContentType = contentType.toLowerCase().replaceAll(" ","");
        } else {
            Logger.d(TAG, "contentTypeHeader != 1");
        }

        return thisContentType;
    }
    
    /**
     * body情報(InputStream) を取得する.<br>
     * @return InputStream
     */
    public InputStream getBody() throws java.io.IOException {
        InputStream inputStream = null;
        if (mResponse == null) {
            Logger.e(TAG, "response == null.");
            return inputStream;
        }
        
        // Failures of getContent are logged, not thrown, so null means no response, no entity or an
        // unreadable entity.
        HttpEntity entity = mResponse.getEntity();
        // a response such as 204 or 304 has no entity
        if (entity == null) {
            Logger.d(TAG, "entity == null");
            return inputStream;
        }
        try {
            // A streamed entity hands out its content once; a repeated call may throw
            // IllegalStateException, which is logged and leaves the result null.
            inputStream = entity.getContent();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "IllegalStateException: getBody");
            e.printStackTrace();
        } catch (IOException e) {
            Logger.e(TAG, "IOException: getBody");
            e.printStackTrace();
        }
        
        return inputStream;
    }

    /**
     * body情報(エラーレスポンス)(InputStream) を取得する.<br>
     * @return  InputStream
     */
    public InputStream getErrorBody() throws java.io.IOException {
        // HttpClient returns the body the same way whatever the status, so the error body is the
        // entity of a non-success response kept by sendRequest.
        return getBody();
    }

    /**
     * HTTP のレスポンスコード を取得する<br>
     * @return レスポンスコード
     */
    
    public int getResCode() {
        // 0 when sendGetRequest or sendPostRequest failed before a response arrived; otherwise the
        // HTTP status, including non-success codes.
        return mResponseCode;
    }

    /**
     * レスポンスヘッダ（Date）を取得する.
     * @return Date ヘッダ<br>
     *           -1 ヘッダが存在しない場合
     */
    public long getDate() {
        long longDate = -1;
        if (mResponse == null) {
            Logger.e(TAG, "response == null.");
            return longDate;
        }

        Header[] dateHeader = mResponse.getHeaders(Date);
        // Exactly one Date header is required; none or several gives -1.
        if (dateHeader.length == 1) {
            String strDate = dateHeader[0].getValue();
            if(strDate == null) {
                Logger.d(TAG, "strDate == null");
                return longDate;
            }
            Logger.v(TAG, "strDate=" + strDate);
            // The patterns are the asctime, RFC 850 and RFC 1123 forms of HTTP dates; parseDate
            // tries them in turn.
            String[] dateFormats = new String[] {"EEE MMM d HH:mm:ss yyyy", 
                "EEEE, dd-MMM-yy HH:mm:ss zzz","EEE, dd MMM yyyy HH:mm:ss zzz"};
            Date date;
            try {
                date = DateUtils.parseDate(strDate, dateFormats);
            } catch (DateParseException e) {
                Logger.e(TAG, "DateParseException: strDate = " + strDate);
                return longDate;
            }
            if(date == null) {
                Logger.e(TAG, "Error: Date format is wrong. strDate = " + strDate);
            } else {
                // Milliseconds since the epoch, comparable with System.currentTimeMillis.
                longDate = date.getTime();
                Logger.v(TAG, "longDate=" + longDate);
            }
        } else {
            Logger.e(TAG, "getDate != 1");
        }
        
        return longDate;

    }
    
    /**
     * 通信時の例外を結果に変換する
     * @param e 例外
     * @return リザルト
     */
    private SCResult connectException(IOException e) {
        SCResult result;
        // Classification works on the text of toString, which holds the exception's class name and
        // message, so a name appearing only in the message also matches.
        String msg = e.toString();
        e.printStackTrace();
        // Checks run in order and the first match wins, so the SSL names come before
        // ProtocolException, which SSLProtocolException also contains. An IOException matching
        // none of the names ends as ERROR_NETWORK with Network_IOException.
        if (msg.contains("SSLException")) {
            result = new SCResult(SCResult.ERROR_SSL, SCErrorCode.SSLException);
        } else if (msg.contains("SSLHandshakeException")) {
            result = new SCResult(SCResult.ERROR_SSL, SCErrorCode.SSLHandshakeException);
        } else if (msg.contains("SSLKeyException")) {
            result = new SCResult(SCResult.ERROR_SSL, SCErrorCode.SSLKeyException);
        } else if (msg.contains("SSLPeerUnverifiedException")) {
            result = new SCResult(SCResult.ERROR_SSL, SCErrorCode.SSLPeerUnverifiedException);
        } else if (msg.contains("SSLProtocolException")) {
            result = new SCResult(SCResult.ERROR_SSL, SCErrorCode.SSLProtocolException);

        } else if (msg.contains("BindException")) {
            result = new SCResult(SCResult.ERROR_NETWORK, SCErrorCode.BindException);
        } else if (msg.contains("ConnectException")) {
            result = new SCResult(SCResult.ERROR_NETWORK, SCErrorCode.ConnectException);
        } else if (msg.contains("NoRouteToHostException")) {
            result = new SCResult(SCResult.ERROR_NETWORK, SCErrorCode.NoRouteToHostException);
        } else if (msg.contains("PortUnreachableException")) {
            result = new SCResult(SCResult.ERROR_NETWORK, SCErrorCode.PortUnreachableException);
        } else if (msg.contains("ProtocolException")) {
            result = new SCResult(SCResult.ERROR_NETWORK, SCErrorCode.ProtocolException);
        } else if (msg.contains("SocketException")) {
            result = new SCResult(SCResult.ERROR_NETWORK, SCErrorCode.SocketException);
        } else if (msg.contains("UnknownServiceException")) {
            result = new SCResult(SCResult.ERROR_NETWORK, SCErrorCode.UnknownServiceException);

        } else if (msg.contains("MalformedURLException")) {
            result = new SCResult(SCResult.ERROR_SYSTEM, SCErrorCode.MalformedURLException);
        } else if (msg.contains("URISyntaxException")) {
            result = new SCResult(SCResult.ERROR_SYSTEM, SCErrorCode.URISyntaxException);

        } else if (msg.contains("HttpRetryException")) {
            result = new SCResult(SCResult.ERROR_SYSTEM, SCErrorCode.HttpRetryException);
            
        } else {
            // SocketTimeoutException is what a read exceeding ReadTimeout raises; both cases here
            // are network errors with their own detail codes.
            if (msg.contains("UnknownHostException")) {
                result = new SCResult(SCResult.ERROR_NETWORK, SCErrorCode.UnknownHostException);  
            } else if (msg.contains("SocketTimeoutException")) {
                result = new SCResult(SCResult.ERROR_NETWORK, SCErrorCode.SocketTimeoutException);
            } else {
                // ネットワークエラー
                result = new SCResult(SCResult.ERROR_NETWORK, SCErrorCode.Network_IOException);
            }
        }
        
        return result;
    }
    
    /**
     * Connectタイムアウト時間をセットする
     * @param msec タイムアウト時間
     * @return 常に true
     */
    public boolean setConnectTimeout(int msec) {
        // Stores any value without checking and always returns true; it takes effect from the next
        // sendRequest.
        ConnectTimeout = msec;
        return true;
    }
    
    /**
     * Readタイムアウト時間をセットする
     * @param msec タイムアウト時間
     * @return 常に true
     */
    public boolean setSocketTimeout(int msec) {
        // Stores any value without checking and always returns true; it bounds each wait for data
        // once connected, from the next sendRequest on.
        ReadTimeout = msec;
        return true;
    }
    
}
