/*
 * Checks that CryptoUtils.encrypt and decrypt round-trip a file through a temporary folder and
 * that decrypting with a different key raises CryptoException.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.jalteza.tamc.utilities.CryptoException;
import com.jalteza.tamc.utilities.CryptoUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoUtilsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void encryptedFileDecryptsBackWithItsKey() throws Exception {
		File plain = dir.newFile(), encrypted = dir.newFile(), decrypted = dir.newFile();
		// More than one 64 KB chunk, not a whole number of AES blocks
		byte[] data = new byte[70001];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		Files.write(plain.toPath(), data);

		CryptoUtils.encrypt("0123456789abcdef", plain, encrypted);
		// The encrypted file must differ from the input.
		assertFalse(Arrays.equals(data, Files.readAllBytes(encrypted.toPath())));
		CryptoUtils.decrypt("0123456789abcdef", encrypted, decrypted);
		assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));
	}

	@Test(expected = CryptoException.class)
	public void wrongKeyThrowsCryptoException() throws Exception {
		File plain = dir.newFile(), encrypted = dir.newFile();
		Files.write(plain.toPath(), "a short clip".getBytes("UTF-8"));
		CryptoUtils.encrypt("0123456789abcdef", plain, encrypted);
		// The expected CryptoException comes from this call; the earlier encrypt must not throw.
		CryptoUtils.decrypt("fedcba9876543210", encrypted, dir.newFile());
	}
}
