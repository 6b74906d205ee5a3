/*
 * Shows the redemption code for one promotion, with a countdown until the code expires. onCreate
 * takes the promotion from the Intent and asks the application object for a stored redemption. If
 * none exists it asks the server to redeem, and receiveAsyncResult stores the answer, adds the
 * promotion to favorites and binds the view. bindRedemptionView shows either an expired status or
 * the code, and in the second case it starts timerRunnable, which ticks once a second on the
 * activity's Handler and rebinds the view when time runs out. onPause removes the pending tick and
 * onResume posts it again.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class RedeemActivity extends Activity implements BaseAsyncInterface {
	
	// Label for Logcat
	private static final String TAG = "RedeemActivity";
	
	private Promotion promotion;
	private Redemption redemption;
	
	/**
	 * Created with the activity on the main thread, so its callbacks run where views may be
	 * changed.
	 */
	private Handler timerHandler = new Handler();
	
	private TextView timeLeft;
	/**
	 * Turns promotion.getRedeemTime(), which this code treats as minutes, into milliseconds.
	 */
	static final long MINUTE_IN_MILLISECONDS = 60 * 1000;
	
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
    		
			// Time left is redeem date plus allowed minutes minus now. For example, with 30
			// minutes allowed, 10 minutes after redeeming dT is 1,200,000 ms.
			long dT = redemption.getRedeemDate().getTime() + promotion.getRedeemTime() * MINUTE_IN_MILLISECONDS - System.currentTimeMillis();
    		if (dT < 0) {
    			// Timeout
    			timerHandler.removeCallbacks(this);
    			// Rebinding now takes the expired branch, which does not post the runnable again,
    			// so the ticks stop.
    			bindRedemptionView();
    		}
    		else {		    		
    			// For example, dT = 3,725,000 ms gives second 3725 % 60 = 5, minute 62 % 60 = 2
    			// and hour 1, shown as "1 H    02 M    05 S".
    			Integer second = (int)(dT/1000) % 60;
    			Integer minute = (int)((dT/(MINUTE_IN_MILLISECONDS)) % 60);
    			// The hours are not wrapped at a day, so 25 hours left shows as 25 H.
    			Integer hour = (int)(dT/ (1000*60*60));
        	
	    		timeLeft.setText(String.format("%d H    %02d M    %02d S", hour, minute, second));
	    		// The runnable reschedules itself each second; removeCallbacks in onPause or on
	    		// expiry ends the chain.
	    		timerHandler.postDelayed(this, 1000);
    		}
    	}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_redeem);				

		// Enable "Up" button 
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
	    CentralWorldApplication app = (CentralWorldApplication) getApplication();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			promotion = (Promotion)extras.getSerializable("promotion");
			// A redemption found here is shown again and no new redeem request is sent.
			redemption = app.getRedemptionForPromotion(promotion);
			Log.e(TAG, "Promotion: " + promotion.getName());

		}
		
		if (promotion != null) {
			getActionBar().setTitle(promotion.getName());
		}
		else {
			getActionBar().setTitle("CentralWorld");
		}

		// Don't have redemption
		if (redemption == null) {
			
			// The server's answer comes back through receiveAsyncResult.
			APIWrapper apiWrapper = new APIWrapper(this, this);
			apiWrapper.redeemPromotion(promotion.getId());
			    
		}
		else {
			this.bindRedemptionView();
		}		
	}
	@Override
	public void onPause() {
		super.onPause();
		// Stops the ticks while the activity is not visible.
		timerHandler.removeCallbacks(timerRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the countdown that onPause stopped, once bindRedemptionView has shown it.
		if (timeLeft != null) {
			// Removing first leaves only one tick chain if an earlier one is still queued.
			timerHandler.removeCallbacks(timerRunnable);
			timerHandler.post(timerRunnable);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
	
	/**
	 * Needs promotion and redemption to be set. It is called from onCreate, from
	 * receiveAsyncResult and by the timer on expiry.
	 */
	public void bindRedemptionView() {
		
	    ImageView imageView = (ImageView) findViewById(R.id.promotion_image);
	    TextView promotionName = (TextView) findViewById(R.id.promotion_name);
	    TextView promotionDescription = (TextView) findViewById(R.id.promotion_description);
	   	    
	    TextView redeemCodeTitle = (TextView) findViewById(R.id.redeem_code_title);
	    TextView redeemCode = (TextView) findViewById(R.id.redeem_code);
	    TextView timeLeftTitle = (TextView) findViewById(R.id.time_left_title);
	    timeLeft = (TextView) findViewById(R.id.time_left);
	    
	    TextView redeemStatus = (TextView) findViewById(R.id.redeem_status);

		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ctw_default));
		new DownloadImageTask(imageView).execute(promotion.getImageUri());
	    
	    promotionName.setText(promotion.getName());
	    promotionDescription.setText(promotion.getDescription());
	    
	    long startTime = redemption.getRedeemDate().getTime();
	    // Expiry is the redeem date plus getRedeemTime() minutes, the same sum the timer uses.
	    Date expiredDate = new Date(startTime + promotion.getRedeemTime() * MINUTE_IN_MILLISECONDS);
	    
	    // Past expiry only the status text shows, and the code, its title and the countdown are
	    // hidden.
	    if (new Date().after(expiredDate)) {				    	
	    	redeemStatus.setVisibility(View.VISIBLE);
	    	
	    	redeemCodeTitle.setVisibility(View.GONE);
	    	redeemCode.setVisibility(View.GONE);
	    	timeLeftTitle.setVisibility(View.GONE);
	    	timeLeft.setVisibility(View.GONE);		    	
	    }
	    else {
	    	redeemCode.setText(redemption.getRedeemCode());
	    	
	    	// A zero delay runs the first tick as soon as the main thread is free, so the time
	    	// shows without a one-second wait.
	    	this.timerHandler.postDelayed(timerRunnable, 0);
	    }
	}
	
	@Override
	public void receiveAsyncResult(Object obj) {
		try {
		    if (obj instanceof HashMap<?, ?>) {
		    	@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) obj;
		    	
		    	int statusCode = ((Integer)result.get("status_code")).intValue();
	    	
		    	if (statusCode == HttpURLConnection.HTTP_OK) {
		    		Log.e(TAG, "Result is OK");
		    				    		
		    		// A non-200 status leaves redemption null, since a request is only sent when
		    		// none was stored, so the error dialog is used.
		    		redemption = (Redemption)result.get("redemption");
		    	}
	    		if (redemption != null) {
	    		    CentralWorldApplication app = (CentralWorldApplication) getApplication();
	    		    redemption.setPromotion(promotion);
	    			// Stored through the application object, where onCreate looks redemptions up
	    			// with getRedemptionForPromotion.
	    			app.addRedemption(redemption);
	    			app.addFavoritePromotion(promotion);
	    			this.bindRedemptionView();
	    		} 
	    		else {
	    			Log.e(TAG, "Redemption is null");
					// An error status, or a 200 answer without a redemption, shows the server's
					// status_message. Pressing OK closes the activity.
					new AlertDialog.Builder(this)
				    .setTitle("Error")
				    .setMessage((String)result.get("status_message"))
				    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				        	finish();
				        }
				     })
				    .show();
					    		}
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Fetches the promotion image off the main thread. Any exception is printed and gives null.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap icon = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            icon = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return icon;
	    }

	    protected void onPostExecute(Bitmap result) {
	        // A failed download passes null, which keeps the placeholder set in
	        // bindRedemptionView.
	        if (result != null) {
	        	bmImage.setImageBitmap(result);
	        }
	    }
	}		
}
