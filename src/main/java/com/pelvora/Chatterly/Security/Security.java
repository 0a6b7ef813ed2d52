package com.pelvora.Chatterly.Security;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and encryption. Any key string (a conversation's "k-" password key, the default key or
 * the device id) becomes an AES-256 key through SHA-256. Texts are sealed with AES-GCM, so a wrong
 * key or a damaged text is detected; files are streamed with AES-CBC. Each encryption starts with
 * a random IV that is stored in front of the cipher text.
 */
public class Security {

	static final SecureRandom random = new SecureRandom();

	public static String md5(String s) {
		return hash("MD5", s).toUpperCase(Locale.ENGLISH);
	}

	public static String sha256(String s) {
		return hash("SHA-256", s);
	}

	static String hash(String algorithm, String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format(Locale.ENGLISH, "%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The key of conversations that have no password. It is the same everywhere, so every member
	 * can read them.
	 */
	public static String generateDefaultKey() {
		return "chatterly-default-key";
	}

	// A null key is taken as the empty key
	static SecretKeySpec keySpec(String key) throws Exception {
		byte[] k = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(k, "AES");
	}

	public static String encryptText(String key, String plain) {
		try {
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, keySpec(key), new GCMParameterSpec(128, iv));
			byte[] body = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null for a wrong key or input that is not a text sealed by encryptText.
	 */
	public static String decryptText(String key, String cipher) {
		try {
			byte[] in = Base64.decode(cipher, Base64.NO_WRAP);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, keySpec(key), new GCMParameterSpec(128, in, 0, 12));
			return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	static Cipher fileCipher(int mode, String key, byte[] iv) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, keySpec(key), new IvParameterSpec(iv));
		return c;
	}

	/**
	 * Encrypts src, read through the ContentResolver, into dst in the background.
	 */
	public static CryptorTask encryptFile(final Context ctx, final String key, final Uri src, File dst, CryptorTask.CryptorTaskDelegate delegate) {
		CryptorTask task = new CryptorTask(dst, delegate) {
			@Override
			InputStream open() throws Exception {
				try (AssetFileDescriptor fd = ctx.getContentResolver().openAssetFileDescriptor(src, "r")) {
					total = fd.getLength();
				} catch (Exception e) {
					total = -1;
				}
				return ctx.getContentResolver().openInputStream(src);
			}

			@Override
			Cipher start(InputStream in, FileOutputStream out) throws Exception {
				byte[] iv = new byte[16];
				random.nextBytes(iv);
				out.write(iv);
				return fileCipher(Cipher.ENCRYPT_MODE, key, iv);
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/**
	 * Decrypts a file written by encryptFile into dst in the background.
	 */
	public static CryptorTask decryptFile(Context ctx, final String key, final File src, File dst, CryptorTask.CryptorTaskDelegate delegate) {
		CryptorTask task = new CryptorTask(dst, delegate) {
			@Override
			InputStream open() throws Exception {
				total = src.length();
				return new FileInputStream(src);
			}

			@Override
			Cipher start(InputStream in, FileOutputStream out) throws Exception {
				byte[] iv = new byte[16];
				int got = 0;
				while (got < iv.length) {
					int amt = in.read(iv, got, iv.length - got);
					if (amt < 0)
						throw new IllegalArgumentException("File too short");
					got += amt;
				}
				done = got;
				return fileCipher(Cipher.DECRYPT_MODE, key, iv);
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}
}
