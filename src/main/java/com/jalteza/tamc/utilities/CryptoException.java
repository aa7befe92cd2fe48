/*
 * Checked exception that carries a message and the original failure as its cause.
 */
package com.jalteza.tamc.utilities;

/**
 * Thrown by CryptoUtils when a file can't be encrypted or decrypted, a wrong key included.
 */
public class CryptoException extends Exception {

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
