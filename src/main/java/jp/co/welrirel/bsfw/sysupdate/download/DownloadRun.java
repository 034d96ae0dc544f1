/*
 * Downloads one file over HTTP into a directory on a worker thread, and resumes from a partly
 * written temporary file when an earlier attempt left one. run calls download, which checks the
 * arguments, the URL scheme and connectivity, then learns the full length and sends a ranged
 * request. It also checks the content type, the directory and the free space before it hands the
 * body to writeFile. writeFile appends to the name plus .tmp, keeps to the free-space limit while
 * reading, and renames the temporary file to the final name only when its length equals the full
 * length. Results travel as integer codes, 0 for success, and are reported through the static
 * broadcasts of FileDownloadService, which is stopped at the end of every run.
 */
package jp.co.welrirel.bsfw.sysupdate.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;

import jp.co.welrirel.bsfw.serversync.SCResult;
import jp.co.welrirel.bsfw.serversync.SSConnectionManager;
import jp.co.welrirel.bsfw.serversync.apis.SCErrorCode;
import jp.co.welrirel.util.logger.Logger;

/**
 * ファイルをダウンロードするクラスです。
 */
public class DownloadRun implements Runnable {
	private static final String TAG = DownloadRun.class.getSimpleName();

	/**
	 * Suffix of the partial file; a file with this suffix that is left after a failed run is what
	 * download resumes from on the next run.
	 */
	public static final String EXT_Tmp = ".tmp"; // 一時ファイルの拡張子

	/**
	 * Minimum time in milliseconds between two progress broadcasts in writeFile, so a fast stream
	 * does not call every callback for each 2048-byte buffer.
	 */
	private static final int INTERVAL_Progress = 2000;

    /**
     * Both 200 and 206 responses are rejected unless the content type equals this value exactly; a
     * value with parameters appended would not match.
     */
    private static final String CONTENT_TYPE_Software = "application/octet-stream"; //ファーム ContentType

	private FileDownloadService mService;

	private SSConnectionManager mCM;

	private String mFilepath;

	private String mFilename;

	private String mUrl;

	/**
	 * Length of the whole file in bytes, shared by download and writeFile; on a resume it comes
	 * from the first, unranged request, not from the ranged response.
	 */
	private long mContentLength;

	/**
	 * Free bytes in the target directory, measured once in download and used again in writeFile as
	 * the limit for newly received bytes.
	 */
	private long mAvailableDownloadSize;

	/**
	 * コンストラクタ。
	 */
	DownloadRun(String filepath, String filename, String url, SSConnectionManager sync, FileDownloadService service) {
		this.mFilepath = filepath;
		this.mFilename = filename;
		this.mUrl = url;
		this.mCM = sync;
		this.mService = service;
	}

	/**
	 * ファイルダウンロード処理。
	 */
	@Override
	public void run() {
		// Listeners see WORKING before any check and then exactly one of SUCCESS or ERROR; on
		// failure the error code is sent first, so it arrives before the ERROR status.
		FileDownloadService.broadcastStatusChanged(FileDownloadService.DOWNLOAD_WORKING);

		int res = download(mFilepath, mFilename, mUrl, mCM);
		if (res == 0) {
			FileDownloadService.broadcastStatusChanged(FileDownloadService.DOWNLOAD_SUCCESS);
		} else {
			FileDownloadService.broadcastReceivedError(res);
			FileDownloadService.broadcastStatusChanged(FileDownloadService.DOWNLOAD_ERROR);
		}
		
		// Called on success and failure alike, so the reference count raised when this run was
		// posted is lowered again.
		mService.stopServiceSelf();
	}

	/**
	 * 指定されたURLのファイル(OS)をダウンロードする。
	 * 途中でダウンロードを中断した場合の続きの処理(レジューム)もここで行う。
	 *
	 * @param filedir Installerフォルダのフルパス
	 * @param filename ファイル名(firmware.nb0)
	 * @param url 取得先URL(ファイルダウンロードAPI)
	 * @param cm 通信クラス
	 * @return 返却コード：
	 * 		0  : 成功
	 * 		0以外 : 失敗
	 */
	private int download(String filedir, String filename, String url, SSConnectionManager cm) {
		Logger.v(TAG, "download");
		Logger.v(TAG, "filedir: " + filedir);
		Logger.v(TAG, "filename: " + filename);
		Logger.v(TAG, "url: " + url);

		int rescode;
		// ローカルへの保存ファイルパス、取得URL、HTTPコネクションがnullの場合、引数エラーとする。
		if (filedir == null || filename == null || url == null || cm == null) {
			return SCErrorCode.Parameter_Is_Null;
		}

		// Only http and https URLs are accepted; any other string fails before the network state
		// is even checked.
		if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
			return SCErrorCode.Server_Parameter_is_wrong;
		}

		// 通信可能な状態かどうかの確認。
		ConnectivityManager connection = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connection.getActiveNetworkInfo();
		if ((netInfo == null) || !netInfo.isConnected()) {
			Logger.v(TAG, "network unavailable.  netInfo = " + netInfo);
			return SCErrorCode.Network_Unavailable;
		}

		// Byte offset to request from: 0 for a fresh download, otherwise the current size of the
		// partial file.
		int tmpFileSize = 0;
		// 一時ファイル名(ファイル名 + .tmp)を生成
		String tmpFilepath = filedir + "/" + filename + EXT_Tmp;
		File tmpfile = new File(tmpFilepath);
		Logger.v(TAG, "tmpFilepath = " + tmpFilepath);

		// .tmp が存在したらサイズを取得し、ファイル全体の長さを取得するためＨＴＴＰリクエストを送信する
		if (tmpfile.exists()) {
			Logger.v(TAG, "tmpfile.exists");
			// テンポラリファイルサイズの取得
			tmpFileSize = (int) tmpfile.length();

			// 先頭から要求し、ファイル全体の長さを取得する
			SCResult b_result = cm.sendGetRequest(url, 0);
			// The probe from offset 0 is needed because the body of the later ranged reply covers
			// only the remaining bytes; any status other than 200 here ends the run with the
			// detail code of this result.
			rescode = cm.getResCode();
			if (!(rescode == HttpURLConnection.HTTP_OK)) {
				Log.d(TAG, "server response Code= "+cm.getResCode());
				return b_result.detail;
			}
			mContentLength = cm.getBodyLength();
			if (mContentLength < 0) {
               Logger.d(TAG, "Server respond wrong content length");
               return SCErrorCode.ContentLengthHeader_Error;
			}
		}
		Logger.v(TAG, "tmpFileSize = " + tmpFileSize);


		// Ranged request starting at tmpFileSize, which fetches the whole file when that is 0.
		// Example: a 3000-byte partial file asks the server to send from byte 3000 on.
		SCResult result = cm.sendGetRequest(url, tmpFileSize);
		int resCode = cm.getResCode();

		switch (resCode) {
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_PARTIAL:
			if (!CONTENT_TYPE_Software.equals(cm.getContentType())) {
				Logger.v(TAG, "invalid ContentType = " + cm.getContentType());
				rescode = SCErrorCode.ContentType_Error;
				break;
			} else {
				if (resCode == HttpURLConnection.HTTP_OK && tmpFileSize > 0) {
					// the server ignored the range and sends the whole file: it replaces the part
					deleteFile(tmpfile);
					tmpFileSize = 0;
				}
				// For a fresh download, or after the reset above, the full length is this
				// response's body length; on a real resume the value from the probe is kept.
				if (tmpFileSize == 0) {
					mContentLength = cm.getBodyLength();
				}
				Logger.v(TAG, "contentLength = " + mContentLength);
				if (mContentLength < 0) {
                   Logger.d(TAG, "Server respond wrong content length");
                   rescode = SCErrorCode.ContentLengthHeader_Error;
                   break;
				}
				// 保存先ディレクトリ存在チェック
				File dir = new File(filedir);
				// The directory is created when absent and must be writable when present; either
				// failure returns at once.
				if (!dir.exists()) {
					if(!dir.mkdirs()) {
						Log.w(TAG, "dir.mkdirs() == false.");
						return SCErrorCode.CreateDir_Error;
					}
				} else {
					if (!dir.canWrite()) {
						Log.w(TAG, "dir.canWrite() == false.");
						return SCErrorCode.Write_Permission_Denied;
					}
				}

				// Measured after the directory check, since the size lookup answers -1 for a
				// missing directory.
				mAvailableDownloadSize = getUpdateAreaRomAvailableSize(filedir);
				if (0 > mAvailableDownloadSize) {
					rescode = SCErrorCode.Fail_To_Get_UpdateAreaSize;
					break;
				}

				// Only the bytes still to come are counted, and equality already fails. Example:
				// length 10000, partial 4000 and free 6000 give 6000 >= 6000, so the run stops
				// with the capacity error.
				if ((mContentLength - tmpFileSize) >= mAvailableDownloadSize) {
					Log.d(TAG, "Software size is over Available rom area");
					rescode = SCErrorCode.Capacity_of_UpdateAreaRom_Size_Error;
					break;
				}

				try {
					InputStream is = cm.getBody();
					// A null body stream is reported as a stream creation error, and an
					// IOException while getting the stream returns the same code.
					if (is == null) {
						rescode = SCErrorCode.Network_InputStream_Create_Error;
					} else {
						rescode = writeFile(filedir, filename, is, tmpFileSize);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return SCErrorCode.Network_InputStream_Create_Error;
				}
			}
			break;
		// Any other status, such as 404, ends the run with the detail code of the ranged request's
		// result.
		default:
			Log.d(TAG, "server response Code= "+cm.getResCode());
			rescode = result.detail;
		}
		return rescode;
	}

	/**
	 * 取得したデータを保存する。
	 *
	 * @param filedir 保存先ディレクトリ
	 * @param filename 保存ファイル名
	 * @param is 取得したデータ
	 * @param tmpFileSize 既存の一時ファイルのサイズ
	 * @return 返却コード 0:成功 0以外:失敗
	 */
	private int writeFile(String filedir, String filename, InputStream is,
			int tmpFileSize) {

		if ((filedir == null) || (filename == null)) {
			return SCErrorCode.Parameter_Is_Null;
		}

		// 一時ファイル名を生成
		String tmpFilename = filename + EXT_Tmp;

		// file is the final name that only a complete download receives; tmpfile is where all
		// bytes are appended.
		File file = new File(filedir, filename);
		File tmpfile = new File(filedir, tmpFilename);

		// ディレクトリ存在チェック
		File dir = new File(filedir);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.w(TAG, "dir.mkdirs() == false.");
				return SCErrorCode.CreateDir_Error;
			}
		}

		// 一時ファイルの存在チェック
		if (!tmpfile.exists()) {
			Log.w(TAG, "writeFile:tmpfile.exists()");
			// A fresh download creates an empty partial file; on a resume the existing file is
			// kept and opened for appending below.
			try {
				if (!tmpfile.createNewFile()) {
					deleteFile(tmpfile);
					Log.w(TAG, "tmpfile.createNewFile() == false.");
					return SCErrorCode.CreateUpdateFile_Error;
				}
			} catch (IOException e) {
				// 空ファイルが作成される可能性があるため、削除する。
				deleteFile(tmpfile);
				Log.w(TAG, "createNewFile() == false. e = "
						+ e.getMessage());
				return SCErrorCode.CreateUpdateFile_Error;
			} catch (SecurityException e) {
				// ファイルライタのアクセス権限なしのケース対応
				Log.w(TAG, "SecurityException: "
						+ e.getMessage());
				deleteFile(tmpfile);
				return SCErrorCode.SecurityException;
			}
		}

		FileOutputStream fout;
		try {
			// 一時ファイルに追加書き込み
			fout = new FileOutputStream(tmpfile, true);
		} catch (FileNotFoundException e) {
			// ファイルを開く動作に失敗した場合には、書き込む動作に失敗したことになるため、削除する。
			e.printStackTrace();
			deleteFile(tmpfile);
			return SCErrorCode.FileNotFoundException;
		} catch (SecurityException e) {
			e.printStackTrace();
			deleteFile(tmpfile);
			return SCErrorCode.SecurityException;
		}

		int len = 0;
		final int BUFF_SIZE = 2048;
		byte[] buff = new byte[BUFF_SIZE];
		// 進捗が既存ファイル分を含むように初期化する
		long downloadLength = tmpFileSize;
		// Start of the first progress interval; a broadcast happens only after more than
		// INTERVAL_Progress ms have passed since the last one.
		long time_progress = new Date().getTime();
		long time2;
		try {
			// Reads until the stream ends; a read may return fewer than 2048 bytes, so only len
			// bytes are counted and written.
			while((len = is.read(buff))!=-1){
				downloadLength += len;
				// the bytes saved before a resume are on the card already
				if (downloadLength - tmpFileSize >= mAvailableDownloadSize) {
					// Example: with free 6000 and partial 4000, once downloadLength reaches 10000
					// the new bytes equal 6000, and the partial file is deleted, so the next run
					// starts from zero.
					Logger.d(TAG, "LIMIT_Size_Over: Software");
					closeStream(is, fout);
					deleteFile(tmpfile);
					Logger.d(TAG, "Software size is over Available rom area");
					return SCErrorCode.Capacity_of_UpdateAreaRom_Size_Error;
				}

				try {
					fout.write(buff, 0, len);
				} catch (IOException e) {
					Logger.d(TAG, "Fout Write Exception");
					e.printStackTrace();
					closeStream(is, fout);
					deleteFile(tmpfile);
					return SCErrorCode.OutputStream_Write_To_LocalData_Error;
				}

               time2 = new Date().getTime();
               if ((time2 - time_progress) > INTERVAL_Progress) {
                  time_progress = time2;
                  // Percent of the whole file with the earlier partial bytes included. Example:
                  // partial 3000 and length 10000, after 2048 more bytes 5048 * 100 / 10000 gives
                  // 50; the product is formed in long before the division.
                  FileDownloadService.broadcastProgressChanged((int)(downloadLength * 100 / mContentLength));
               }
			}
		} catch (IOException e) {
			// Unlike the other failures, a read error closes both streams but leaves the partial
			// file in place, so a later run resumes from its current size.
			Logger.d(TAG, "IS Read Exception");
			e.printStackTrace();
			closeStream(is, fout);
			return SCErrorCode.InputStream_Read_From_Network_Error;
		}

		try {
			is.close();
		} catch (IOException e) {
			Logger.d(TAG, "IS Close Exception");
			e.printStackTrace();
			closeStream(null, fout);
			// サーバ応答エラー時は削除しない。(追記あり。)
			// ここに来るのはクライアントのエラーなのでファイルは削除する。
			deleteFile(tmpfile);
			return SCErrorCode.Network_Stream_Close_Error;
		}

		try {
			// 書き込みデータを確定
			fout.flush();
			fout.close();
		} catch (IOException e) {
			Logger.d(TAG, "Fout Flash Exception");
			e.printStackTrace();
			closeStream(null, fout);
			// サーバ応答エラー時は削除しない。(追記あり。)
			// ここに来るのはクライアントのエラーなのでファイルは削除する。
			deleteFile(tmpfile);
			return SCErrorCode.LocalData_Stream_Close_Error;
		}

		// The partial file becomes the final file only if its total length equals the whole
		// length; a shorter or longer result is deleted, so the next run starts over.
		if (mContentLength == downloadLength) {
			boolean renameRes;
			renameRes = tmpfile.renameTo(file);
			if (!renameRes) {
				// When the rename fails, the complete temporary file stays where it is and no 100
				// percent progress is sent.
				Log.v(TAG, "changeFilename fail.");
				return SCErrorCode.Rename_File_Failed;
			}
           // Sent after the rename in every case, since the timed updates may have skipped the
           // last bytes.
           FileDownloadService.broadcastProgressChanged(100);
		} else {
			Logger.d(TAG, "file size does not match!!");
			Logger.d(TAG, "mContentLength = " + mContentLength + "downloadLength" + downloadLength);
			deleteFile(tmpfile);
			return SCErrorCode.Filesize_is_not_same;
		}
		return 0;
	}

	/**
	 * 保存先ディレクトリのフリーサイズを取得する。
	 *
	 * @param filedir 保存先ディレクトリ
	 * @return フリーサイズ 取得失敗時:-1
	 */
	private static long getUpdateAreaRomAvailableSize(String filedir) {
		File dir = new File(filedir);
		if (!dir.exists()) {
			return -1;
		}
		// Free bytes are the available blocks times the block size. Example: 1000 blocks of 4096
		// bytes give 4,096,000.
		StatFs statFs = new StatFs(filedir);
		long availableBlocks = statFs.getAvailableBlocks();
		long blockSize = statFs.getBlockSize();
		return availableBlocks * blockSize;
	}

	/**
	 * ファイルの削除を行う。
	 * @param file 削除対象File
	 */
	private static void deleteFile(File file) {
		Logger.v(TAG, "deleteFile");
		// A null file, a missing file and a failed delete are only logged, so every error path can
		// call this without its own checks.
		if (file == null) {
			Logger.v(TAG, "file == null");
		} else {
			if (file.exists()) {
				boolean result = file.delete();
				if (result == false) {
					Logger.v(TAG, "Failed: delete file.");
				}
			} else {
				Logger.v(TAG, "file not found.");
			}
		}
	}

	/**
	 * Each stream is closed on its own and close errors are ignored, so a failure on the input
	 * side does not keep the output file open; null arguments are skipped.
	 */
	private static void closeStream(InputStream is, FileOutputStream fout) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException ce) {
				// No-op
			}
		}
		if (fout != null) {
			try {
				fout.close();
			} catch (IOException ce) {
				// No-op
			}
		}

	}
}
