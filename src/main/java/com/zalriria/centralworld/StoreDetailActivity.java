/*
 * Detail screen for one store, started with a "store" extra. It binds that copy at once, then
 * sends two API requests, the store detail and the store's promotion list, whose answers come back
 * in either order to receiveAsyncResult and are told apart by cmd. The promotion names fill a list
 * whose rows open PromotionDetailActivity; the favourite button and the Map button act on
 * whichever copy of the store is current.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the store passed in the "store" extra, refreshed from the API, with its promotions. It is
 * marked as a favourite here, and the Map button shows it on its floor.
 */
public class StoreDetailActivity extends Activity implements BaseAsyncInterface, AdapterView.OnItemClickListener {

	private Store store;
	private ArrayList<Promotion> promotions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_detail);

		// Enable "Up" button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		store = (Store) getIntent().getExtras().getSerializable("store");
		bindStoreView();
		((ListView) findViewById(R.id.store_promotion_list_view)).setOnItemClickListener(this);

		// The string id must be a decimal number here; parseInt throws on anything else.
		int storeId = Integer.parseInt(store.getId());
		new APIWrapper(this, this).getStoreDetail(storeId);
		// Until the list answer comes, promotions is null and the list has no adapter, so there
		// are no rows to tap.
		new APIWrapper(this, this).getPromotionList(-1, false, storeId, -1, -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void bindStoreView() {
		ImageView imageView = (ImageView) findViewById(R.id.store_image);
		imageView.setImageResource(R.drawable.ctw_default);
		// The placeholder stays when the store has no images or the first one fails to load.
		if (store.getImageUris().size() > 0) {
			new PromotionDetailActivity.DownloadImageTask(imageView).execute(store.getImageUris().get(0));
		}

		((TextView) findViewById(R.id.store_name)).setText(store.getName());
		((TextView) findViewById(R.id.store_description)).setText(store.getDescription());

		// One line for each detail the store gives.
		String[] labels = { "Opening hours", "Contact", "Phone", "Fax", "Email", "Website", "Facebook", "Twitter", "Instagram" };
		String[] values = { store.getOpenHour(), store.getContact(), store.getTelNo(), store.getFaxNo(), store.getEmail(),
				store.getWebsite(), store.getFacebook(), store.getTwitter(), store.getInstagram() };
		StringBuilder details = new StringBuilder();
		for (int i = 0; i < labels.length; i++) {
			// Null or blank values are skipped and kept ones trimmed: openHour " 10:00-22:00 "
			// with all else empty gives just "Opening hours: 10:00-22:00".
			if (values[i] != null && values[i].trim().length() > 0) {
				details.append(labels[i]).append(": ").append(values[i].trim()).append("\n");
			}
		}
		((TextView) findViewById(R.id.store_details)).setText(details.toString().trim());

		bindFavoriteButton();
	}

	private void bindFavoriteButton() {
		boolean isFavorite = ((CentralWorldApplication) getApplication()).isFavoriteStore(store);
		((Button) findViewById(R.id.store_favorite_button)).setText(isFavorite ? "Remove from Favorites" : "Add to Favorites");
	}

	public void toggleFavorite(View view) {
		CentralWorldApplication app = (CentralWorldApplication) getApplication();
		if (app.isFavoriteStore(store)) {
			app.removeFavoriteStore(store);
		} else {
			app.addFavoriteStore(store);
		}
		bindFavoriteButton();
	}

	public void showOnMap(View view) {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("selectedStore", store);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, PromotionDetailActivity.class);
		// Row positions match promotions because names was built from it in the same order.
		intent.putExtra("promotion", promotions.get(position));
		startActivity(intent);
	}

	/**
	 * The answers to getStoreDetail and to the store's promotion list, told apart by their "cmd".
	 */
	@Override
	public void receiveAsyncResult(Object result) {
		try {
			if (result instanceof HashMap) {
				HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
				int statusCode = (Integer) resultMap.get("status_code");
				Object cmd = resultMap.get("cmd");

				// A refreshed store replaces the extra's copy, so later favourite toggles and the
				// map intent use it.
				if (statusCode == HttpURLConnection.HTTP_OK && cmd.equals(APIWrapper.CMD_GET_STORE_DETAIL) && resultMap.get("store") != null) {
					store = (Store) resultMap.get("store");
					bindStoreView();
				} else if (statusCode == HttpURLConnection.HTTP_OK && cmd.equals(APIWrapper.CMD_GET_PROMOTION_LIST) && resultMap.get("promotions") != null) {
					// A newer list answer replaces both the list and the adapter.
					promotions = (ArrayList<Promotion>) resultMap.get("promotions");
					ArrayList<String> names = new ArrayList<String>();
					for (Promotion promotion : promotions) {
						names.add(promotion.getName());
					}
					((ListView) findViewById(R.id.store_promotion_list_view)).setAdapter(
							new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
