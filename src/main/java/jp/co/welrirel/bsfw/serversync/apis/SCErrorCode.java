package jp.co.welrirel.bsfw.serversync.apis;

/**
 * サーバ連携系パッケージ共通のエラーコード一覧
 *
 */
public class SCErrorCode  {
    /** システム共通ロケーション生成用ベース値(サーバエラー) */
    public static final int SERVER_ERROR_CODE_OFFSET      = 50000;
    /** システム共通ロケーション生成用ベース値(サービスエラー) */
    public static final int SERVICE_ERROR_CODE_OFFSET     = 60000;
    /** システム共通ロケーション生成用ベース値(システムエラー) */
    public static final int SYSTEM_ERROR_CODE_OFFSET      = 70000;
    
    
    /** サーバレスポンスヘッダのContent-Typeエラー */
    public static final int ContentType_Error = 50002;
    /** サーバレスポンスヘッダのDateがないエラー */
    public static final int Date_is_none = 50003;
    /** サーバレスポンスデータ不正 */
    public static final int ServerResponseData_is_wrong = 50004;
    /** TIDが合わない */
    public static final int Not_Match_ID = 50005;
    /** チェックサム不一致 */
    public static final int Checksum_is_not_same = 50006;
    /** サーバレスポンスヘッダのContent-Lengthエラー */
    public static final int ContentLengthHeader_Error = 50007;
    /** チャレンジエラー */
    public static final int ID_ERROR_CHALLENGE = 50008;
    /** VIDエラー */
    public static final int ID_INVALID_VID = 50009;
    /** TIDエラー */
    public static final int ID_INVALID_TID = 50010;
    /** サーバ不正パラメータ */
    public static final int Server_Parameter_is_wrong = 50011;
    /** サーパ未サポートAPIアクセス */
    public static final int Not_Support_Network = 50012;
    /** サーバサイズエラー */
    public static final int Filesize_is_not_same = 50013;
    /** サーパサイズ制限 */
    public static final int LIMIT_Size_Over = 50014;
    /** ClientProtocolException */
    public static final int ClientProtocolException = 50015;
    /** リダイレクトエラー*/
    public static final int RedirectException = 50016;
    /** XmlPullParserException */
    public static final int XmlPullParserException = 50017;
    /** XMLパースエラー */
    public static final int XML_Parse_Error = 50018;

    
    /** ダウンロード上限超過 */
    public static final int Service_Exceeded_Donwload_Limit = 60001;

    
    /** No SDカード */
    public static final int No_SDCard = 20001;
    /** 空き容量不足エラー */
    public static final int Capacity_Shortage_Error = 20002;
    /** SDカード内ストリーム読み込みエラー */
    public static final int InputStream_Read_From_SDCard_Error = 20003;
    /** SDカード内ストリーム書き出しエラー */
    public static final int OutputStream_Write_To_SDCard_Error = 20004;
    /** SDカード関連ストリームクローズエラー */
    public static final int SDCard_Stream_Close_Error = 20005;
    /** ディレクトリ生成エラー */
    public static final int CreateDir_Error = 20006;
    /** ファイル生成エラー */
    public static final int CreateFile_Error = 20007;
    /** ファイルがみつからなかった */
    public static final int FileNotFoundException = 20008;
    /** DBごとのdataファイルの状態エラー */
    public static final int SDCard_DB_data_is_wrong_Error = 20009;
    /**  ファイル削除エラー*/
    public static final int Delete_File_Failed = 20010;


    
    /** SSLException*/
    public static final int SSLException = 40001;
    /** SSLHandshakeException*/
    public static final int SSLHandshakeException = 40002;
    /** SSLKeyException*/
    public static final int SSLKeyException = 40003;
    /** SSLPeerUnverifiedException*/
    public static final int SSLPeerUnverifiedException = 40004;
    /** SSLProtocolException*/
    public static final int SSLProtocolException = 40005;
    /** SSL*/
    public static final int ID_SSL_ERROR = 40006;
    /** CertificateException */
    public static final int CertificateException = 40007;

    
    /** DLMステータスエラー */
    public static final int DLM_StatusFail = 70100;
    /** Capacity of Update Area (ROM) not enough. 
     */
    public static final int Capacity_of_UpdateAreaRom_Size_Error = 70200;
    /** 更新領域のサイズ取得エラー。
     */
    public static final int Fail_To_Get_UpdateAreaSize = 70201;
    /** Write_Permission_Denied.
     */
    public static final int Write_Permission_Denied = 70202;

    
    /** 予期せぬレスポンス */
    public static final int Http_Unexpected_Response = 50001;
    
    
    /** ローカルデータ関連ストリームクローズエラー */
    public static final int LocalData_Stream_Close_Error = 70002;
    /** OutputStream書き込みエラー */
    public static final int OutputStream_Write_To_LocalData_Error = 70001;
    /** 書き出し */
    public static final int OutputStream_Write_To_LocalData_Error_ForSample = 70038;
    /** テーブル間のデータ不一致 */
    public static final int Local_DB_data_is_wrong_Error = 70005;
    /** セキュリティエラー */
    public static final int SecurityException = 70003;
    /** RemoteException */
    public static final int RemoteException = 70006;
    /** ファイルロックエラー */
    public static final int BindFile_Error = 70007;
    /** 現在未サポートのデータ内容 */
    public static final int Not_Support_Data = 70008;
    /** NoSuchAlgorithmException */
    public static final int NoSuchAlgorithmException = 70009;
    /** リネームエラー */
    public static final int Rename_File_Failed = 70011;
    /** 開始時刻と終了時刻の取得、設定エラー */
    public static final int Get_and_Set_Time_Failed = 70012;
    /** ユーザ情報の書き込みエラー */
    public static final int Write_Login_Info_Error = 70013;
    /** ローカルDB更新エラー */
    public static final int LocalDB_UPDATE_Failed = 70014;
    /** 生成エラー */
    public static final int Error_Create_ContentValue = 70023;
    /** 共通変数の初期化失敗 */
    public static final int GlobalParam_is_Null = 70025;
    /** HttpRetryException */
    public static final int HttpRetryException = 70026;
    /** 内部パラメータがnull */
    public static final int Internal_Parameter_Is_Null = 70027;
    /** MalformedURLException */
    public static final int MalformedURLException = 70029;
    /** URISyntaxException */
    public static final int URISyntaxException = 70030;
    /** URLのフォーマットエラーまたはUTF_8への変換エラー */
    public static final int URL_is_wrong = 70031;
    /** 見つからないエラー */
    public static final int NotFoundPath = 70034;
    /** 作成エラー */
    public static final int CreateUpdateFile_Error = 70035;
    /** 切断 */
    public static final int UNCONNECT_SERVICE = 70036;
    /** content provider関係エラー */
    public static final int ContentProvider_Error = 70037;
    /** 異常エラー */
    public static final int UnknownError = 70021;
    /** 発行失敗 */
    public static final int IDIssue_Failed = 70018;
    /** ID情報の取得不可 */
    public static final int ID_ERROR_NODATA = 70020;
    /** 戻り値がnull */
    public static final int ReturnValue_Is_Null = 70024;
    /** System IOException */
    public static final int System_IOException = 70022;
    /** cover art用フォルダを作成できない */
    public static final int CannotCreateCoversFolder = 70039;
    /** パラメータがnull */
    public static final int Parameter_Is_Null = 70032;
    /** パラメータが不正 */
    public static final int Parameter_is_wrong = 70033;


    
    /** チャレンジレスポンスエラー */
    public static final int ChallengeResponse_is_wrong = 10003;
    /** ログイン情報不正 */
    public static final int Login_Info_is_wrong = 10001;
    /** ログイン情報の上限超過 */
    public static final int Login_Info_Limit_Over = 10002;
    /** TIDが登録されていないエラー */
    public static final int TID_is_not_registed = 10004;
    /** TID登録数の上限 */
    public static final int Registed_TID_Limit_Over = 10005;
    /** TID情報の保存エラー */
    public static final int SetLoginInfo_Failed = 10006;
    /** IDレジストリ処理中 */
    public static final int Login_in_processing = 10007;

    
    /** キャンセルエラー */
    public static final int CANCEL_by_user = 80001;

    
    /** 接続エラー */
    public static final int OpenConnection_Error = 30009;
    /** ネットワーク利用不可 */
    public static final int Network_Unavailable = 30001;
    /** BindExceptionエラー */
    public static final int BindException = 30002;
    /** ConnectExceptionエラー */
    public static final int ConnectException = 30003;
    /** NoRouteToHostExceptionエラー */
    public static final int NoRouteToHostException = 30004;
    /** PortUnreachableExceptionエラー */
    public static final int PortUnreachableException = 30005;
    /** ProtocolExceptionエラー */
    public static final int ProtocolException = 30006;
    /** SocketExceptionエラー */
    public static final int SocketException = 30007;
    /** UnknownServiceExceptionエラー */
    public static final int UnknownServiceException = 30008;
    /** UnknownHostException */
    public static final int UnknownHostException = 30011;
    /** Connect_Error */
    public static final int Connect_Error = 30010;
    /** SocketTimeoutException */
    public static final int SocketTimeoutException = 30012;
    /** ネットワークInputStream作成エラー */
    public static final int Network_InputStream_Create_Error = 30013;
    /** ネットワークInputStream読み込みエラー */
    public static final int InputStream_Read_From_Network_Error = 30014;
    /** ネットワーク関連ストリームクローズエラー */
    public static final int Network_Stream_Close_Error = 30015;
    /** IDネットワークエラー */
    public static final int ID_NETWORK_ERROR = 30016;
    /** IOException */
    public static final int Network_IOException = 30017;

}
