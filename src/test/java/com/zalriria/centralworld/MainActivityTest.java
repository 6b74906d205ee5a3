/*
 * Robolectric tests of MainActivity's start and of its navigation drawer, each run after
 * TestSupport.startHost. On start the activity is expected to register the device, save the user
 * to user.ctw, load the stores, maps and events, and start PopupPromotionActivity with the popup
 * promotions. These arrive in the background, so the test waits for all of them before it asserts
 * anything.
 */
package com.zalriria.centralworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startHost();
	}

	@Test
	public void startRegistersTheDeviceListsEventsAndOpensPopupPromotions() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final CentralWorldApplication app = (CentralWorldApplication) activity.getApplication();
		final ListView events = (ListView) activity.findViewById(R.id.event_list_view);

		// All three conditions are polled together, so the assertions below run only once the
		// user, the event list and the popup start are all in place.
		TestSupport.waitUntil(() -> app.getAppUser() != null && events.getAdapter() != null
				&& shadowOf(activity).peekNextStartedActivity() != null);

		assertEquals(3, events.getAdapter().getCount());
		assertEquals("Winter Festival", ((Event) events.getAdapter().getItem(0)).getName());
		// The user read back from user.ctw must have the same id as the user the application
		// holds, so registration also saved it to storage.
		assertEquals(app.getAppUser().getId(), ((User) app.readObject("user.ctw")).getId());
		assertEquals(12, app.getStores().size());
		assertEquals(5, app.getMaps().size());

		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupPromotionActivity.class.getName(), popup.getComponent().getClassName());
		ArrayList<Promotion> popups = (ArrayList<Promotion>) popup.getSerializableExtra("popupPromotions");
		assertEquals(2, popups.size());
	}

	@Test
	public void drawerSwitchesBetweenTheFiveSections() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		Class<?>[] sections = { EventListFragment.class, PromotionListFragment.class, StoreListFragment.class,
				FavoriteListFragment.class, SettingFragment.class };

		// Walking the drawer from the last item back to the first makes every click a real change
		// of section, ending with a return to the events shown at start; idling the looper lets
		// each fragment transaction commit before the check.
		for (int position = sections.length - 1; position >= 0; position--) {
			drawer.performItemClick(null, position, position);
			shadowOf(Looper.getMainLooper()).idle();
			Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			assertTrue(sections[position].isInstance(shown));
			assertEquals(drawer.getAdapter().getItem(position), activity.getTitle());
		}
	}
}
