/*
 * parseFile reads the stream line by line as UTF-8 and skips blank lines between blocks. It turns
 * each block into a Caption added to a new TimedTextObject, and it records problems it can get
 * past in that object's warnings. toFile does the reverse and numbers the captions from 1 in
 * start-time order. The two private helpers convert between the time fields and milliseconds.
 */
package com.afollestad.easyvideoplayer.utilsybtitles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SubRip (.srt) format. A file is a series of blocks: an index line, a time line
 * "hh:mm:ss,mmm --> hh:mm:ss,mmm", one or more text lines, then a blank line. A block with a bad
 * index or time line stops parsing with a FatalParsingException. toFile returns String[].
 */
public class FormatSRT implements TimedTextFileFormat {

	/**
	 * Hours may have any number of digits, minutes and seconds one or two, milliseconds one to
	 * three. A comma or a dot separates the fraction, and any text after the end time is ignored,
	 * so "0:1:2.5 --> 0:1:3,250 X1:10" matches.
	 */
	private static final Pattern TIME_LINE = Pattern.compile(
			"(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3}).*");

	@Override
	public TimedTextObject parseFile(String fileName, InputStream inputStream) throws IOException, FatalParsingException {
		TimedTextObject tto = new TimedTextObject();
		tto.fileName = fileName;
		tto.title = fileName;
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		String line = reader.readLine();
		// The 1-based number of the line last read; it is used only in error and warning messages.
		int lineNumber = 1;
		// A UTF-8 byte order mark would otherwise spoil the first index
		if (line != null && line.startsWith("\uFEFF")) {
			line = line.substring(1);
		}
		while (line != null) {
			if (line.trim().isEmpty()) {
				line = reader.readLine();
				lineNumber++;
				continue;
			}
			try {
				// The index only has to be an integer; its value is never used, so indexes out of
				// order or repeated still parse.
				Integer.parseInt(line.trim());
			} catch (NumberFormatException e) {
				throw new FatalParsingException("Bad caption index at line " + lineNumber + ": " + line);
			}
			String timeLine = reader.readLine();
			lineNumber++;
			// A time line missing at end of file is reported the same way as a malformed one.
			Matcher m = timeLine == null ? null : TIME_LINE.matcher(timeLine.trim());
			if (m == null || !m.matches()) {
				throw new FatalParsingException("Bad time line at line " + lineNumber + ": " + timeLine);
			}
			int start = toMillis(m.group(1), m.group(2), m.group(3), m.group(4));
			int end = toMillis(m.group(5), m.group(6), m.group(7), m.group(8));
			StringBuilder content = new StringBuilder();
			line = reader.readLine();
			lineNumber++;
			// Text runs up to the next blank line or the end of the file, and lineNumber ends on
			// that blank line.
			while (line != null && !line.trim().isEmpty()) {
				if (content.length() > 0) {
					content.append('\n');
				}
				content.append(line);
				line = reader.readLine();
				lineNumber++;
			}
			// A block without text still becomes a caption, with empty content.
			if (content.length() == 0) {
				tto.warnings += "Caption without text before line " + lineNumber + "\n";
			}
			if (end < start) {
				tto.warnings += "Caption ending before it starts before line " + lineNumber + "\n";
			}
			tto.addCaption(new Caption(start, end, content.toString()));
		}
		return tto;
	}

	@Override
	public String[] toFile(TimedTextObject timedTextObject) {
		ArrayList<String> lines = new ArrayList<String>();
		int index = 1;
		for (Caption caption : timedTextObject.captions.values()) {
			lines.add(Integer.toString(index++));
			lines.add(toTime(caption.start) + " --> " + toTime(caption.end));
			// Content with several lines is split back into separate lines, one per output line.
			for (String text : caption.content.split("\n")) {
				lines.add(text);
			}
			// The blank line ends the block, as parseFile expects.
			lines.add("");
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * The milliseconds field is scaled by its digit count, so ",5" reads as 500 ms.
	 */
	private static int toMillis(String h, String m, String s, String ms) {
		// Example: 01:02:03,45 gives 450 ms, plus ((1×60+2)×60+3) = 3723 s, for a total of 3 723
		// 450 ms.
		int millis = Integer.parseInt(ms);
		for (int i = ms.length(); i < 3; i++) {
			millis *= 10;
		}
		return ((Integer.parseInt(h) * 60 + Integer.parseInt(m)) * 60 + Integer.parseInt(s)) * 1000 + millis;
	}

	private static String toTime(int millis) {
		// The reverse of toMillis, always with a comma and three fraction digits: 3 723 450 ms
		// gives 01:02:03,450.
		return String.format(Locale.US, "%02d:%02d:%02d,%03d", millis / 3600000, millis / 60000 % 60,
				millis / 1000 % 60, millis % 1000);
	}
}
