package com.pelvora.Chatterly.Security;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * Streams a file through a cipher on a background thread. The delegate is called on the main
 * thread: update() as bytes are read, then complete() once dst is written and closed, or failed().
 */
public abstract class CryptorTask extends AsyncTask<Void, Long, Boolean> {

	public interface CryptorTaskDelegate {
		void update(long bytesCompleted, long bytesTotal);
		void failed();
		void complete();
	}

	File dst;
	CryptorTaskDelegate delegate;
	long done = 0, total = -1;

	CryptorTask(File dst, CryptorTaskDelegate delegate) {
		this.dst = dst;
		this.delegate = delegate;
	}

	// Opens the source and sets total
	abstract InputStream open() throws Exception;

	// Reads or writes the IV and returns the cipher to stream through
	abstract Cipher start(InputStream in, FileOutputStream out) throws Exception;

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			dst.getParentFile().mkdirs();
			InputStream in = open();
			FileOutputStream out = new FileOutputStream(dst);
			try {
				Cipher cipher = start(in, out);
				byte[] buf = new byte[32 * 1024];
				long lastUpdate = 0;
				int amt;
				while ((amt = in.read(buf)) > 0) {
					byte[] b = cipher.update(buf, 0, amt);
					if (b != null)
						out.write(b);
					done += amt;
					// Progress is reported at most every 250 ms
					if (System.currentTimeMillis() - lastUpdate > 250) {
						publishProgress(done, total);
						lastUpdate = System.currentTimeMillis();
					}
				}
				out.write(cipher.doFinal());
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			dst.delete();
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		delegate.update(values[0], values[1]);
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (ok)
			delegate.complete();
		else
			delegate.failed();
	}
}
