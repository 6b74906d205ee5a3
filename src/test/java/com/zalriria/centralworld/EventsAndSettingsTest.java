/*
 * Robolectric tests of the event list, the event detail pager and the settings screen, each run
 * after TestSupport.startHost. Events load in the background, so every test waits through
 * TestSupport.waitUntil before it touches the list. MainActivity sections are opened by their
 * drawer index through TestSupport.openSection: 0 is the events and 4 the settings. A setting
 * chosen on one screen is checked on another: the language on the next events request, and the way
 * between floors on NavigationSelectActivity.
 */
package com.zalriria.centralworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventsAndSettingsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startHost();
	}

	/**
	 * Blocks until the list has an adapter, which is when the events have arrived; callers then
	 * read the items straight from that adapter.
	 */
	private static ListView waitForEvents(MainActivity main) throws Exception {
		final ListView list = (ListView) main.findViewById(R.id.event_list_view);
		TestSupport.waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void aTappedEventOpensThePagerWhoseImagesComeFromTheCache() throws Exception {
		final MainActivity main = TestSupport.openSection(0);
		ListView list = waitForEvents(main);
		// image-1 is the cache name the first event gets; the next line waits for both the file
		// and that name, so the extras sent on the tap already carry it.
		final File cached = new File(main.getCacheDir(), "image-1");
		TestSupport.waitUntil(() -> cached.exists() && ((Event) waitForEvents(main).getAdapter().getItem(0)).getImageCacheUrl() != null);

		// Tapping position 1 opens the detail on the second event, and the pager is expected to
		// start on that same index.
		list.performItemClick(null, 1, 1);
		Intent intent = TestSupport.startedActivity(main, EventDetailActivity.class);
		ArrayList<Event> events = intent.getParcelableArrayListExtra(EventDetailActivity.EXTRA_EVENT_LIST);
		assertEquals("image-1", events.get(0).getImageCacheUrl());

		// A picture of its own in the cache shows that the pager reads the cached file.
		FileOutputStream out = new FileOutputStream(cached);
		// A 7 by 5 bitmap overwrites the cached file, so a drawable width of 7 later can only have
		// come from this file.
		Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		// The pager tags each page view with its position; waiting for page 1 to show makes sure
		// the pager has laid out its pages before it is moved.
		TestSupport.waitUntil(() -> pager.findViewWithTag(1) != null && pager.findViewWithTag(1).isShown());
		// With the default offscreen limit of one page, going to page 2 drops page 0, so coming
		// back to 0 builds that page again and loads its image from the replaced file.
		pager.setCurrentItem(2);
		pager.setCurrentItem(0);
		TestSupport.waitUntil(() -> {
			ImageView image = (ImageView) pager.findViewWithTag(0);
			return image != null && image.getDrawable() != null;
		});
		// Width 7 matches the bitmap written above and not the image that was first cached.
		assertEquals(7, ((ImageView) pager.findViewWithTag(0)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void theChosenLanguageGoesWithEveryRequest() throws Exception {
		MainActivity settings = TestSupport.openSection(4);
		Spinner language = (Spinner) settings.findViewById(R.id.settings_language_spinner);
		// Idling the main looper lets the selection listener run, and position 1 must then be
		// stored as TH.
		language.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("TH", SettingFragment.getPreferredLanguage(settings));

		// Opening the events section again makes a new request, which must carry the TH chosen
		// above for item 0 to differ from the Winter Festival shown by default.
		ListView events = waitForEvents(TestSupport.openSection(0));
		assertEquals("เทศกาลฤดูหนาว", ((Event) events.getAdapter().getItem(0)).getName());
		assertEquals("Book Fair", ((Event) events.getAdapter().getItem(2)).getName());
	}

	@Test
	public void theChosenWayBetweenFloorsIsPreselectedForDirections() throws Exception {
		MainActivity settings = TestSupport.openSection(4);
		ImageView escalatorCheck = (ImageView) settings.findViewById(R.id.settings_navigation_escalator_selector);
		ImageView elevatorCheck = (ImageView) settings.findViewById(R.id.settings_navigation_elevator_selector);
		// The click alone, with no save step, must store the choice, because a new
		// NavigationSelectActivity built below reads it.
		settings.findViewById(R.id.settings_navigation_elevator).performClick();
		assertNull(escalatorCheck.getDrawable());
		assertEquals(R.drawable.ic_checked, shadowOf(elevatorCheck.getDrawable()).getCreatedFromResId());

		NavigationSelectActivity select = Robolectric.buildActivity(NavigationSelectActivity.class).setup().get();
		// The preselected way shows as alpha: full opacity for the chosen button and 0.4 for the
		// other.
		assertEquals(1f, ((Button) select.findViewById(R.id.navigation_type_elevator_button)).getAlpha(), 0);
		assertEquals(0.4f, ((Button) select.findViewById(R.id.navigation_type_escalator_button)).getAlpha(), 0.001);
	}
}
