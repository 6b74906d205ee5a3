/*
 * Shows a list of promotions that the launching Intent passes under "popupPromotions", one large
 * image per row. onCreate reads the extra and binds the list only when extras exist. For each row
 * the adapter starts a background download that shows a progress bar until the image arrives.
 * Tapping a row opens PromotionDetailActivity with that promotion. The adapter and the click
 * handler share the promotions list, so a row position is also an index into it.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class PopupPromotionActivity extends Activity implements AdapterView.OnItemClickListener {
	
	// Label for Logcat
	private static final String TAG = "PopupPromotionActivity";
	
	/**
	 * Set only from the Intent extra; it stays null when the activity starts without extras, and
	 * then the list is never bound.
	 */
	ArrayList<Promotion> promotions;
	ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_popup_promotion);				

		// Enable "Up" button 
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			getActionBar().setTitle("CentralWorld");

			// Unchecked cast: the extra must be a serialized ArrayList of Promotion. The title is
			// fixed text and is not taken from the list.
			promotions = (ArrayList<Promotion>)extras.getSerializable("popupPromotions");
			
			this.bindPromotionView();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returns to the parent activity declared for this one in the manifest.
			NavUtils.navigateUpFromSameTask(this);
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
	
	private void bindPromotionView() {
		
		listView = (ListView) findViewById(R.id.popup_promotion_list_view);
		
	    // Populate a ListView from an array, make it clickable.
	    listView.setAdapter(new PromotionArrayAdapter(this, promotions));
	    
	    // Click handler to handle clicks on items in the ListView.
	    listView.setOnItemClickListener(this);

	}
	
	/**
	 * Rows come from getView below, which inflates popup_promotion_list_item for each promotion in
	 * values.
	 */
	public class PromotionArrayAdapter extends ArrayAdapter<Promotion> {
		  private final Context context;
		  private final ArrayList<Promotion> values;

		  public PromotionArrayAdapter(Context context, ArrayList<Promotion> values) {
		    super(context, R.layout.promotion_list_item, values);
		    this.context = context;
		    this.values = values;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  Promotion promotion = values.get(position);
			  
			    LayoutInflater inflater = (LayoutInflater) context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    // convertView is ignored, so each call inflates a new row and starts a new image
			    // download.
			    View rowView = inflater.inflate(R.layout.popup_promotion_list_item, parent, false);
			    ImageView imageView = (ImageView) rowView.findViewById(R.id.promotion_image);
			    ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.popup_promotion_progress_bar);
			    
			    // The image starts hidden with the spinner showing;
			    // DownloadImageTask.onPostExecute swaps them once the download ends.
			    imageView.setVisibility(View.GONE);
			    progressBar.setVisibility(View.VISIBLE);
			    
			    new DownloadImageTask(imageView, progressBar).execute(new String[] { promotion.getPopupImageUri() });

			    // Full width, with a height of whatever MapViewUtils.convertDpToPixel returns for
			    // 145 dp, cut to an int.
			    ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.MATCH_PARENT,
		                (int)MapViewUtils.convertDpToPixel(145.0F, PopupPromotionActivity.this));

		        imageView.setLayoutParams(params);

			    return rowView;
		  }
	}
	
	/**
	 * Fetches one image off the main thread. Back on the main thread it shows the bitmap, or
	 * ctw_default if the fetch or decode gave nothing, and then hides the row's progress bar.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	    ProgressBar imageProgressBar;

	    public DownloadImageTask(ImageView bmImage, ProgressBar progressBar) {
	        this.bmImage = bmImage;
	        this.imageProgressBar = progressBar;
	    }

	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap icon = null;
	        try {
	            // Any exception here, such as a malformed URL or a network error, is printed and
	            // leaves icon null.
	            InputStream in = new URL(urldisplay).openStream();
	            icon = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return icon;
	    }

	    protected void onPostExecute(Bitmap result) {
	    	if (result != null) {
	    		bmImage.setImageBitmap(result);
	    	}
	    	else {
	    		bmImage.setImageDrawable(getResources().getDrawable(R.drawable.ctw_default));
	    	}
	    	
    		this.imageProgressBar.setVisibility(View.GONE);
    		this.bmImage.setVisibility(View.VISIBLE);
	    }
	}		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent detailsIntent = new Intent(this, PromotionDetailActivity.class);
		// Sent as a Serializable extra under "promotion", the key RedeemActivity also reads.
		detailsIntent.putExtra("promotion", promotions.get(position));
		PendingIntent resultPendingIntent =
				TaskStackBuilder.create(this)
				// Adds the back stack
				.addParentStack(PopupPromotionActivity.class)
				// Adds the Intent to the top of the stack
				.addNextIntentWithParentStack(new Intent(this, PopupPromotionActivity.class))
				// Gets a PendingIntent containing the entire back stack
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentIntent(resultPendingIntent);
		// Only detailsIntent is launched, straight from this activity.
		this.startActivity(detailsIntent);
	}	
}
