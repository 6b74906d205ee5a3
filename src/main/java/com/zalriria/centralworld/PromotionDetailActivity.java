/*
 * Detail screen for one promotion: it shows the copy from the "promotion" extra at once, asks the
 * API for a fresh copy, and on success swaps it in and binds again. bindPromotionView fills the
 * image, texts and date range, and bindButtons labels the favourite and redeem buttons from the
 * application's saved favourites and redemptions, so it runs again after each toggle and on every
 * resume.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Shows the promotion passed in the "promotion" extra, refreshed from the API. It is marked as a
 * favourite here, and a redeemable one opens RedeemActivity.
 */
public class PromotionDetailActivity extends Activity implements BaseAsyncInterface {

	private Promotion promotion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotion_detail);

		// Enable "Up" button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The "promotion" extra must be present; everything below reads promotion without a null
		// check.
		promotion = (Promotion) getIntent().getExtras().getSerializable("promotion");
		bindPromotionView();

		new APIWrapper(this, this).getPromotionDetail(promotion.getId());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A redemption made in RedeemActivity changes the Redeem button's word.
		bindButtons();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void bindPromotionView() {
		ImageView imageView = (ImageView) findViewById(R.id.promotion_image);
		// The placeholder goes in first and stays if the download fails; each bind, including the
		// one after a refresh, starts a fresh download.
		imageView.setImageResource(R.drawable.ctw_default);
		new DownloadImageTask(imageView).execute(promotion.getImageUri());

		((TextView) findViewById(R.id.promotion_name)).setText(promotion.getName());
		((TextView) findViewById(R.id.promotion_description)).setText(promotion.getDescription());
		// Day without padding, short month name and four-digit year; a missing start or end date
		// leaves the line empty.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
		((TextView) findViewById(R.id.promotion_date)).setText(
				(promotion.getStartDate() != null && promotion.getEndDate() != null)
						? sdf.format(promotion.getStartDate()) + " - " + sdf.format(promotion.getEndDate()) : "");
		((TextView) findViewById(R.id.promotion_redeem_condition)).setText(promotion.getRedeemCondition());
		bindButtons();
	}

	private void bindButtons() {
		CentralWorldApplication app = (CentralWorldApplication) getApplication();
		Button favoriteButton = (Button) findViewById(R.id.promotion_favorite_button);
		favoriteButton.setText(app.isFavoritePromotion(promotion) ? "Remove from Favorites" : "Add to Favorites");

		Button redeemButton = (Button) findViewById(R.id.promotion_redeem_button);
		redeemButton.setVisibility(promotion.isRedeemable() ? View.VISIBLE : View.GONE);
		// The button's word follows the saved redemptions: "Show Code" once one exists for this
		// promotion.
		redeemButton.setText(app.hasRedemptionForPromotion(promotion) ? "Show Code" : "Redeem");
	}

	public void toggleFavorite(View view) {
		CentralWorldApplication app = (CentralWorldApplication) getApplication();
		if (app.isFavoritePromotion(promotion)) {
			app.removeFavoritePromotion(promotion);
		} else {
			app.addFavoritePromotion(promotion);
		}
		bindButtons();
	}

	/**
	 * Sends the current promotion, which is the refreshed copy once the API has answered.
	 */
	public void redeem(View view) {
		Intent intent = new Intent(this, RedeemActivity.class);
		intent.putExtra("promotion", promotion);
		startActivity(intent);
	}

	@Override
	public void receiveAsyncResult(Object result) {
		try {
			if (result instanceof HashMap) {
				HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
				int statusCode = (Integer) resultMap.get("status_code");
				Promotion detail = (Promotion) resultMap.get("promotion");

				// A failed request or a missing promotion keeps the copy from the extra on screen;
				// a cast or unboxing failure is only printed.
				if (statusCode == HttpURLConnection.HTTP_OK && detail != null) {
					promotion = detail;
					bindPromotionView();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads one image off the UI thread; the placeholder stays when the download fails.
	 */
	static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Static nested, so the task keeps only the ImageView and not the activity;
		 * StoreDetailActivity reuses it.
		 */
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap icon = null;
			try {
				// Only the first URL is read; a null or unreachable URL ends in the catch with a
				// null bitmap.
				InputStream in = new URL(urls[0]).openStream();
				icon = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return icon;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				bmImage.setImageBitmap(result);
			}
		}
	}
}
