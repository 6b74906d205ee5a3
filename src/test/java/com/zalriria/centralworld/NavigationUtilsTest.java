/*
 * Checks NavigationUtils.navigationByVerticeType on the floors loaded at start, building
 * MainActivity first so the application holds its maps. route turns two place ids into their
 * floors, looks up the places and joins each returned edge as node1-node2, separated by spaces, so
 * a whole route is compared as one string. A null result means there is no route: from a place to
 * itself, or to a place that cannot be reached.
 */
package com.zalriria.centralworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
		// Place ids begin with a two-digit floor, so 0312 is parsed as floor 3 and 0111 as floor
		// 1.
		int fromFloor = Integer.parseInt(fromPlaceId.substring(0, 2));
		int toFloor = Integer.parseInt(toPlaceId.substring(0, 2));
		ArrayList<Edge> steps = NavigationUtils.navigationByVerticeType(app.getMaps().get(fromFloor).getPlaces().get(fromPlaceId),
				app.getMaps().get(toFloor).getPlaces().get(toPlaceId), type, activity);
		StringBuilder result = new StringBuilder();
		for (Edge step : steps) {
			// A space goes before every step except the first, as in 0311-0302 0313-0302; an edge
			// keeps its stored node order, so a place may be either node.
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
	public void theEndPlaceIsReachedByTheNearerEndOfItsEdge() {
		// A moving walkway from 0301 to 0303 makes 0303, settled after 0302, the nearer way in.
		Map floor = app.getMaps().get(3);
		// Robolectric makes a new application for each test, so this edge added to the shared map
		// reaches no other test.
		Edge walkway = new Edge("w0301", floor.getVertices().get("0301"), floor.getVertices().get("0303"));
		walkway.setDistance(100);
		floor.getEdges().put("w0301", walkway);
		assertEquals("0311-0301 0301-0303 0313-0303", route("0311", "0313", "escalator"));
	}

	@Test
	public void anUnreachableEndPlaceHasNoRoute() throws Exception {
		// The corridor of 0313 cut off from the rest of the floor: it joins only 0303 and the elevator.
		final Map floor = app.getMaps().get(3);
		// Putting a new edge under the id e0302 replaces whatever edge that id held on this floor.
		floor.getEdges().put("e0302", new Edge("e0302", floor.getVertices().get("0303"), floor.getVertices().get("0305")));
		// The search runs on a thread of its own, so a search that never ends fails the test.
		FutureTask<ArrayList<Edge>> search = new FutureTask<ArrayList<Edge>>(() -> NavigationUtils.navigationByVerticeType(
				floor.getPlaces().get("0311"), floor.getPlaces().get("0313"), "escalator", activity));
		Thread thread = new Thread(search);
		// A daemon thread does not keep the JVM alive if the search never returns, and get throws
		// a TimeoutException after 30 seconds, which fails the test.
		thread.setDaemon(true);
		thread.start();
		assertNull(search.get(30, TimeUnit.SECONDS));
	}

	@Test
	public void escalatorsGoOneFloorAtATime() {
		// Between floors the ids follow the direction of travel (0304-0204 going down, 0204-0304
		// going up), while steps on a floor keep their stored order either way.
		assertEquals("0311-0301 0301-0304 0304-0204 0204-0104 0101-0104 0111-0101", route("0311", "0111", "escalator"));
		assertEquals("0111-0101 0101-0104 0104-0204 0204-0304 0301-0304 0311-0301", route("0111", "0311", "escalator"));
	}

	@Test
	public void elevatorsGoStraightToTheEndFloor() {
		// By elevator the route goes from 0305 straight to 0105 and skips floor 2, though on floor
		// 3 it takes more steps than the escalator route.
		assertEquals("0311-0302 0302-0303 0303-0305 0305-0105 0103-0105 0102-0103 0111-0102", route("0311", "0111", "elevator"));
	}
}
