/*
 * Each test mounts a temporary folder as external storage, optionally with a photo/ album of
 * one-colour pictures, and then starts the screensaver in a Robolectric activity. It then moves
 * the paused main looper on in five-second slides and reads the centre pixel of the ImageView's
 * bitmap. The colour names the source: S1..S5 stand for the built-in screens, and cyan, black and
 * white stand for album files by the first letter of their names. mount must run before start,
 * because start shows the screensaver, which then scans the album.
 */
package com.telvivik.external.screensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.android.AlbumScreenSaver.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives the screensaver as its host does and reads the colour of the picture on show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenSaverViewImplTest {
	// the placeholder colours of screen1..screen5
	private static final int S1 = Color.RED, S2 = Color.GREEN, S3 = Color.BLUE, S4 = Color.YELLOW, S5 = Color.MAGENTA;

	/**
	 * Serves as the external storage root and is deleted after each test.
	 */
	@Rule public TemporaryFolder storage = new TemporaryFolder();

	private ScreenSaverViewImpl saver;
	private ImageView imageView;

	/**
	 * Mounts the temporary folder as external storage, with photo/ holding the given files when album is set:
	 * an 8x8 picture of one colour each, white for names starting with x, cyan with a, else black.
	 */
	private void mount(boolean album, String... files) throws Exception {
		if (album) {
			File photo = storage.newFolder("photo");
			for (String name : files) {
				// Tying the colour to the first letter lets shown() tell which file is on screen;
				// white marks x.Jpg, which the tests expect never to appear.
				write(new File(photo, name), name.startsWith("x") ? Color.WHITE : name.startsWith("a") ? Color.CYAN : Color.BLACK, 8, 8);
			}
		}
		ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static void write(File file, int color, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The format comes from the lowercased extension, so b.JPG and x.Jpg are both real
			// JPEGs, and notes.txt also holds JPEG data, which means skipping it can only depend
			// on its name.
			bitmap.compress(file.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	/** Starts the screensaver as the host does and lets the album scan finish before any frame. */
	private void start() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		saver = new ScreenSaverViewImpl(activity);
		activity.setContentView(saver.getView());
		saver.show();
		imageView = activity.findViewById(R.id.mImageView);
		// The scan runs in real time while the looper clock stands still, so the test waits here
		// and then idle() runs whatever the scan posted.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The colour of the picture on show, checked to be stretched to 800x480. */
	private int shown() {
		Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		assertEquals(800, bitmap.getWidth());
		assertEquals(480, bitmap.getHeight());
		return bitmap.getPixel(400, 240);
	}

	private static boolean near(int a, int b) {
		// A tolerance under 16 per channel absorbs JPEG compression error; alpha is ignored.
		return Math.abs(Color.red(a) - Color.red(b)) < 16 && Math.abs(Color.green(a) - Color.green(b)) < 16
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 16;
	}

	@Test
	public void withoutAlbumFolderTheBuiltInPicturesComeInOrderEveryFiveSeconds() throws Exception {
		mount(false);
		start();
		// The first frame is expected to be S2, and the run wraps from S5 to S1 to S2, which shows
		// a five-picture cycle.
		for (int expected : new int[] {S2, S3, S4, S5, S1, S2}) {
			// Comparing hex strings makes a failure print readable colours.
			assertEquals(Integer.toHexString(expected), Integer.toHexString(shown()));
			advance(5000);
		}
	}

	@Test
	public void albumFramesShowOnlyItsAcceptedPictures() throws Exception {
		mount(true, "a.png", "b.JPG", "x.Jpg", "notes.txt");
		start();
		boolean a = false, b = false;
		// Over twenty frames, every frame must be cyan or black and each of the two must appear at
		// least once.
		for (int frame = 0; frame < 20; frame++) {
			int color = shown();
			boolean cyan = near(color, Color.CYAN), black = near(color, Color.BLACK);
			assertTrue("frame " + frame + " shows " + Integer.toHexString(color), cyan || black);
			a |= cyan;
			b |= black;
			advance(5000);
		}
		assertTrue(a && b);
	}

	@Test
	public void albumSlideshowGoesOnPastAPictureThatVanishesOrFailsToDecode() throws Exception {
		mount(true, "a.png");
		start();
		File picture = new File(storage.getRoot(), "photo/a.png");
		Drawable first = imageView.getDrawable();
		// The file goes missing before the next slide, so the slideshow has to survive a picture
		// that is no longer there.
		assertTrue(picture.delete());
		advance(5000);
		// decodes to 800x480, so the picture on show is the decoded one itself
		write(picture, Color.CYAN, 1600, 960);
		advance(5000);
		// A new drawable shows that the slideshow moved on after the missing file.
		assertTrue(first != imageView.getDrawable());
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// Three bytes are not a decodable picture, so this slide's decode fails, and the cyan
			// picture is expected to stay on screen.
			out.write(new byte[] {1, 2, 3});
		}
		advance(5000);
		assertTrue(near(shown(), Color.CYAN));
	}

	@Test
	public void albumWithoutPicturesFallsBackToBuiltInAfterItsWait() throws Exception {
		mount(true, "notes.txt", "x.Jpg");
		start();
		// Nothing is shown until the fallback wait ends; S2 is expected by 1500 ms.
		assertNull(imageView.getDrawable());
		advance(1500);
		assertEquals(Integer.toHexString(S2), Integer.toHexString(shown()));
		advance(5000);
		assertEquals(Integer.toHexString(S3), Integer.toHexString(shown()));
	}

	@Test
	public void cleanupStopsTheSlideshow() throws Exception {
		mount(false);
		start();
		Drawable last = imageView.getDrawable();
		saver.cleanup();
		// Sixty seconds would cover twelve slides if the slideshow were still running.
		advance(60000);
		assertSame(last, imageView.getDrawable());
	}
}
