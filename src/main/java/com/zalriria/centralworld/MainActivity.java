/*
 * Launcher activity that loads the saved state into the application object, then fires two API
 * requests whose answers come back through receiveAsyncResult. A navigation drawer lists the
 * sections; a tap or the "selectedPosition" extra goes through selectItem, which swaps the
 * fragment in content_frame, updates the title and closes the drawer. The action-bar home button
 * opens or closes the same drawer.
 */
package com.zalriria.centralworld;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher. Reads the saved data, registers the device when no user is saved, shows the
 * popup promotions and switches between the sections in the drawer.
 */
public class MainActivity extends FragmentActivity implements BaseAsyncInterface, AdapterView.OnItemClickListener {
	/**
	 * The drawer's sections, in the order of the fragments made in selectItem.
	 */
	private static final String[] SECTION_TITLES = { "Events", "Promotions", "Stores", "Favorites", "Settings" };

	private DrawerLayout drawerLayout;
	private ListView drawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The saved data is read first, since the user check below depends on readUser having run.
		CentralWorldApplication app = (CentralWorldApplication) getApplication();
		app.readUser();
		app.readStores();
		app.readMaps(this);
		app.readFavoritePromotions();
		app.readFavoriteStores();
		app.readRedemptions();

		if (app.getAppUser() == null) {
			// Only a device with no saved user is registered; the new user reaches setUser in
			// receiveAsyncResult.
			new APIWrapper(this, this).createUser();
		}
		// Asked on every launch; a non-empty answer opens PopupPromotionActivity.
		new APIWrapper(this, this).getPromotionList(-1, true, -1, -1, -1);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, SECTION_TITLES));
		drawerList.setOnItemClickListener(this);
		getActionBar().setHomeButtonEnabled(true);

		// Without the extra the first section, Events, is shown.
		selectItem(getIntent().getIntExtra("selectedPosition", 0));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(drawerList);
			} else {
				drawerLayout.openDrawer(drawerList);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectItem(position);
	}

	/**
	 * Positions 1 to 4 pick their fragments and 0 falls to the default Events branch; the title
	 * comes from SECTION_TITLES by the same index, so the cases and the array's order must stay in
	 * step.
	 */
	private void selectItem(int position) {
		Fragment fragment;
		switch (position) {
		case 1:
			fragment = PromotionListFragment.newInstance(null, null);
			break;
		case 2:
			fragment = StoreListFragment.newInstance(null, null);
			break;
		case 3:
			fragment = FavoriteListFragment.newInstance(null, null);
			break;
		case 4:
			fragment = SettingFragment.newInstance(null, null);
			break;
		default:
			fragment = EventListFragment.newInstance(null, null);
			break;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

		// Checking the row here also highlights the section when it was chosen by the extra rather
		// than by a tap.
		drawerList.setItemChecked(position, true);
		setTitle(SECTION_TITLES[position]);
		drawerLayout.closeDrawer(drawerList);
	}

	/**
	 * The answers to createUser and to the popup promotion list, told apart by their "cmd".
	 */
	@Override
	public void receiveAsyncResult(Object result) {
		try {
			if (result instanceof HashMap) {
				HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
				// Both branches need HTTP_OK; any other status, or a map without "status_code",
				// leaves the screen unchanged, the latter through the catch below.
				int statusCode = (Integer) resultMap.get("status_code");
				Object cmd = resultMap.get("cmd");

				if (statusCode == HttpURLConnection.HTTP_OK && cmd.equals(APIWrapper.CMD_CREATE_USER)) {
					User user = (User) resultMap.get("user");
					if (user != null) {
						((CentralWorldApplication) getApplication()).setUser(user);
					}
				} else if (statusCode == HttpURLConnection.HTTP_OK && cmd.equals(APIWrapper.CMD_GET_PROMOTION_LIST)) {
					ArrayList<Promotion> promotions = (ArrayList<Promotion>) resultMap.get("promotions");
					// An empty or missing list opens nothing; the whole list travels as one
					// Serializable extra.
					if (promotions != null && promotions.size() > 0) {
						Intent intent = new Intent(this, PopupPromotionActivity.class);
						intent.putExtra("popupPromotions", promotions);
						startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
