package com.afollestad.easyvideoplayer.utilsybtitles;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each format works in both directions: parseFile reads a stream into a TimedTextObject, and
 * toFile renders one back. toFile returns Object, so callers must cast to the format's own output
 * type.
 */
public interface TimedTextFileFormat {


	/**
	 * Parses the given time text file in this format to a abstract <tt>TimedTextObject</tt>
	 *
	 * @param fileName name of the file to be parsed
	 * @param inputStream data stream of the file to be parsed
	 * @return Abstract represantion of the parsed time text file
	 */
	public TimedTextObject parseFile(String fileName, InputStream inputStream) throws IOException, FatalParsingException;

	/**
	 * Parses the <tt>TimedTextObject</tt> back to a subtitles object in this time text file format.
	 * @param timedTextObject tto to be converted
	 * @return Time text file converted from the <tt>TimedTextObject</tt>
	 */
	public Object toFile(TimedTextObject timedTextObject);
}
