/*
 * Tests FormatSRT on its own, without Robolectric. It checks that captions.srt parses into a
 * TimedTextObject, that malformed blocks throw FatalParsingException, and that toFile gives back
 * the same text.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.afollestad.easyvideoplayer.utilsybtitles.Caption;
import com.afollestad.easyvideoplayer.utilsybtitles.FatalParsingException;
import com.afollestad.easyvideoplayer.utilsybtitles.FormatSRT;
import com.afollestad.easyvideoplayer.utilsybtitles.TimedTextObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The SRT subtitle format the player reads: the stand-in's captions.srt.
 */
public class SubtitleTest {

	/**
	 * The path is relative, so it resolves against the JVM's working directory and the tests must
	 * run from the project root.
	 */
	static final String SRT = "stubs/files/captions.srt";

	@Test
	public void parsesTheStandInsCaptions() throws Exception {
		TimedTextObject tto = new FormatSRT().parseFile("captions.srt", new FileInputStream(SRT));

		assertEquals(3, tto.captions.size());
		Caption first = tto.captions.firstEntry().getValue();
		assertEquals(500, first.start);
		assertEquals(2000, first.end);
		assertEquals("नमस्कार!", first.content);
		assertEquals("ही एक छोटी चाचणी आहे.", tto.captionAt(3000).content);
		// 2200 falls after the first caption ends at 2000 and before the next one starts, so a gap
		// must give null and not the nearest caption.
		assertNull(tto.captionAt(2200));
	}

	@Test
	public void badBlockStopsParsing() throws Exception {
		// Each string is bad in one way: the first has an index line that is not a number, the
		// second a timing line with "to" in place of "-->". Both must throw instead of being
		// skipped.
		for (String srt : new String[] { "one\n00:00:01,000 --> 00:00:02,000\nText\n", "1\n00:00:01 to 00:00:02\nText\n" }) {
			try {
				new FormatSRT().parseFile("bad.srt", new ByteArrayInputStream(srt.getBytes(StandardCharsets.UTF_8)));
				throw new AssertionError("parsed " + srt);
			} catch (FatalParsingException expected) {
			}
		}
	}

	@Test
	public void toFileWritesTheCaptionsBack() throws Exception {
		FormatSRT srt = new FormatSRT();
		String[] lines = srt.toFile(srt.parseFile("captions.srt", new FileInputStream(SRT)));

		// toFile's lines joined with "\n" must equal the file exactly. The file therefore has to
		// use "\n" line ends and no more trailing text than toFile emits.
		assertEquals(new String(Files.readAllBytes(Paths.get(SRT)), StandardCharsets.UTF_8), String.join("\n", lines));
	}
}
