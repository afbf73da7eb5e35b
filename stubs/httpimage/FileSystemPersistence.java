// Stand-in for the httpimage library's FileSystemPersistence: keeps downloaded images as files
// in one directory, one file per URL (named by the URL's MD5).
package httpimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileSystemPersistence {
	private static final String TAG = "FileSystemPersistence";
	private final File dir;

	public FileSystemPersistence(String dir) {
		this.dir = new File(dir);
	}

	/** The stored image for the key, or null. */
	Bitmap loadData(String key) {
		File file = fileFor(key);
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] data = readAll(in);
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot read " + file, e);
			return null;
		}
	}

	/** Writes the image bytes; on failure only logs, so callers go on with memory alone. */
	void storeData(String key, byte[] data) {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.w(TAG, "cannot create " + dir);
			return;
		}
		try {
			OutputStream out = new FileOutputStream(fileFor(key));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot write image for " + key, e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private File fileFor(String key) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			return new File(dir, String.format("%032x", new BigInteger(1, hash)));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
