/*
 * main runs the single start test through JUnitCore so that Robolectric sets up the Android
 * environment, prints each failure's trace and exits with 0 on success and 1 otherwise. The test
 * waits for registration and the popup start, shows the events and the popup list, then walks the
 * drawer from its second entry. show is called after each action so the screen has settled before
 * it is read and drawn; drawing real pictures relies on the native graphics mode set on the class.
 */
package com.zalriria.centralworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: runs the app in its host, Robolectric, the way a user opens it. It starts
 * the API stand-in, gives the device an id, opens MainActivity and each screen that the start
 * shows, prints the texts on screen and saves a picture of each under target/start/.
 * Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit status passes the result to whatever started main.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		TestSupport.startHost();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final CentralWorldApplication app = (CentralWorldApplication) main.getApplication();
		// The user and the popup start must both exist before the first screen is shown, so the
		// printed id is known and the popup intent can be taken next.
		TestSupport.waitUntil(() -> app.getAppUser() != null && shadowOf(main).peekNextStartedActivity() != null);
		System.out.println("Registered user " + app.getAppUser().getId() + " for device " + TestSupport.DEVICE_ID);
		show(main, "1-events");

		Intent popupIntent = shadowOf(main).getNextStartedActivity();
		show(Robolectric.buildActivity(PopupPromotionActivity.class, popupIntent).setup().get(), "2-popup-promotions");

		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Position 0 is the events section, already saved as picture 1; numbering continues from 3
		// because the popup took 2, and each name ends with the drawer label in lower case.
		for (int position = 1; position < drawer.getCount(); position++) {
			drawer.performItemClick(null, position, position);
			show(main, (position + 2) + "-" + drawer.getItemAtPosition(position).toString().toLowerCase());
		}
	}

	/**
	 * Lets the screen's requests and images arrive, then prints its texts and saves its picture.
	 */
	private static void show(Activity activity, String name) throws Exception {
		// One hundred rounds of idling with 10 ms sleeps, about a second, let background answers
		// and image loads post to the main thread before the screen is read.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " (" + activity.getTitle() + ")");
		printTexts(root);

		File dir = new File("target/start");
		dir.mkdirs();
		// The bitmap takes the decor view's laid-out size; a width or height of zero would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with all its children, so only what is on screen is
		// printed.
		if (!view.isShown()) {
			return;
		}
		// A TextView with text is printed and not descended into; an empty one, such as a button
		// with no label, prints nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
