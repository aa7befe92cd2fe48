/*
 * encrypt and decrypt only choose the cipher mode, and doCrypto does the work. It builds the key
 * from the string's UTF-8 bytes and reads the input in 64 KB chunks. Whatever update returns is
 * written at once, and doFinal's last block is written at the end.
 */
package com.jalteza.tamc.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts whole files with AES, streamed in chunks so a large video never has to
 * fit in memory. The key must be 16 (or 24, 32) bytes long.
 */
public class CryptoUtils {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES";
	private static final int CHUNK_SIZE = 64 * 1024;

	public static void encrypt(String key, File in, File out) throws CryptoException {
		doCrypto(Cipher.ENCRYPT_MODE, key, in, out);
	}

	public static void decrypt(String key, File in, File out) throws CryptoException {
		doCrypto(Cipher.DECRYPT_MODE, key, in, out);
	}

	/**
	 * Any failure, a wrong key included (doFinal throws BadPaddingException), is wrapped in a
	 * CryptoException.
	 */
	private static void doCrypto(int mode, String key, File in, File out) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The key is the string's UTF-8 bytes, so a 16-character ASCII string gives a 16-byte
			// key; any other length throws at init and is wrapped.
			cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM));

			try (InputStream is = new FileInputStream(in)) {
				// The output is opened only after the input opened, so a missing input file never
				// creates an empty output.
				try (OutputStream os = new FileOutputStream(out)) {
					byte[] buffer = new byte[CHUNK_SIZE];
					int read;
					while ((read = is.read(buffer)) != -1) {
						byte[] chunk = cipher.update(buffer, 0, read);
						// update can return null while it holds less than a block, and then
						// nothing is written.
						if (chunk != null) {
							os.write(chunk);
						}
					}
					// doFinal adds or strips the padding of the last block; if it throws, the
					// output written so far stays in the file.
					os.write(cipher.doFinal());
				}
			}
		} catch (GeneralSecurityException | IOException | RuntimeException e) {
			throw new CryptoException("Error encrypting/decrypting file", e);
		}
	}
}
