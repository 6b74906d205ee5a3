/*
 * Shows a floor map image in a zoomable view, with a spinner for switching floors, a marker for a
 * store picked in a search, and a step-by-step animated route between two stores. onCreate or a
 * search result puts a marker on the store's floor, and a directions result builds the route:
 * getNavigationFloorEdges splits the route's edges into one drawing per floor run, then
 * startNavigation draws the first step. The Next and Prev buttons move through the edges, jumping
 * across floor-changing edges and reloading that floor's image. Each image load sets isMapLoading
 * and shows a progress overlay. Only the imageViewDidInit callback clears it, records the map's
 * scale and top-left point, and reveals and repositions the overlays, which stay hidden until
 * then.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives the spinner's selection events and the map view's init, zoom and move callbacks (the
 * view is given this activity through setInterf).
 */
public class MapActivity extends Activity implements AdapterView.OnItemSelectedListener,
		SubsamplingScaleImageViewInterface {

	private static final int STATE_DEFAULT = 0;
	private static final int STATE_SHOW_STORE = 1;
	private static final int STATE_SHOW_NAVIGATION = 2;

	/**
	 * Request codes that tell onActivityResult which of the two launched screens answered.
	 */
	private static final int NAVIGATE_STORES_REQUEST_CODE = 1;
	private static final int SEARCH_STORES_REQUEST_CODE = 0;

	/**
	 * A floor number, not a spinner position: it indexes the application's map list and is turned
	 * into a position through floorNumbers.indexOf.
	 */
	private static final int DEFAULT_FLOOR = 3;

	private static final String TAG = "MapActivity";

	/**
	 * Records the overlay mode last entered: STATE_SHOW_STORE after a store is placed,
	 * STATE_SHOW_NAVIGATION after a route starts.
	 */
	private int state;
	/**
	 * True from the start of an image load until imageViewDidInit. The button handlers, the
	 * spinner and the search and directions actions ignore input while it is set.
	 */
	private boolean isMapLoading;
	private ProgressBar mapProgressBar;
	private RelativeLayout mapProgressBg;

	/**
	 * Marker for the store from the launch intent or a search. It is created GONE and is shown
	 * only once the floor image reports it is ready.
	 */
	private StoreCircleView selectedStoreLocationCircle;
	private SubsamplingScaleImageView mapImage;
	private Spinner floorSpinner;
	/**
	 * floorNumbers and floorLabels are parallel and in spinner order, so
	 * floorNumbers.indexOf(floor) gives the spinner position for a floor. For example, with
	 * floorNumbers [1, 2, 3], floor 3 is position 2.
	 */
	private ArrayList<Integer> floorNumbers;
	private ArrayList<String> floorLabels;
	private int currentFloor;

	/**
	 * These two fields are set only in imageViewDidInit and are the starting transform for every
	 * overlay created afterwards. Before the first init they are 0 and null.
	 */
	private float currentMapScale;
	private Point currentMapTopLeftPoint;

	// Place & Store Information
	private Store startStore;
	/**
	 * Resolved from the stores through getPlaceFromStore. equals on these decides whether a route
	 * is needed, and their floors decide which markers go on a floor.
	 */
	private Place startPlace;
	private Store endStore;
	private Place endPlace;

	// Navigation Information
	private ArrayList<Edge> steps;
	/**
	 * The one drawing in floorDrawing that is attached to the layout, taken at
	 * currentFloorDrawingIndex.
	 */
	private DrawingView currentFloorDrawing;
	/**
	 * One drawing per run of same-floor edges, in route order, built by getNavigationFloorEdges
	 * before startNavigation reads index 0.
	 */
	private ArrayList<DrawingView> floorDrawing;
	/**
	 * currentStep indexes steps. currentFloorDrawingIndex moves by one for every floor-changing
	 * edge that the Next and Prev handlers pass through.
	 */
	private int currentStep, currentFloorDrawingIndex;
	/**
	 * Taken from the directions result and put word for word into the floor-change dialog, as in
	 * "Take the <type> to 4th floor."
	 */
	private String navigationType;
	private NavigationCircleView navigatingCircle;
	/**
	 * Typed Object because a route node is either a Vertex or a Place. currentNode is where the
	 * current step's segment starts and nextNode is where it ends.
	 */
	private Object nextNode, currentNode;
	/**
	 * Map coordinates of the current segment's two ends: a Vertex's point or a Place's edge
	 * position. The moving circle travels between them.
	 */
	private Point currentStartPoint, currentEndPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		getActionBar().hide();

		mapImage = (SubsamplingScaleImageView) findViewById(R.id.map_image);
		floorSpinner = (Spinner) findViewById(R.id.map_floor_spinner);
		mapProgressBar = (ProgressBar) findViewById(R.id.map_progress_bar);
		mapProgressBg = (RelativeLayout) findViewById(R.id.map_progress_background);
		// Starts false: nothing is loading until initMapImage or changeFloorImage begins a load.
		isMapLoading = false;
		initFloorSpinner();

		Bundle extras = getIntent().getExtras();
		// Extras mean the caller passed a store to show; without them the default floor is loaded
		// with no marker.
		if (extras != null) {
			// Registered before changeFloorImage starts the load, so the imageViewDidInit for this
			// image reaches the activity.
			mapImage.setInterf(this);
			mapImage.setMaxScale(1);
			Store selectedStore = (Store) extras.getSerializable("selectedStore");

			// On a first create every overlay field is still null, and removeView skips nulls.
			clearMapLayout();

			this.endStore = selectedStore;
			Log.e(TAG, "Selected store ID: " + selectedStore.getPlaceId());
			// The floor is the place ID's first two characters read as a decimal number, so an ID
			// starting "07" gives floor 7. A non-numeric prefix throws NumberFormatException.
			int floor = Integer.parseInt(selectedStore.getPlaceId().substring(0, 2));
			currentFloor = floor;
			floorSpinner.setSelection(floorNumbers.indexOf(currentFloor));
			changeFloorImage();

			CentralWorldApplication application = (CentralWorldApplication) getApplication();
			RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_layout);

			// Placed at the position of the floor's place with the store's ID. It gets the last
			// recorded transform (null and 0 on a first create) and is repositioned when
			// imageViewDidInit redraws it.
			selectedStoreLocationCircle = new StoreCircleView(this, selectedStore, application.getMaps().get(floor)
					.getPlaces().get(selectedStore.getPlaceId()).getMapPos(), currentMapTopLeftPoint, currentMapScale);
			mapLayout.addView(selectedStoreLocationCircle, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			selectedStoreLocationCircle.setVisibility(View.GONE);
			state = STATE_SHOW_STORE;
		} else {
			// No store was given, so load the default floor.
			initMapImage();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map, menu);
		return true;
	}

	public void closeMap(View view) {
		finish();
	}

	public void searchStores(View view) {
		// Ignored while loading, so no other screen opens before the map's scale and offset are
		// known.
		if (!isMapLoading) {
			Log.e(TAG, "Search Stores");
			Intent intent = new Intent(MapActivity.this, StoreSelectActivity.class);
			intent.putExtra("selectionType", "search");
			startActivityForResult(intent, SEARCH_STORES_REQUEST_CODE);
		}
	}

	public void getDirections(View view) {
		if (!isMapLoading) {
			Log.e(TAG, "Get Directions");
			Intent intent = new Intent(MapActivity.this, NavigationSelectActivity.class);
			// Passes the store last shown or routed to, if any, to the directions screen.
			// endNavigation clears it.
			if (endStore != null) {
				intent.putExtra("endStore", endStore);
			}
			startActivityForResult(intent, NAVIGATE_STORES_REQUEST_CODE);
		}
	}

	/**
	 * Reads the application's map list, which elsewhere is indexed directly by floor number, and
	 * skips its null slots. Spinner positions therefore follow floor order with no gaps.
	 */
	private void initFloorSpinner() {
		floorNumbers = new ArrayList<Integer>();
		floorLabels = new ArrayList<String>();

		CentralWorldApplication application = (CentralWorldApplication) getApplication();
		for (Map map : application.getMaps()) {
			if (map != null) {
				floorLabels.add(map.getFloorLabel());
				floorNumbers.add(map.getFloorNo());
			}
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
				floorLabels);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		floorSpinner.setAdapter(dataAdapter);
		// Selection changes go to onItemSelected on this activity.
		floorSpinner.setOnItemSelectedListener(this);
	}

	private void initMapImage() {
		CentralWorldApplication application = (CentralWorldApplication) getApplication();
		try {
			currentFloor = DEFAULT_FLOOR;
			floorSpinner.setSelection(floorNumbers.indexOf(currentFloor));
			mapProgressBar.setVisibility(View.VISIBLE);
			mapProgressBg.setVisibility(View.VISIBLE);
			// Raised before the load starts. Only imageViewDidInit lowers it again, so if
			// setImageAsset throws, the flag and progress overlay stay as set here.
			isMapLoading = true;
			mapImage.setImageAsset(application.getMaps().get(currentFloor).getImageName());
			mapImage.setMaxScale(1);
			mapImage.setInterf(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs steps to be non-empty, startPlace and endPlace set, and floorDrawing already built. It
	 * resets to step 0, loads the start floor, adds the markers, the first segment and the first
	 * floor drawing, and then hides them until the new image's init callback reveals and
	 * repositions them.
	 */
	public void startNavigation() {
		currentStep = 0;
		currentNode = startPlace;
		Edge nextEdge = steps.get(currentStep);
		// The start place's floor replaces whatever floor was showing, and changeFloorImage starts
		// its load.
		currentFloor = startPlace.getFloorNo();
		changeFloorImage();
		currentFloorDrawingIndex = 0;
		RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_layout);

		showNavigationMenu();
		updateNavigationMenu("Follow the route below");

		// Add markers
		if (startPlace.getFloorNo() == currentFloor) {
			// Red marks the start store and green marks the destination, with the same size
			// argument for both.
			startStoreLocationCircle = new StoreCircleView(this, startStore, startPlace.getMapPos(),
					currentMapTopLeftPoint, currentMapScale, 200, Color.RED);
			mapLayout.addView(startStoreLocationCircle);
			startStoreEdgeLocationCircle = new StoreEdgeCircleView(this, startPlace.getEdgePos(),
					currentMapTopLeftPoint, currentMapScale);
			mapLayout.addView(startStoreEdgeLocationCircle);
			// Raised above the store circle added just before it, so the edge marker is drawn on
			// top.
			startStoreEdgeLocationCircle.bringToFront();
		}

		// The destination is marked here only if it is on the start floor. Otherwise the
		// floor-change handler in nextNavigation adds it on arrival.
		if (endPlace.getFloorNo() == currentFloor) {
			endStoreLocationCircle = new StoreCircleView(this, endStore, endPlace.getMapPos(), currentMapTopLeftPoint,
					currentMapScale, 200, Color.GREEN);
			mapLayout.addView(endStoreLocationCircle);
			endStoreEdgeLocationCircle = new StoreEdgeCircleView(this, endPlace.getEdgePos(), currentMapTopLeftPoint,
					currentMapScale);
			mapLayout.addView(endStoreEdgeLocationCircle);
			endStoreEdgeLocationCircle.bringToFront();
		}

		// Add navigation route
		currentNode = startPlace;
		currentStartPoint = startPlace.getEdgePos();
		if (nextEdge.getNode1().equals(startPlace)) {
			nextNode = nextEdge.getNode2();
			if (nextNode instanceof Vertex) {
				currentEndPoint = ((Vertex) nextEdge.getNode2()).getPoint();
			} else {
				currentEndPoint = ((Place) nextEdge.getNode2()).getEdgePos();
			}
		} else {
			nextNode = nextEdge.getNode1();
			if (nextNode instanceof Vertex) {
				currentEndPoint = ((Vertex) nextEdge.getNode1()).getPoint();
			} else {
				currentEndPoint = ((Place) nextEdge.getNode1()).getEdgePos();
			}
		}

		// A missing circle, or one that clearMapLayout detached after an earlier route, is created
		// here. Later steps replace it through animateNavigation.
		if (navigatingCircle == null || navigatingCircle.getParent() == null) {
			navigatingCircle = new NavigationCircleView(this, currentStartPoint, currentEndPoint,
					currentMapTopLeftPoint, currentMapScale);
			mapLayout.addView(navigatingCircle);
			navigatingCircle.translate();
		}

		// Drawing 0 is the run of edges on the start floor.
		currentFloorDrawing = floorDrawing.get(currentFloorDrawingIndex);
		mapLayout.addView(currentFloorDrawing);
		// Everything just added waits, hidden, for imageViewDidInit to show it with the correct
		// transform.
		hideNavigationLayout();
	}

	/**
	 * Moves forward one edge. A same-floor edge only replaces the moving circle. A floor-changing
	 * edge is passed through, along with every floor-changing edge right after it, until the step
	 * lands on a same-floor edge, and a dialog then asks before the new floor loads.
	 */
	public void nextNavigation(View view) {
		currentStep++;

		updateNavControlLayout();
		// Past the last edge nothing is drawn. Only the buttons were updated.
		if (currentStep < steps.size()) {

			Edge nextEdge = steps.get(currentStep);

			// Check if the next floor is needed
			int node1Floor, node2Floor;
			if (nextEdge.getNode1() instanceof Vertex) {
				node1Floor = ((Vertex) nextEdge.getNode1()).getFloorNo();
			} else {
				node1Floor = ((Place) nextEdge.getNode1()).getFloorNo();
			}

			if (nextEdge.getNode2() instanceof Vertex) {
				node2Floor = ((Vertex) nextEdge.getNode2()).getFloorNo();
			} else {
				node2Floor = ((Place) nextEdge.getNode2()).getFloorNo();
			}
			// The segment just finished ends where the next one starts, so the old end point and
			// node become the new start.
			currentStartPoint = currentEndPoint;
			currentNode = nextNode;
			setNextElement();

			if (node1Floor != node2Floor) {
				// Each extra edge moves one step and one drawing forward. Example: steps A, B on
				// floor 3, C from floor 3 to floor 4, D on floor 4 give drawings [A B] and [D].
				// Pressing Next at step 1 lands on C, and this loop runs once, reaching step 3 (D)
				// with drawing index 1.
				while (node1Floor != node2Floor) {
					currentStep++;
					nextEdge = steps.get(currentStep);
					if (nextEdge.getNode1() instanceof Vertex) {
						node1Floor = ((Vertex) nextEdge.getNode1()).getFloorNo();
					} else {
						node1Floor = ((Place) nextEdge.getNode1()).getFloorNo();
					}

					if (nextEdge.getNode2() instanceof Vertex) {
						node2Floor = ((Vertex) nextEdge.getNode2()).getFloorNo();
					} else {
						node2Floor = ((Place) nextEdge.getNode2()).getFloorNo();
					}
					currentStartPoint = currentEndPoint;
					currentNode = nextNode;
					currentFloorDrawingIndex++;
					setNextElement();
				}
				// The buttons follow the step that the skip landed on, which may be the last one.
				updateNavControlLayout();
				// The landing edge lies on one floor, so its node1 floor is the floor to show. The
				// ordinal below gives 1st, 2nd, 3rd, and "th" otherwise, for example 4th.
				currentFloor = node1Floor;
				// Show dialog
				new AlertDialog.Builder(this)
						.setTitle("Changing Floor")
						.setMessage(
								"Take the " + navigationType + " to " + currentFloor
										+ ((currentFloor == 1) ? "st"
												: (currentFloor == 2) ? "nd" : (currentFloor == 3) ? "rd" : "th")
										+ " floor.")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Runs only when the dialog is confirmed. Until then the step
								// fields have already moved forward while the old floor's image
								// and overlays stay on screen.
								RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_layout);
								clearMapLayout();
								changeFloorImage();
								// Add markers
								if (endPlace.getFloorNo() == currentFloor) {
									endStoreLocationCircle = new StoreCircleView(MapActivity.this, endStore, endPlace
											.getMapPos(), currentMapTopLeftPoint, currentMapScale, 200, Color.GREEN);
									mapLayout.addView(endStoreLocationCircle);
									endStoreEdgeLocationCircle = new StoreEdgeCircleView(MapActivity.this,
											endPlace.getEdgePos(), currentMapTopLeftPoint, currentMapScale);
									mapLayout.addView(endStoreEdgeLocationCircle);
								}
								currentFloorDrawing = floorDrawing.get(currentFloorDrawingIndex);
								mapLayout.addView(currentFloorDrawing);
								// The new segment starts from the point reached after the floor
								// change, and hideNavigationLayout then hides it until the new
								// image is ready.
								animateNavigation();
								hideNavigationLayout();

							}
						}).show();
			} else {
				animateNavigation();
			}
		}
	}

	/**
	 * Moves back one edge. Before setPrevElement runs, the current segment's start becomes the end
	 * of the segment being restored. A floor-changing edge is stepped back through in the same way
	 * as in nextNavigation, but the new floor loads at once, with no dialog.
	 */
	public void prevNavigation(View view) {
		currentStep--;

		updateNavControlLayout();
		if (currentStep >= 0) {

			Edge nextEdge = steps.get(currentStep);

			// Check if a floor change is needed
			int node1Floor, node2Floor;
			if (nextEdge.getNode1() instanceof Vertex) {
				node1Floor = ((Vertex) nextEdge.getNode1()).getFloorNo();
			} else {
				node1Floor = ((Place) nextEdge.getNode1()).getFloorNo();
			}

			if (nextEdge.getNode2() instanceof Vertex) {
				node2Floor = ((Vertex) nextEdge.getNode2()).getFloorNo();
			} else {
				node2Floor = ((Place) nextEdge.getNode2()).getFloorNo();
			}
			// Going from step k to step k-1, the start of step k is the end of step k-1.
			// setPrevElement then takes the other end of edge k-1 as the new start.
			currentEndPoint = currentStartPoint;
			nextNode = currentNode;
			setPrevElement();

			if (node1Floor != node2Floor) {
				// Tracing the example back: from step 3 (D), the loop lands on step 1 (B) with
				// drawing index 0 and floor 3.
				while (node1Floor != node2Floor) {
					currentStep--;
					nextEdge = steps.get(currentStep);
					if (nextEdge.getNode1() instanceof Vertex) {
						node1Floor = ((Vertex) nextEdge.getNode1()).getFloorNo();
					} else {
						node1Floor = ((Place) nextEdge.getNode1()).getFloorNo();
					}

					if (nextEdge.getNode2() instanceof Vertex) {
						node2Floor = ((Vertex) nextEdge.getNode2()).getFloorNo();
					} else {
						node2Floor = ((Place) nextEdge.getNode2()).getFloorNo();
					}
					currentEndPoint = currentStartPoint;
					nextNode = currentNode;
					currentFloorDrawingIndex--;
					setPrevElement();
				}
				// The buttons follow the step that the skip landed on, which may be step 0.
				updateNavControlLayout();
				RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_layout);
				currentFloor = node1Floor;
				clearMapLayout();
				changeFloorImage();

				// Add markers
				if (startPlace.getFloorNo() == currentFloor) {
					startStoreLocationCircle = new StoreCircleView(this, startStore, startPlace.getMapPos(),
							currentMapTopLeftPoint, currentMapScale, 200, Color.RED);
					mapLayout.addView(startStoreLocationCircle);
					startStoreEdgeLocationCircle = new StoreEdgeCircleView(this, startPlace.getEdgePos(),
							currentMapTopLeftPoint, currentMapScale);
					mapLayout.addView(startStoreEdgeLocationCircle);
				}

				currentFloorDrawing = floorDrawing.get(currentFloorDrawingIndex);
				mapLayout.addView(currentFloorDrawing);
				animateNavigation();
				hideNavigationLayout();

			} else {
				animateNavigation();
			}
		}
	}

	/**
	 * Detaches every overlay and restores the map controls. Clearing the stores means the next
	 * directions request starts without a preset destination.
	 */
	public void endNavigation(View view) {
		clearMapLayout();
		showMapControlMenu();
		startStore = null;
		startPlace = null;
		endStore = null;
		endPlace = null;
	}

	/**
	 * Needs navigatingCircle to exist, as startNavigation guarantees. A new circle is built for
	 * the current segment with the last recorded transform, after the old one's animation is
	 * stopped and it is detached. The detail text is reset, which also refreshes the floor label
	 * for currentFloor.
	 */
	public void animateNavigation() {
		// Remove old moving circle
		navigatingCircle.clearAnimation();
		removeView(navigatingCircle);
		RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_layout);

		updateNavDetailLayout("Follow the route below");

		navigatingCircle = new NavigationCircleView(this, currentStartPoint, currentEndPoint, currentMapTopLeftPoint,
				currentMapScale);
		mapLayout.addView(navigatingCircle);
		navigatingCircle.translate();
	}

	/**
	 * Whichever end of steps[currentStep] equals currentNode, the other end becomes nextNode, and
	 * its Vertex point or Place edge position becomes the segment's end. If currentNode matches
	 * neither end, the else branch takes node1.
	 */
	public void setNextElement() {
		Edge nextEdge = steps.get(currentStep);

		if (currentNode.equals(nextEdge.getNode1())) {
			nextNode = nextEdge.getNode2();
			if (nextNode instanceof Vertex) {
				currentEndPoint = ((Vertex) nextEdge.getNode2()).getPoint();
			} else {
				currentEndPoint = ((Place) nextEdge.getNode2()).getEdgePos();
			}
		} else {
			nextNode = nextEdge.getNode1();
			if (nextNode instanceof Vertex) {
				currentEndPoint = ((Vertex) nextEdge.getNode1()).getPoint();
			} else {
				currentEndPoint = ((Place) nextEdge.getNode1()).getEdgePos();
			}
		}
	}

	/**
	 * The reverse of setNextElement: the end of steps[currentStep] that is not nextNode becomes
	 * currentNode, and its point becomes the segment's start.
	 */
	public void setPrevElement() {
		Edge nextEdge = steps.get(currentStep);

		if (nextNode.equals(nextEdge.getNode1())) {
			currentNode = nextEdge.getNode2();
			if (currentNode instanceof Vertex) {
				currentStartPoint = ((Vertex) nextEdge.getNode2()).getPoint();
			} else {
				currentStartPoint = ((Place) nextEdge.getNode2()).getEdgePos();
			}
		} else {
			currentNode = nextEdge.getNode1();
			if (currentNode instanceof Vertex) {
				currentStartPoint = ((Vertex) nextEdge.getNode1()).getPoint();
			} else {
				currentStartPoint = ((Place) nextEdge.getNode1()).getEdgePos();
			}
		}
	}

	public void updateNavigationMenu(String navigationDetail) {
		updateNavControlLayout();
		updateNavDetailLayout(navigationDetail);
	}

	/**
	 * Example with 5 steps: step 0 shows Next and hides Prev, steps 1 to 3 show Prev and Next, and
	 * step 4 shows Prev and End.
	 */
	public void updateNavControlLayout() {
		Button prevButton = (Button) findViewById(R.id.navigation_prev_button);
		Button nextButton = (Button) findViewById(R.id.navigation_next_button);
		Button endButton = (Button) findViewById(R.id.navigation_end_button);

		// INVISIBLE keeps the Prev button's space, so the other buttons do not shift. With a
		// one-edge route, step 0 is also the last step, so End shows in place of Next.
		if (currentStep == 0) {
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(steps.size() > 1 ? View.VISIBLE : View.GONE);
			endButton.setVisibility(steps.size() > 1 ? View.GONE : View.VISIBLE);
		} else if (currentStep == steps.size() - 1) {
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
			endButton.setVisibility(View.VISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			endButton.setVisibility(View.GONE);
		}
	}

	public void updateNavDetailLayout(String navigationDetail) {
		TextView floorLabel = (TextView) findViewById(R.id.navigation_floor_label);
		TextView navDetailLabel = (TextView) findViewById(R.id.navigation_detail_label);
		// Turns the floor number into its spinner position, then reads the label at that position.
		// A floor missing from floorNumbers makes indexOf return -1 and get throw.
		String floor = floorLabels.get(floorNumbers.indexOf(currentFloor));
		floorLabel.setText(floor);
		navDetailLabel.setText(navigationDetail);
	}

	/**
	 * Swaps the map controls for the navigation panels and re-attaches the click handlers, each
	 * replacing any earlier handler. Every handler ignores clicks while a floor image is loading.
	 */
	public void showNavigationMenu() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.map_layout);
		RelativeLayout navDetailLayout = (RelativeLayout) findViewById(R.id.navigation_detail_layout);
		RelativeLayout navControlLayout = (RelativeLayout) findViewById(R.id.navigation_control_layout);
		LinearLayout mapControlLayout = (LinearLayout) findViewById(R.id.map_control_layout);
		LinearLayout bottomControlLayout = (LinearLayout) findViewById(R.id.bottom_control_layout);

		Button prevButton = (Button) findViewById(R.id.navigation_prev_button);
		Button nextButton = (Button) findViewById(R.id.navigation_next_button);
		Button endButton = (Button) findViewById(R.id.navigation_end_button);
		Button navEndButton = (Button) findViewById(R.id.navigation_stop_button);

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isMapLoading) {
					prevNavigation(view);
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isMapLoading) {
					nextNavigation(view);
				}
			}
		});

		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isMapLoading) {
					endNavigation(view);
				}
			}
		});

		navEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isMapLoading) {
					endNavigation(view);
				}
			}
		});

		mapControlLayout.setVisibility(View.GONE);
		bottomControlLayout.setVisibility(View.GONE);

		navDetailLayout.setVisibility(View.VISIBLE);
		navControlLayout.setVisibility(View.VISIBLE);
	}

	public void showMapControlMenu() {
		RelativeLayout navDetailLayout = (RelativeLayout) findViewById(R.id.navigation_detail_layout);
		RelativeLayout navControlLayout = (RelativeLayout) findViewById(R.id.navigation_control_layout);
		LinearLayout mapControlLayout = (LinearLayout) findViewById(R.id.map_control_layout);
		LinearLayout bottomControlLayout = (LinearLayout) findViewById(R.id.bottom_control_layout);

		mapControlLayout.setVisibility(View.VISIBLE);
		bottomControlLayout.setVisibility(View.VISIBLE);

		navDetailLayout.setVisibility(View.GONE);
		navControlLayout.setVisibility(View.GONE);
	}

	/**
	 * Starts loading the image for currentFloor. The flag is raised before setSelection, so when
	 * the spinner reports this selection, onItemSelected only re-selects the same floor.
	 */
	public void changeFloorImage() {
		try {
			mapProgressBar.setVisibility(View.VISIBLE);
			mapProgressBg.setVisibility(View.VISIBLE);
			isMapLoading = true;
			CentralWorldApplication application = (CentralWorldApplication) getApplication();
			floorSpinner.setSelection(floorNumbers.indexOf(currentFloor));
			// The floor number indexes the application's map list directly. On an IOException only
			// the trace is printed, and the flag and progress overlay stay set.
			mapImage.setImageAsset(application.getMaps().get(currentFloor).getImageName());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only detaches the views. The fields keep their references, so later callbacks can still
	 * redraw them and startNavigation checks getParent to know whether the circle needs re-adding.
	 */
	public void clearMapLayout() {
		removeView(selectedStoreLocationCircle);
		removeView(startStoreLocationCircle);
		removeView(endStoreLocationCircle);
		removeView(currentFloorDrawing);
		removeView(startStoreEdgeLocationCircle);
		removeView(endStoreEdgeLocationCircle);
		// The circle's animation is stopped before it is detached.
		if (navigatingCircle != null) {
			navigatingCircle.clearAnimation();
			removeView(navigatingCircle);
		}
	}

	/**
	 * Hides the route overlays, but not the search marker, until imageViewDidInit makes them
	 * visible at the new transform.
	 */
	public void hideNavigationLayout() {
		if (startStoreLocationCircle != null) {
			startStoreLocationCircle.setVisibility(View.GONE);
		}
		if (startStoreEdgeLocationCircle != null) {
			startStoreEdgeLocationCircle.setVisibility(View.GONE);
		}
		if (endStoreLocationCircle != null) {
			endStoreLocationCircle.setVisibility(View.GONE);
		}
		if (endStoreEdgeLocationCircle != null) {
			endStoreEdgeLocationCircle.setVisibility(View.GONE);
		}
		if (currentFloorDrawing != null) {
			currentFloorDrawing.setVisibility(View.GONE);
		}
		if (navigatingCircle != null) {
			navigatingCircle.setVisibility(View.GONE);
		}
	}

	/**
	 * Accepts null views and views without a parent, so clearMapLayout can be called whatever has
	 * been created.
	 */
	public void removeView(View view) {
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
	}

	// Floor Spinner Changed
	@Override
	public void onItemSelected(AdapterView<?> parent, View spinnerView, int position, long id) {
		// While a floor is loading, the spinner is set back to that floor. Otherwise, choosing a
		// different floor removes every overlay and loads that floor, and choosing the current
		// floor does nothing.
		if (!isMapLoading) {
			if (floorNumbers.get(position) != currentFloor) {
				clearMapLayout();
				currentFloor = floorNumbers.get(position);
				changeFloorImage();
			}
		} else {
			floorSpinner.setSelection(floorNumbers.indexOf(currentFloor));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SEARCH_STORES_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The search result replaces every overlay, following the same steps as onCreate
				// for the chosen store.
				clearMapLayout();

				Store selectedStore = (Store) data.getExtras().getSerializable("selectedStore");
				this.endStore = selectedStore;

				Log.e(TAG, "Selected store ID: " + selectedStore.getPlaceId());
				// Same rule as onCreate: a place ID starting "12" puts the marker on floor 12.
				int floor = Integer.parseInt(selectedStore.getPlaceId().substring(0, 2));
				currentFloor = floor;
				floorSpinner.setSelection(floorNumbers.indexOf(currentFloor));
				changeFloorImage();

				CentralWorldApplication application = (CentralWorldApplication) getApplication();
				RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_layout);

				selectedStoreLocationCircle = new StoreCircleView(this, selectedStore, application.getMaps()
						.get(floor).getPlaces().get(selectedStore.getPlaceId()).getMapPos(), currentMapTopLeftPoint,
						currentMapScale);
				mapLayout.addView(selectedStoreLocationCircle, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				selectedStoreLocationCircle.setVisibility(View.GONE);
				state = STATE_SHOW_STORE;
			}
		} else if (requestCode == NAVIGATE_STORES_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Remove existing markers & paths, set new markers & paths
				clearMapLayout();
				CentralWorldApplication application = (CentralWorldApplication) getApplication();

				this.startStore = (Store) data.getExtras().getSerializable("startStore");
				// getPlaceFromStore turns each chosen store into the place that the route graph
				// uses.
				this.startPlace = application.getPlaceFromStore(startStore);

				this.endStore = (Store) data.getExtras().getSerializable("endStore");
				this.endPlace = application.getPlaceFromStore(endStore);

				navigationType = data.getExtras().getString("navigationType");
				Log.e(TAG, "Navigate from " + startStore.getName() + " to " + endStore.getName() + " by "
						+ navigationType);
				Toast.makeText(this,
						"Navigate from " + startStore.getName() + " to " + endStore.getName() + " by " + navigationType,
						Toast.LENGTH_LONG).show();

				// Set Navigation mode
				if (!startPlace.equals(endPlace)) {
					// The returned edges are used in order, each one sharing a node with the one
					// before it, from startPlace to endPlace.
					steps = NavigationUtils.navigationByVerticeType(this.startPlace, this.endPlace, navigationType, this);
					// No route joins the two places: the map stays without one.
					if (steps == null) {
						return;
					}
					// Must run before startNavigation, which reads floorDrawing.get(0). Its
					// drawings take the current floor's recorded transform.
					getNavigationFloorEdges();
					Log.e(TAG, "Step count: " + steps.size());
					Log.e(TAG, "Floor count: " + floorDrawing.size());
					startNavigation();
					state = STATE_SHOW_NAVIGATION;
				}
			}
		}
	}

	/**
	 * Passes the view's new scale and top-left to every overlay that exists. The moving circle's
	 * animation is stopped and restarted so it follows the new position. The stored
	 * currentMapScale and currentMapTopLeftPoint are not changed here.
	 */
	@Override
	public void imageViewDidZoom(float scale, float xPos, float yPos) {
		if (selectedStoreLocationCircle != null) {
			selectedStoreLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (startStoreLocationCircle != null) {
			startStoreLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (startStoreEdgeLocationCircle != null) {
			startStoreEdgeLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (endStoreLocationCircle != null) {
			endStoreLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (endStoreEdgeLocationCircle != null) {
			endStoreEdgeLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (currentFloorDrawing != null) {
			currentFloorDrawing.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (navigatingCircle != null) {
			navigatingCircle.clearAnimation();
			navigatingCircle.redraw(new Point((int) xPos, (int) yPos), scale);
			navigatingCircle.translate();
		}
	}

	/**
	 * Same updates as imageViewDidZoom, for a pan.
	 */
	@Override
	public void imageViewDidMove(float scale, float xPos, float yPos) {
		if (selectedStoreLocationCircle != null) {
			selectedStoreLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (startStoreLocationCircle != null) {
			startStoreLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (startStoreEdgeLocationCircle != null) {
			startStoreEdgeLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (endStoreLocationCircle != null) {
			endStoreLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (endStoreEdgeLocationCircle != null) {
			endStoreEdgeLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (currentFloorDrawing != null) {
			currentFloorDrawing.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (navigatingCircle != null) {
			navigatingCircle.clearAnimation();
			navigatingCircle.redraw(new Point((int) xPos, (int) yPos), scale);
			navigatingCircle.translate();
		}
	}

	/**
	 * Marks the end of a load: it records the transform later overlays start from, lowers the
	 * loading flag, and shows and repositions every overlay, including those hidden by
	 * hideNavigationLayout or created GONE.
	 */
	@Override
	public void imageViewDidInit(float scale, float xPos, float yPos) {
		currentMapScale = scale;
		currentMapTopLeftPoint = new Point((int) xPos, (int) yPos);

		mapProgressBar.setVisibility(View.GONE);
		mapProgressBg.setVisibility(View.GONE);
		isMapLoading = false;

		if (selectedStoreLocationCircle != null) {
			selectedStoreLocationCircle.setVisibility(View.VISIBLE);
			selectedStoreLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (startStoreLocationCircle != null) {
			startStoreLocationCircle.setVisibility(View.VISIBLE);
			startStoreLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (startStoreEdgeLocationCircle != null) {
			startStoreEdgeLocationCircle.setVisibility(View.VISIBLE);
			startStoreEdgeLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (endStoreLocationCircle != null) {
			endStoreLocationCircle.setVisibility(View.VISIBLE);
			endStoreLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (endStoreEdgeLocationCircle != null) {
			endStoreEdgeLocationCircle.setVisibility(View.VISIBLE);
			endStoreEdgeLocationCircle.redraw(new Point((int) xPos, (int) yPos), scale);
		}
		if (currentFloorDrawing != null) {
			currentFloorDrawing.setVisibility(View.VISIBLE);
			currentFloorDrawing.redraw(new Point((int) xPos, (int) yPos), scale);
		}

		if (navigatingCircle != null) {
			navigatingCircle.setVisibility(View.VISIBLE);
			navigatingCircle.clearAnimation();
			navigatingCircle.redraw(new Point((int) xPos, (int) yPos), scale);
			navigatingCircle.translate();
		}
	}

	/**
	 * Splits steps into runs of same-floor edges, with one drawing per run. Each floor-changing
	 * edge closes the current run, even an empty one, and the next run starts at that edge's node2
	 * position. Two floor-changing edges in a row therefore leave an empty drawing between them,
	 * which keeps drawing indices in step with the per-edge count in nextNavigation and
	 * prevNavigation.
	 */
	public void getNavigationFloorEdges() {
		floorDrawing = new ArrayList<DrawingView>();

		ArrayList<Edge> tempEdge = new ArrayList<Edge>();
		Point floorStartPoint, startPoint, node1Point, node2Point;
		// The first run starts at the start place's edge position, the same point startNavigation
		// uses for the first segment.
		floorStartPoint = startPlace.getEdgePos();
		startPoint = floorStartPoint;
		int node1Floor, node2Floor;
		for (Edge edge : steps) {
			if (edge.getNode1() instanceof Vertex) {
				node1Floor = ((Vertex) edge.getNode1()).getFloorNo();
			} else {
				node1Floor = ((Place) edge.getNode1()).getFloorNo();
			}

			if (edge.getNode2() instanceof Vertex) {
				node2Floor = ((Vertex) edge.getNode2()).getFloorNo();
			} else {
				node2Floor = ((Place) edge.getNode2()).getFloorNo();
			}

			if (edge.getNode1() instanceof Vertex) {
				node1Point = ((Vertex) edge.getNode1()).getPoint();
			} else {
				node1Point = ((Place) edge.getNode1()).getEdgePos();
			}

			if (edge.getNode2() instanceof Vertex) {
				node2Point = ((Vertex) edge.getNode2()).getPoint();
			} else {
				node2Point = ((Place) edge.getNode2()).getEdgePos();
			}

			Log.e(TAG, "Floor " + node1Floor + ": " + edge.getNode1Id() + ", Floor " + node2Floor + ": "
					+ edge.getNode2Id());

			if (node1Floor != node2Floor) {
				Log.w(TAG, "Add floor drawing");
				DrawingView tempDrawingView = new DrawingView(this, tempEdge, floorStartPoint, currentMapTopLeftPoint,
						currentMapScale);
				floorDrawing.add(tempDrawingView);
				floorStartPoint = node2Point;
				startPoint = node2Point;
				tempEdge = new ArrayList<Edge>();
			} else {
				Log.w(TAG, "Add temp edge");
				tempEdge.add(edge);
			}
			startPoint = startPoint.equals(node1Point) ? node2Point : node1Point;
		}

		// A trailing run is added only if it has edges, so a route ending on a floor-changing edge
		// gets no drawing for the last floor.
		if (tempEdge.size() > 0) {
			Log.w(TAG, "Add floor drawing");
			DrawingView tempDrawingView = new DrawingView(this, tempEdge, floorStartPoint, currentMapTopLeftPoint,
					currentMapScale);
			floorDrawing.add(tempDrawingView);
		}
		Log.e(TAG, "Floor Drawing Count: " + floorDrawing.size());
	}

	/**
	 * These stay null until a route first shows markers. clearMapLayout detaches them but never
	 * sets them to null, so the null checks in the image callbacks skip only views that were never
	 * created.
	 */
	private StoreEdgeCircleView startStoreEdgeLocationCircle, endStoreEdgeLocationCircle;
	private StoreCircleView startStoreLocationCircle, endStoreLocationCircle;
}
