/*
 * Runs the screensaver inside a Robolectric activity with native graphics, then steps the paused
 * main-looper clock and draws the window's decor view into a bitmap after each step, writing the
 * frames as PNG files. The optional storage property has to be handled before the activity is
 * built, because it redirects and mounts external storage. The real-time sleep lets the album scan
 * finish before any looper time passes.
 */
package com.telvivik.external.screensaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Stands in for the device's screensaver host, which can't be had here: it runs the screensaver on
 * an 800x480 screen for six frames, saving each after its fade-in as target/screensaver/frame-N.png.
 * -Dstorage=DIR makes DIR the mounted external storage, so that DIR/photo/ is the album.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class ScreenSaverHost {

	@Test
	public void run() throws Exception {
		// Sends log output from the screensaver to standard output, so it shows up in the run's
		// console.
		ShadowLog.stream = System.out;
		String storage = System.getProperty("storage");
		if (storage != null) {
			// getAbsoluteFile resolves a relative DIR against the JVM's working directory.
			ShadowEnvironment.setExternalStorageDirectory(new File(storage).getAbsoluteFile().toPath());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		}
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
		// The theme is set before setup() because setup builds the window, and only a theme
		// applied before then can drop the title bar.
		controller.get().setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		Activity activity = controller.setup().get();

		ScreenSaverViewImpl saver = new ScreenSaverViewImpl(activity);
		activity.setContentView(saver.getView());
		saver.show();
		Thread.sleep(500); // the album scan runs in real time, the main looper's clock does not
		File dir = new File("target/screensaver");
		dir.mkdirs();
		View screen = activity.getWindow().getDecorView();
		for (int frame = 1; frame <= 6; frame++) {
			// Frames land at 2, 7, 12, 17, 22 and 27 seconds of looper time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame == 1 ? 2000 : 5000));
			// With the w800dp-h480dp-mdpi qualifier, the decor view and so this bitmap are 800x480
			// pixels.
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			File file = new File(dir, "frame-" + frame + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + file);
		}
		// Stops the screensaver once the last frame is saved.
		saver.cleanup();
	}
}
