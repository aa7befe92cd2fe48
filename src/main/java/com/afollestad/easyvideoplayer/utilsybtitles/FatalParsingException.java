/*
 * A checked exception with only a message; FormatSRT puts the 1-based line number and the
 * offending line into it.
 */
package com.afollestad.easyvideoplayer.utilsybtitles;

/**
 * Thrown by a TimedTextFileFormat when a subtitle file has a block it cannot read, such as a
 * missing index or a malformed time line.
 */
public class FatalParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public FatalParsingException(String message) {
		super(message);
	}
}
