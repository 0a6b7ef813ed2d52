package com.pelvora.Chatterly.Utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FileUtils
{
	// The last temp file that was saved, for various file types
	static HashMap<String, File> lastTempFiles = new HashMap<String, File>();

	// Copies the specified file from uri to copyTo. Don't run from main thread. Returns if successful.
	public static boolean copyToFile(Context ctx, Uri copyFrom, File copyTo)
	{
		boolean result = false;

		try
		{
			// The parent directories are created first so FileOutputStream does not fail on a
			// missing directory.
			copyTo.getParentFile().mkdirs();
			InputStream input = ctx.getContentResolver().openInputStream(copyFrom);
			OutputStream output = new FileOutputStream(copyTo);

			byte[] buffer = new byte[1024 * 32];

			while (true)
			{
				int amount = input.read(buffer);

				if (amount == -1)
				{
					break;
				}

				output.write(buffer, 0, amount);
			}

			input.close();
			output.close();
			// Set only after both streams close without an exception.
			result = true;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}

		return result;
	}

	// Creates a temp file to save a new photo to
	public static File createTempPhotoFile()
	{
		// The name has one-second resolution, so two calls in the same second give the same file.
		// Locale.ENGLISH keeps the digits ASCII.
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
		String filename = timestamp + ".jpg";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		storageDir.mkdirs();
		File f = new File(storageDir, filename);

		lastTempFiles.put("temp-photo", f);

		return f;
	}

	// Gets the last temp photo file that was created
	public static File getLastTempPhotoFile()
	{
		return lastTempFiles.get("temp-photo");
	}
}
