/*
 * Exercises the store list, the store picker, the store detail screen and the favourites screen
 * under Robolectric, plus the matching rules of Category. Each test first has TestSupport start
 * the local server and set the device id, then builds MainActivity or another activity. Because
 * the data arrives through the main looper, each test waits with TestSupport.waitUntil before
 * reading rows. It then checks what the screen shows and which intent was started or returned.
 */
package com.zalriria.centralworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, because each test builds activities that load their data from
		// the server; a second start in the same JVM returns at once.
		TestSupport.startHost();
	}

	@Test
	public void storeListIsAlphabeticalWithPrefixSearchAndCategoryFilter() throws Exception {
		// Section 2 is the drawer entry whose layout holds the store list, search box and category
		// spinner used below.
		MainActivity main = TestSupport.openSection(2);
		final ListView list = (ListView) main.findViewById(R.id.store_list_view);
		final Spinner categories = (Spinner) main.findViewById(R.id.store_category_spinner);
		EditText search = (EditText) main.findViewById(R.id.store_search_text);
		// Waits for both the spinner's categories and all 12 stores, so the first and last rows
		// checked next pin the alphabetical order of the full list.
		TestSupport.waitUntil(() -> categories.getAdapter() != null && list.getAdapter().getCount() == 12);
		assertEquals("Apex Sports", TestSupport.rowTexts(list).get(0));
		assertEquals("Lumen Optics", TestSupport.rowTexts(list).get(11));

		// "g" leaves only Glow Beauty, although Jade Gadgets has a word starting with G, so the
		// search matches the start of the whole name only.
		search.setText("g");
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("Glow Beauty"), TestSupport.rowTexts(list));
		// Clears the search and waits for all 12 rows again, so the category filter below is not
		// combined with the earlier search.
		search.setText("");
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 12);

		// Checks that position 3 really is Electronics before selecting it, so a change in
		// category order fails here and not in the filtered rows.
		assertEquals("Electronics", categories.getItemAtPosition(3));
		categories.setSelection(3);
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Delta Electronics", "Jade Gadgets"), TestSupport.rowTexts(list));

		// Position 1 is the second row of the filtered list, Jade Gadgets; the extra proves the
		// click maps to the filtered rows, not to row 1 of all stores.
		list.performItemClick(null, 1, 1);
		Intent detail = TestSupport.startedActivity(main, StoreDetailActivity.class);
		assertEquals("Jade Gadgets", ((Store) detail.getSerializableExtra("store")).getName());
	}

	@Test
	public void storeSelectFiltersAndReturnsTheTappedStore() throws Exception {
		TestSupport.openSection(0);
		StoreSelectActivity select = Robolectric.buildActivity(StoreSelectActivity.class).setup().get();
		final ListView list = (ListView) select.findViewById(R.id.store_select_list_view);
		final Spinner categories = (Spinner) select.findViewById(R.id.store_select_category_spinner);
		TestSupport.waitUntil(() -> categories.getAdapter() != null);
		// Category 1 plus the search "h" leave only Harbor Denim, so the picker applies both
		// filters together.
		categories.setSelection(1);
		((EditText) select.findViewById(R.id.store_select_search_text)).setText("h");
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("Harbor Denim"), TestSupport.rowTexts(list));

		// In the picker a tap finishes with RESULT_OK and the store in "selectedStore", rather
		// than starting the detail screen.
		list.performItemClick(null, 0, 0);
		Intent result = org.robolectric.Shadows.shadowOf(select).getResultIntent();
		assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(select).getResultCode());
		assertEquals("Harbor Denim", ((Store) result.getSerializableExtra("selectedStore")).getName());
	}

	@Test
	public void storeDetailShowsTheStoreItsPromotionsTheFavouriteAndTheMap() throws Exception {
		MainActivity main = TestSupport.openSection(2);
		CentralWorldApplication app = (CentralWorldApplication) main.getApplication();
		// The first store in the application's list is Apex Sports, whose promotion and contact
		// lines are checked below.
		Store apex = app.getStores().get(0);
		Intent intent = new Intent(main, StoreDetailActivity.class).putExtra("store", apex);
		StoreDetailActivity detail = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
		final ListView promotions = (ListView) detail.findViewById(R.id.store_promotion_list_view);
		TestSupport.waitUntil(() -> promotions.getAdapter() != null);

		assertEquals(Arrays.asList("Sports Week 20% Off"), TestSupport.rowTexts(promotions));
		String details = ((TextView) detail.findViewById(R.id.store_details)).getText().toString();
		assertTrue(details.contains("Opening hours: 10:00 - 22:00"));
		assertTrue(details.contains("Phone: 02-555-0101"));
		// The detail text for this store must have no Twitter line.
		assertFalse(details.contains("Twitter"));

		Button favorite = (Button) detail.findViewById(R.id.store_favorite_button);
		favorite.performClick();
		// The button label flips once the store is a favourite.
		assertEquals("Remove from Favorites", favorite.getText());
		// Re-reads the saved favourites, so the check below covers what was stored and not only
		// the in-memory state.
		app.readFavoriteStores();
		assertTrue(app.isFavoriteStore(apex));
		favorite.performClick();
		assertFalse(app.isFavoriteStore(apex));

		promotions.performItemClick(null, 0, 0);
		Intent promotion = TestSupport.startedActivity(detail, PromotionDetailActivity.class);
		// Promotion id 1 is the Sports Week row tapped at position 0.
		assertEquals(1, ((Promotion) promotion.getSerializableExtra("promotion")).getId());

		// Called directly, as the map button's click handler would be, with no view passed.
		detail.showOnMap(null);
		Intent map = TestSupport.startedActivity(detail, MapActivity.class);
		final MapActivity mapActivity = Robolectric.buildActivity(MapActivity.class, map).setup().get();
		// The progress background is hidden once the map has loaded, and only then are the floor
		// and marker settled.
		TestSupport.waitUntil(() -> mapActivity.findViewById(R.id.map_progress_background).getVisibility() == View.GONE);
		assertEquals("1st Floor", ((Spinner) mapActivity.findViewById(R.id.map_floor_spinner)).getSelectedItem());
		// The store's circle shows on that floor.
		ViewGroup mapLayout = (ViewGroup) mapActivity.findViewById(R.id.map_layout);
		// The store's circle is expected as the last child of the map layout; a positive size
		// shows it was laid out, not just added.
		View marker = mapLayout.getChildAt(mapLayout.getChildCount() - 1);
		assertTrue(marker instanceof StoreCircleView);
		assertEquals(View.VISIBLE, marker.getVisibility());
		assertTrue(marker.getWidth() > 0 && marker.getHeight() > 0);
	}

	@Test
	public void favoritesListPromotionsAndStoresAndOpenThem() throws Exception {
		// The favourites are added through the application before a fresh MainActivity opens the
		// favourites section.
		CentralWorldApplication app = (CentralWorldApplication) TestSupport.openSection(0).getApplication();
		Promotion coffee = new Promotion();
		coffee.setId(2);
		coffee.setName("Free Coffee with Any Cake");
		app.addFavoritePromotion(coffee);
		app.addFavoriteStore(app.getStores().get(4));

		// The favourites come back from their files when the app starts again.
		MainActivity main = TestSupport.openSection(3);
		ListView list = (ListView) main.findViewById(R.id.favorite_list_view);
		assertEquals(Arrays.asList("Free Coffee with Any Cake"), TestSupport.rowTexts(list));
		list.performItemClick(null, 0, 0);
		assertEquals(coffee, TestSupport.startedActivity(main, PromotionDetailActivity.class).getSerializableExtra("promotion"));

		// The store button switches the same list from promotions to stores.
		main.findViewById(R.id.favorite_store_button).performClick();
		assertEquals(Arrays.asList("Ember Grill"), TestSupport.rowTexts(list));
		list.performItemClick(null, 0, 0);
		assertEquals("Ember Grill", ((Store) TestSupport.startedActivity(main, StoreDetailActivity.class).getSerializableExtra("store")).getName());
	}

	@Test
	public void categoriesMatchByIdOrByNameWhenReadByName() {
		// Same id matches even when one name is null.
		assertEquals(new Category(3, "Electronics"), new Category(3, null));
		// Different ids never match, even with the same name.
		assertFalse(new Category(3, "Electronics").equals(new Category(4, "Electronics")));
		// An id of -1 falls back to matching by name, so (-1, "Electronics") equals (3,
		// "Electronics").
		assertEquals(new Category(-1, "Electronics"), new Category(3, "Electronics"));
		// With id -1 and a different name there is no match.
		assertFalse(new Category(-1, "Beauty").equals(new Category(3, "Electronics")));
	}
}
