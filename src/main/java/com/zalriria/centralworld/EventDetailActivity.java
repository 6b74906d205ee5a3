/*
 * Shows a list of events as a full-screen, swipeable image pager that opens at a chosen event.
 * onCreate reads the starting index and the event list from the launching intent and hands the
 * list to FullScreenImageAdapter. Each page the adapter builds starts a DownloadImageTask, which
 * reads the event's image from the app cache directory when the event names a cached file, or from
 * the event's image URL otherwise. After a network load, saveBitmap runs a CacheImageTask that
 * writes the bitmap as a JPEG and, on success, records the file name on the event. The adapter and
 * the tasks share the same Event objects, so a cache name set by one task is read by the next task
 * for that event.
 */
package com.zalriria.centralworld;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class EventDetailActivity extends Activity {
	private static final String TAG = "EventDetailActivity";
	private static final String IMAGE_PREFIX = "image-";
	
	/**
	 * Intent extra keys. A caller puts the starting page index and a parcelable list of events
	 * under them, as EventListFragment.showEventDetail does.
	 */
	public static final String EXTRA_SELECTED_INDEX = "extra_selected_index";
	public static final String EXTRA_EVENT_LIST = "extra_event_list";
	
	/**
	 * Page to open first. It stays 0 when the intent has no extras or no index.
	 */
	private int selectedIndex;
	/**
	 * Events to page through. It is left null when the intent carries no extras.
	 */
	private ArrayList<Event> events;
	private ViewPager pager;
	   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_detail);
		
		getActionBar().hide();
		
		Bundle bundle = getIntent().getExtras();
		
		// Any exception while reading the extras or wiring up the pager is printed and swallowed,
		// so the activity stays open with whatever pager state was set before the failure.
		try {
			if (bundle != null) 
			{
				this.selectedIndex = bundle.getInt(EXTRA_SELECTED_INDEX);
				this.events = getIntent().getParcelableArrayListExtra(EXTRA_EVENT_LIST);
			}
			
			pager = (ViewPager)this.findViewById(R.id.pager);
			pager.setAdapter(new FullScreenImageAdapter(this, events));
			// Called after setAdapter so that the index refers to a page that exists. ViewPager
			// clamps an index past the end to the last page.
			pager.setCurrentItem(selectedIndex);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}

				@Override
				public void onPageSelected(int position) {
					View rootView = pager.getRootView();
					// instantiateItem tags each TouchImageView with its position. The tag lookup
					// finds this page's image and resets it to zoom 1 when the page is selected.
					// The pager holds only the pages beside the current one, so a child index is
					// not a position.
					TouchImageView touchView = (TouchImageView)rootView.findViewWithTag(position);
					touchView.setZoom(1);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one page per event. Each page starts hidden behind a progress bar until its image
	 * task finishes.
	 */
	public class FullScreenImageAdapter extends PagerAdapter {
		private Activity activity;
		private LayoutInflater inflater;
		private ArrayList<Event> events;
		
		public FullScreenImageAdapter(Activity activity, ArrayList<Event> events)
		{
			this.activity = activity;
			this.events = events;
		}
		
		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key returned by instantiateItem is the inflated root view, so an identity check
			// pairs a page with its view.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {		
			Event event = this.events.get(position);
			
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without attaching to the container, because the view is added explicitly
			// below and is then returned as the page key.
			View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
			final TouchImageView imgDisplay = (TouchImageView)viewLayout.findViewById(R.id.imageDisplay);
			ProgressBar progressBar = (ProgressBar)viewLayout.findViewById(R.id.event_item_progress_bar);
			
			progressBar.setVisibility(View.VISIBLE);
			imgDisplay.setVisibility(View.INVISIBLE);
			imgDisplay.setTag(position);

			// Every page that is built starts a new task, including a page rebuilt after
			// destroyItem removed it.
			new DownloadImageTask(imgDisplay, progressBar, event).execute();
			
			container.addView(viewLayout);
			
			return viewLayout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The key is the page view itself, as returned by instantiateItem, so it can be
			// removed directly.
			container.removeView((View) object);
		}
	}
	
	/**
	 * Loads one event's bitmap off the main thread and reveals it on the page when done.
	 */
	private class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
	    ImageView bmImage;
	    ProgressBar imageProgressBar;
	    Event event;

	    public DownloadImageTask(ImageView bmImage, ProgressBar progressBar, Event event) {
	        this.bmImage = bmImage;
	        this.imageProgressBar = progressBar;
	        this.event = event;
	    }

	    /**
	     * A cache name on the event means the file is tried first. If opening or reading the file
	     * throws, the name is cleared and the image URL is read instead, so the bitmap is treated
	     * as a network load and cached again. A decode that returns null without throwing does not
	     * fall back. Any exception on the network path is logged, and the method returns null.
	     */
	    protected Bitmap doInBackground(Void... v) {
	        Bitmap icon = null;
	        
	        try {
	        	if (event.getImageCacheUrl() != null) 
	        	{
	        		try {
	        		Log.e(TAG, "Download from cache");
	        		
	        		File cacheDir = getCacheDir();
	        		File f = new File(cacheDir, event.getImageCacheUrl());
	        		
	        		FileInputStream fis = new FileInputStream(f);
	        		icon = BitmapFactory.decodeStream(fis);
	        		fis.close();
	        		} catch (Exception e) {
                        e.printStackTrace();
                        event.setImageCacheUrl(null);
                        InputStream in = new URL(event.getImageUrl()).openStream();
                        icon = BitmapFactory.decodeStream(in);
                        in.close();
	        		}
	        	}
	        	else
	        	{
	        		Log.e(TAG, "Download from HTTP");
	        		InputStream in = new URL(event.getImageUrl()).openStream();
			        icon = BitmapFactory.decodeStream(in);
			        in.close();
	        	}
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }

	        return icon;
	    }
	    
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	    protected void onPostExecute(Bitmap result) {
	    	Log.e(TAG, "Post Exectue");
	        bmImage.setImageBitmap(result);
	        
	        View parent = (View)bmImage.getParent();
	        ViewGroup.LayoutParams params = parent.getLayoutParams();
	        params.height = bmImage.getHeight();
	        parent.setLayoutParams(params);
	        
	        // Save bitmap to cache
	        if (event.getImageCacheUrl() == null && result != null) 
	        {
	        	saveBitmap(event, result);
	        }
	        
	        imageProgressBar.setVisibility(View.GONE);
	        bmImage.setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * The file name is "image-" followed by the event id, so each event has a single cache file
	 * that a later save overwrites.
	 */
	protected void saveBitmap(Event event, Bitmap bitmap)
	{
		new CacheImageTask(event, bitmap).execute(IMAGE_PREFIX+event.getId());
	}
	
	/**
	 * Writes a bitmap to the cache directory off the main thread, then records the file name on
	 * the event if the write succeeded.
	 */
	private class CacheImageTask extends AsyncTask<String, Void, Boolean> {
		Event event;
		Bitmap bitmap;
		
		public CacheImageTask(Event e, Bitmap b)
		{
			this.event = e;
			this.bitmap = b;
		}
		
	    /**
	     * names[0] is the file name. The bitmap is written as JPEG at quality 100. If opening or
	     * writing fails, the method returns false, so the event gets no cache name and its next
	     * load goes to the network.
	     */
	    protected Boolean doInBackground(String... names) {
	    	File cacheDir = getCacheDir();
	    	File f = new File(cacheDir, names[0]);
	    	
	    	try {
				try (FileOutputStream out = new FileOutputStream(f)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} 
	    	
			return true;
	    }
	    
	    /**
	     * The name is set only after a successful write, so a DownloadImageTask never reads a file
	     * name for a file that was not written.
	     */
	    protected void onPostExecute(Boolean result) {
	    	if (result)
	    	{
	    		this.event.setImageCacheUrl(IMAGE_PREFIX+this.event.getId());
	    	}
	    }
	}
}
