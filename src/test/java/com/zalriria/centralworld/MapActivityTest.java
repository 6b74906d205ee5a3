/*
 * Robolectric tests of MapActivity: changing floors, the marker of a searched store, and
 * directions step by step. MainActivity is built before each test so the application holds its
 * stores and maps. Robolectric records activities started for a result but never launches them, so
 * the helpers build each one from the recorded intent, act on it and hand its result back through
 * receiveResult, as the system would. Floor images load in the background, so every step that
 * changes the floor is followed by waitForFloor, which idles the main looper and waits until the
 * progress background is gone.
 */
package com.zalriria.centralworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.startHost();
		// Building MainActivity loads the stores and maps that the map screens and the store list
		// read.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Opens the map from the Map button of the first section, and waits for its floor image.
	 */
	private MapActivity openMap() throws Exception {
		main.findViewById(R.id.map_button).performClick();
		Intent intent = TestSupport.startedActivity(main, MapActivity.class);
		return waitForFloor(Robolectric.buildActivity(MapActivity.class, intent).setup().get());
	}

	private static MapActivity waitForFloor(final MapActivity map) throws Exception {
		// Idling first runs posted work, such as a spinner selection handler, before the
		// visibility is polled.
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.waitUntil(() -> map.findViewById(R.id.map_progress_background).getVisibility() == View.GONE);
		return map;
	}

	/**
	 * Picks the store at that position of StoreSelectActivity, opened for the caller's last request.
	 */
	static void selectStore(Activity caller, int position) throws Exception {
		// Takes the caller's latest startActivityForResult; receiveResult later matches
		// request.intent to return the request code the caller used.
		IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		final StoreSelectActivity select = Robolectric.buildActivity(StoreSelectActivity.class, request.intent).setup().get();
		final ListView list = (ListView) select.findViewById(R.id.store_select_list_view);
		// 12 is the number of stores the application loads at start, so the wait ends only when
		// the whole list is in place.
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 12);
		list.performItemClick(null, position, position);
		// Picking a store must finish the selector at once, and its result intent is then relayed
		// to the caller.
		assertTrue(select.isFinishing());
		shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
	}

	/**
	 * Asks for directions between the stores at those positions of the store list, by elevator or
	 * escalator, and waits for the route's first floor.
	 */
	private static void navigate(MapActivity map, int from, int to, boolean byElevator) throws Exception {
		// The click handlers are called directly with a null view, which they must accept.
		map.getDirections(null);
		IntentForResult directions = shadowOf(map).getNextStartedActivityForResult();
		NavigationSelectActivity select = Robolectric.buildActivity(NavigationSelectActivity.class, directions.intent).setup().get();
		// Each pick reuses selectStore with the selector as the caller, so the start pick is fully
		// returned before the end pick is requested.
		select.selectStartStore(null);
		selectStore(select, from);
		select.selectEndStore(null);
		selectStore(select, to);
		if (byElevator) {
			select.chooseElevatorNavigation(null);
		} else {
			select.chooseEscalatorNavigation(null);
		}
		// startNavigation sets the selector's result, which is relayed to the map as the answer to
		// getDirections.
		select.startNavigation(null);
		shadowOf(map).receiveResult(directions.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		// The route may begin on a floor other than the one shown, so the method waits for that
		// floor to load.
		waitForFloor(map);
	}

	private static String floorShown(MapActivity map) {
		// Spinner items are floor labels, with index 0 being 1st Floor.
		return (String) ((Spinner) map.findViewById(R.id.map_floor_spinner)).getSelectedItem();
	}

	@Test
	public void theMapOpensOnFloorThreeAndTheSpinnerChangesFloors() throws Exception {
		MapActivity map = openMap();
		// The map must open on the third floor, even though index 0 of the spinner is the first
		// floor.
		assertEquals("3rd Floor", floorShown(map));

		((Spinner) map.findViewById(R.id.map_floor_spinner)).setSelection(0);
		waitForFloor(map);
		assertEquals("1st Floor", floorShown(map));
	}

	@Test
	public void searchMarksTheChosenStoreOnItsFloor() throws Exception {
		MapActivity map = openMap();
		map.searchStores(null);
		// Store position 3 is expected on the second floor, so the map has to change floor to show
		// it.
		selectStore(map, 3);
		waitForFloor(map);

		assertEquals("2nd Floor", floorShown(map));
		ViewGroup mapLayout = (ViewGroup) map.findViewById(R.id.map_layout);
		// The marker is taken as the last child added to the map layout.
		View marker = mapLayout.getChildAt(mapLayout.getChildCount() - 1);
		assertTrue(marker instanceof StoreCircleView);
		assertEquals(View.VISIBLE, marker.getVisibility());

		// The marker follows the map when it is dragged.
		int left = ((StoreCircleView) marker).topLeftPoint.x;
		View image = map.findViewById(R.id.map_image);
		// A drag of 30 pixels to the right, from x 100 to 130 at a fixed y, must move the marker's
		// top-left x by exactly 30, so the map pans one to one.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 200, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 130, 200, 0));
		assertEquals(left + 30, ((StoreCircleView) marker).topLeftPoint.x);
	}

	@Test
	public void directionsWalkTheRouteAndChangeFloors() throws Exception {
		MapActivity map = openMap();
		// From store position 6 to position 0 by elevator; the route starts on the third floor
		// with no step before it, so prev is hidden.
		navigate(map, 6, 0, true);

		TextView floorLabel = (TextView) map.findViewById(R.id.navigation_floor_label);
		View prev = map.findViewById(R.id.navigation_prev_button);
		View next = map.findViewById(R.id.navigation_next_button);
		View end = map.findViewById(R.id.navigation_end_button);
		assertEquals(View.VISIBLE, map.findViewById(R.id.navigation_detail_layout).getVisibility());
		assertEquals("3rd Floor", floorLabel.getText());
		assertEquals(View.INVISIBLE, prev.getVisibility());

		// Glow Beauty (floor 3) to Apex Sports (floor 1) by elevator: three steps on floor 3, then the elevator.
		next.performClick();
		next.performClick();
		next.performClick();
		// The third step ends at the elevator, so the floor change is announced by a dialog, and
		// its positive button moves the map to the next floor.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Take the elevator to 1st floor.", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForFloor(map);
		assertEquals("1st Floor", floorLabel.getText());

		// Two more steps reach the end of the route on floor 1: next is GONE and end takes its
		// place, while at the start prev is only INVISIBLE.
		next.performClick();
		next.performClick();
		assertEquals(View.GONE, next.getVisibility());
		assertEquals(View.VISIBLE, end.getVisibility());
		// One step back shows next again; one step forward returns to the last step before the
		// route is ended.
		prev.performClick();
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();

		// Ending the route swaps the navigation controls back for the map controls.
		end.performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_control_layout).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.navigation_control_layout).getVisibility());
	}

	@Test
	public void aFloorChangeOntoTheLastStepShowsEndAndBackOntoTheFirstHidesPrev() throws Exception {
		// Glow Beauty and Apex Sports moved beside their floors' escalators: one step on each floor.
		CentralWorldApplication app = (CentralWorldApplication) main.getApplication();
		// Maps are keyed by floor and places by id; changing these shared objects before the map
		// opens changes the route it computes.
		Place glow = app.getMaps().get(3).getPlaces().get("0311");
		glow.setEdgeId("e0303");
		glow.setEdgePos(new Point(150, 400));
		Place apex = app.getMaps().get(1).getPlaces().get("0111");
		apex.setEdgeId("e0103");
		apex.setEdgePos(new Point(150, 400));
		MapActivity map = openMap();
		// The same two stores as in the elevator test, routed by escalator this time.
		navigate(map, 6, 0, false);
		View prev = map.findViewById(R.id.navigation_prev_button);
		View next = map.findViewById(R.id.navigation_next_button);
		View end = map.findViewById(R.id.navigation_end_button);

		// One press reaches the floor change; accepting the dialog lands on floor 1's only step,
		// which is also the last, so end must show straight after the floor change.
		next.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForFloor(map);
		assertEquals(View.GONE, next.getVisibility());
		assertEquals(View.VISIBLE, end.getVisibility());

		// Going back from floor 1's first step must change floor again and land on the route's
		// first step, which hides prev.
		prev.performClick();
		waitForFloor(map);
		assertEquals("3rd Floor", floorShown(map));
		assertEquals(View.INVISIBLE, prev.getVisibility());
	}

	@Test
	public void aOneStepRouteShowsEndAndASecondRouteItsMovingMarker() throws Exception {
		MapActivity map = openMap();
		// Stores 7 and 8 are expected to be a single step apart, so next never shows and end is
		// offered at once.
		navigate(map, 7, 8, false);
		assertEquals(View.GONE, map.findViewById(R.id.navigation_next_button).getVisibility());
		View end = map.findViewById(R.id.navigation_end_button);
		assertEquals(View.VISIBLE, end.getVisibility());

		// Ending and then asking for a second route checks that a new route again gets a visible
		// NavigationCircleView.
		end.performClick();
		navigate(map, 7, 8, false);
		ViewGroup mapLayout = (ViewGroup) map.findViewById(R.id.map_layout);
		View marker = null;
		// The loop keeps the last matching child, so when more than one is present, the most
		// recently added one is checked.
		for (int i = 0; i < mapLayout.getChildCount(); i++) {
			if (mapLayout.getChildAt(i) instanceof NavigationCircleView) {
				marker = mapLayout.getChildAt(i);
			}
		}
		assertNotNull("no moving marker", marker);
		assertEquals(View.VISIBLE, marker.getVisibility());
	}
}
