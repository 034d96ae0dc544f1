package jp.co.welrirel.bsfw.serversync;

/**
 * Server Sync の API 結果を返す時に使うクラス
 */
public class SCResult {
    /** 結果区分: 0. 正常終了時 */
    public static final int SUCCESS = 0;
    /** 結果区分: 110. AUTHENTICATOR エラー */
    public static final int ERROR_AUTH = 110;
    /** 結果区分: 111. AUTHENTICATOR 認証エラー */
    public static final int ERROR_AUTH_403 = 111;
    /** 結果区分: 220. ストレージサービスエラー */
    public static final int ERROR_STORAGE = 220;
    /** 結果区分: 230. ネットワークエラー */
    public static final int ERROR_NETWORK = 230;
    /** 結果区分: 240. SSL エラー */
    public static final int ERROR_SSL = 240;
    /** 結果区分: 250. サーバーエラー */
    public static final int ERROR_SERVER = 250;
    /** 結果区分: 260. サービスエラー */
    public static final int ERROR_SERVICE = 260;
    /** 結果区分: 270. システムエラー */
    public static final int ERROR_SYSTEM = 270;
    
    /** 結果区分: 120.ストレージサービス Access エラー */
    public static final int ERROR_STORAGE_UNAVAILABLE = 120;
    /** 結果区分: 130.ネットワークエラー */
    public static final int ERROR_NETWORK_UNAVAILABLE = 130;
    /** 結果区分: 150.サーバー起因エラー */
    public static final int ERROR_SERVER_UNAVAILABLE = 150;
    /** 結果区分: 170.システムエラー */
    public static final int ERROR_SYSTEM_UNAVAILABLE = 170;
    /** 結果区分: 180.ユーザー起因エラー */
    public static final int CANCEL_ALL = 180;
    /** 結果区分: 280.ユーザー起因エラー */
    public static final int CANCEL = 280;
    
    /** 戻り値の区分 */
    public int result = -1;
    /** 戻り値詳細コード */
    public int detail = -1;
    /** HTTP レスポンスコード  */
    public int responseCode = -1;
    
    /**
     * 結果を代入する
     */
    public SCResult() {
        // Only the category is set here; detail and responseCode keep -1, which marks them as not
        // set.
        this.result = SUCCESS;
    }
    
    /**
     * 結果を代入する
     * @param argResult 戻り値の区分
     */
    public SCResult(int argResult) {
        this.result = argResult;
    }
    
    /**
     * 結果を代入する
     * @param argResult 戻り値の区分
     * @param argDetail 戻り値詳細コード
     */
    public SCResult(int argResult, int argDetail) {
        this.result = argResult;
        this.detail = argDetail;
    }
    
    /**
     * 結果を代入する
     * @param argResult 戻り値の区分
     * @param argDetail 戻り値詳細コード
     * @param res HTTP レスポンスコード
     */
    public SCResult(int argResult, int argDetail, int res) {
        // responseCode carries the HTTP status. For example, sendRequest builds ERROR_SERVER,
        // 50001, 404 when the server answers 404.
        this.result = argResult;
        this.detail = argDetail;
        this.responseCode = res;
    }
    
    /**
     * 結果を代入する
     * @param argResult 戻り値
     * @param argDetail 戻り値詳細コード
     * @param res HTTP レスポンスコード
     */
    public void setResult(int argResult, int argDetail, int res) {
        this.result = argResult;
        this.detail = argDetail;
        this.responseCode = res;
    }
    
    /**
     * 結果を代入する
     * @param argResult 戻り値の区分
     * @param argDetail 戻り値詳細コード
     */
    public void setResult(int argResult, int argDetail) {
        // responseCode is cleared to -1 so a status from an earlier call does not survive when
        // this object is reused.
        this.result = argResult;
        this.detail = argDetail;
        this.responseCode = -1;
    }
    
    /**
     * 結果を代入する
     * @param argResult 戻り値の区分
     */
    public void setResult(int argResult) {
        // detail and responseCode both go back to -1, so only the category from this call remains.
        this.result = argResult;
        this.detail = -1;
        this.responseCode = -1;
    }
    
}
