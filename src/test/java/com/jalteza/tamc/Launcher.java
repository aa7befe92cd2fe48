/*
 * Renders the app's screen for a manual look. Host supplies the server and the launch, the looper
 * runs for a set time, and the decor view is printed as text and drawn into a PNG.
 */
package com.jalteza.tamc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host: the server stand-in, then MainActivity with the
 * key=value pairs of -Dlaunch as Intent extras (for an item, idStream and idItem, after a first
 * run of the app has synced); prints the texts on screen after a few seconds and writes the screen
 * to target/screen.png (or -Dscreenshot). Run by the README's start command; the test run leaves
 * it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		String args = System.getProperty("launch", "").trim();
		// An item start (idStream and idItem) comes, on a device, after the app has synced before
		if ((" " + args).contains(" idStream=") && (" " + args).contains(" idItem="))
			Host.launchSynced();
		// An empty property gives no extras; otherwise the tokens are split on runs of whitespace,
		// one key=value pair each.
		MainActivity activity = Host.launch(args.isEmpty() ? new String[0] : args.split("\\s+")).get();
		// The seconds property, 5 by default, sets how long the looper and the app's threads run
		// before the capture.
		Host.run(Long.getLong("seconds", 5) * 1000);

		View root = activity.getWindow().getDecorView();
		for (String text : Host.texts(root))
			System.out.println(text);

		// NATIVE graphics mode lets draw put real pixels into the ARGB bitmap, sized to the
		// laid-out decor view.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String path = System.getProperty("screenshot", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + path);
	}
}
