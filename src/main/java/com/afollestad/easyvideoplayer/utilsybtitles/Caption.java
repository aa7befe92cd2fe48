/*
 * A plain mutable holder that FormatSRT creates and TimedTextObject indexes by start; captionAt
 * compares start and end, both inclusive, with the playback time.
 */
package com.afollestad.easyvideoplayer.utilsybtitles;

/**
 * One subtitle entry: the text shown from start to end, both in milliseconds from the start of the
 * video. content keeps the entry's lines joined with '\n'.
 */
public class Caption {

	public int start;
	public int end;
	public String content;

	public Caption(int start, int end, String content) {
		this.start = start;
		this.end = end;
		this.content = content;
	}
}
