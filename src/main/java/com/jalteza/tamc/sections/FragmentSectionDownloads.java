/*
 * Adds two public string fields to the player screen's class and inherits everything else.
 */
package com.jalteza.tamc.sections;

/**
 * The download screen: the player screen, which already streams, downloads and encrypts the media,
 * with the two fields its callers also set.
 */
public class FragmentSectionDownloads extends FragmentSectionPlayer {

	// "V" for a video, "A" for audio
	public String opt;
	public String desc1;
}
