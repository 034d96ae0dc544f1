/*
 * A Socket whose close first shuts down input and output, ignores any failure there, and then
 * always does the normal close.
 */
package jp.co.welrirel.bsfw.serversync.http;

import java.io.IOException;
import java.net.Socket;

import jp.co.welrirel.bsfw.utils.Log;

public class SCSocket extends Socket {
	@Override
	public synchronized void close() throws IOException {
		try {
			super.shutdownInput();
			super.shutdownOutput();
        }catch(IOException e) {
        	// shutdown の失敗は無視し、そのまま close する
        	Log.v("SCSocket", "can't shutdown. skipped.");
		}
		super.close();
	}
}
