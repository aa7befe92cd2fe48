/*
 * Holds what a parse produces: the captions, plus the title, file name and warnings that FormatSRT
 * fills in. addCaption and captionAt both work on the TreeMap's start-time keys.
 */
package com.afollestad.easyvideoplayer.utilsybtitles;

import java.util.Map;
import java.util.TreeMap;

/**
 * Format-independent form of a subtitle file. captions is keyed by start time in milliseconds, so
 * it iterates in playback order. A caption whose start time is already taken is stored one
 * millisecond later, so none is lost.
 */
public class TimedTextObject {

	public String title = "";
	public String fileName = "";
	/**
	 * Problems that did not stop parsing, one per line.
	 */
	public String warnings = "";
	public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();

	public void addCaption(Caption caption) {
		int key = caption.start;
		// Example: three captions starting at 5000 are keyed 5000, 5001 and 5002, each still
		// holding start 5000.
		while (captions.containsKey(key)) {
			key++;
		}
		captions.put(key, caption);
	}

	/**
	 * This returns the caption whose range, ends included, holds the given time, or null when
	 * none does. When ranges overlap, the one starting latest wins.
	 */
	public Caption captionAt(int millis) {
		// Walks backwards from the last key not after millis, because only a caption starting at
		// or before millis can contain it; at worst it checks every earlier caption.
		for (Map.Entry<Integer, Caption> entry = captions.floorEntry(millis); entry != null;
				entry = captions.lowerEntry(entry.getKey())) {
			Caption caption = entry.getValue();
			if (caption.start <= millis && millis <= caption.end) {
				return caption;
			}
		}
		return null;
	}
}
