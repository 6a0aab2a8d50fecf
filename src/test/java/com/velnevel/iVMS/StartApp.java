/*
 * Runs the whole app under Robolectric with native graphics on a fixed 360x640 dp xhdpi screen, so
 * both screenshots have real pixels and a stable size. start() launches MainActivity with a
 * launcher intent, runs the pending main-looper work and saves the first shot. It then clicks the
 * sliding menu button and advances the looper two seconds before saving the second shot.
 */
package com.velnevel.iVMS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.velnevel.iVMS.ui.control.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): boots the application from the manifest, opens the launcher screen as a tap
 * on the icon would, and saves target/start.png, then opens the menu and saves target/start-menu.png.
 * Its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Runs the posted layout and drawing work, so the decor view has its size before save()
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		save(activity, "target/start.png");
		activity.findViewById(R.id.sliding_left_button).performClick();
		// Advances the paused looper's clock by two seconds and runs everything posted in that
		// time before the capture.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		save(activity, "target/start-menu.png");
	}

	private static void save(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size; a width or height of zero would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality value has no effect. The path is relative to the
			// working directory, and its target folder must already exist.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + path);
	}
}
