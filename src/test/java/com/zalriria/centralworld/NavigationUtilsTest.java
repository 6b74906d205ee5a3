package com.zalriria.centralworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Routes between the places of ctw-map.xml, step by step: each step is shown as its two node ids.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationUtilsTest {
	private MainActivity activity;
	private CentralWorldApplication app;

	@Before
	public void setUp() throws Exception {
		TestSupport.startHost();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		app = (CentralWorldApplication) activity.getApplication();
	}

	private String route(String fromPlaceId, String toPlaceId, String type) {
		int fromFloor = Integer.parseInt(fromPlaceId.substring(0, 2));
		int toFloor = Integer.parseInt(toPlaceId.substring(0, 2));
		ArrayList<Edge> steps = NavigationUtils.navigationByVerticeType(app.getMaps().get(fromFloor).getPlaces().get(fromPlaceId),
				app.getMaps().get(toFloor).getPlaces().get(toPlaceId), type, activity);
		StringBuilder result = new StringBuilder();
		for (Edge step : steps) {
			result.append(result.length() > 0 ? " " : "").append(step.getNode1Id()).append("-").append(step.getNode2Id());
		}
		return result.toString();
	}

	@Test
	public void placesOnOneEdgeAreJoinedDirectly() {
		assertEquals("0312-0313", route("0312", "0313", "escalator"));
	}

	@Test
	public void aPlaceToItselfHasNoRoute() {
		assertNull(NavigationUtils.navigationByVerticeType(app.getMaps().get(3).getPlaces().get("0312"),
				app.getMaps().get(3).getPlaces().get("0312"), "escalator", activity));
	}

	@Test
	public void onOneFloorTheRouteFollowsTheCorridor() {
		assertEquals("0311-0302 0313-0302", route("0311", "0313", "escalator"));
	}

	@Test
	public void escalatorsGoOneFloorAtATime() {
		assertEquals("0311-0301 0301-0304 0304-0204 0204-0104 0101-0104 0111-0101", route("0311", "0111", "escalator"));
		assertEquals("0111-0101 0101-0104 0104-0204 0204-0304 0301-0304 0311-0301", route("0111", "0311", "escalator"));
	}

	@Test
	public void elevatorsGoStraightToTheEndFloor() {
		assertEquals("0311-0302 0302-0303 0303-0305 0305-0105 0103-0105 0102-0103 0111-0102", route("0311", "0111", "elevator"));
	}
}
