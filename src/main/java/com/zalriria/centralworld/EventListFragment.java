/*
 * Shows the event list as a fragment. onCreateView inflates the list, starts an APIWrapper event
 * request and shows a progress bar; receiveAsyncResult later fills the list when the result
 * reports HTTP 200. Each row loads its event image through DownloadImageTask, which reads a cached
 * file when the event names one and the image URL otherwise. A network load is written back
 * through saveBitmap and CacheImageTask, which store the file as "image-" plus the event id in the
 * activity cache directory and set that name on the event. Tapping a row sends the whole list and
 * the tapped index to EventDetailActivity, and the map button opens MapActivity.
 */
package com.zalriria.centralworld;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass that lists events.
 * Use the {@link EventListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EventListFragment extends Fragment implements BaseAsyncInterface {
	private static final String TAG = "EventListFragment";
	/**
	 * Same prefix that EventDetailActivity uses, so both screens name an event's cache file the
	 * same way.
	 */
	private static final String IMAGE_PREFIX = "image-";
	
    private OnFragmentInteractionListener mListener;
    // Views
    private ListView listView;
    private Button mapButton;
    private ProgressBar progressBar;
    
    /**
     * Set only by receiveAsyncResult on a 200 response. List rows exist only after that, so
     * showEventDetail always passes a list that has been loaded.
     */
    private ArrayList<Event> events;

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment EventListFragment.
     */
    public static EventListFragment newInstance(String param1, String param2) {
        EventListFragment fragment = new EventListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public EventListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View v = inflater.inflate(R.layout.fragment_event_list, container, false);
    	this.listView = (ListView)v.findViewById(R.id.event_list_view);
    	this.progressBar = (ProgressBar)v.findViewById(R.id.event_progress_bar);
        this.mapButton = (Button)v.findViewById(R.id.map_button);
       	
       	// The request is sent each time the view is created, so a recreated view fetches the list
       	// again. This fragment is passed as the BaseAsyncInterface that receives the result.
       	APIWrapper wrapper = new APIWrapper(getActivity(), this);
        wrapper.getEventList();
        // Stays visible until receiveAsyncResult hides it, whatever the result.
        progressBar.setVisibility(View.VISIBLE);
        
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				EventListFragment.this.showEventDetail(position);
			}
		});
        
        this.mapButton.setOnClickListener(new Button.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(getActivity(), MapActivity.class);
        		startActivity(intent);
        	}
        });
        
        return v;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
	
	/**
	 * Sends the full list together with the tapped index, so the detail pager can swipe across all
	 * events starting at the tapped one.
	 */
	private void showEventDetail(int selectedIndex) 
	{
		Intent intent = new Intent(getActivity(), EventDetailActivity.class);
		intent.putExtra(EventDetailActivity.EXTRA_SELECTED_INDEX, selectedIndex);
		intent.putParcelableArrayListExtra(EventDetailActivity.EXTRA_EVENT_LIST, events);
        
		startActivity(intent);
	}
   
	@Override
	public void receiveAsyncResult(Object result) {
		try 
		{
			this.progressBar.setVisibility(View.GONE);
			
			if (result instanceof HashMap) {
				HashMap<String, Object> resultMap = (HashMap<String, Object>)result;
				int status = (Integer)resultMap.get("status_code");
				
				if (status == HttpURLConnection.HTTP_OK)
				{
					this.events = (ArrayList<Event>)resultMap.get("events");
					if (this.events != null)
					{
						this.listView.setAdapter(new EventArrayAdapter(getActivity(), this.events));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}  
	
	/**
	 * Binds each event to a tall row made of a name, a description and an image loaded in the
	 * background.
	 */
	public class EventArrayAdapter extends ArrayAdapter<Event> {
		private final Context context;
		private final ArrayList<Event> values;

		public EventArrayAdapter(Context context, ArrayList<Event> values) {
			super (context, R.layout.drawer_list_item, values);
			this.context = context;
			this.values = values;
			
			Log.e(TAG, "Event size: " + values.size());
		}

		/**
		 * Inflates a new row on every call instead of reusing convertView, and each call starts a
		 * new image task. Scrolling a row back into view therefore loads its image again, from the
		 * cache file once one has been recorded.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Event event = this.values.get(position);
			
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.event_list_item, parent, false);
			// The row is at least as tall as the list view itself, so one event fills the visible
			// list area.
			rowView.setMinimumHeight(parent.getMeasuredHeight());
			
			TextView nameLabel = (TextView)rowView.findViewById(R.id.event_name);
			TextView descriptionLabel = (TextView)rowView.findViewById(R.id.event_description);
			ImageView iconImage = (ImageView)rowView.findViewById(R.id.event_image);
			ProgressBar progressBar = (ProgressBar)rowView.findViewById(R.id.event_item_progress_bar);
			
			// Label outlet
			nameLabel.setText(event.getName());
			descriptionLabel.setText(event.getDescription());
			
			// Set device specific height
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// Uses the default display's height in pixels, so the image slot is as tall as the
			// screen until onPostExecute resizes the parent.
			int iconHeight = wm.getDefaultDisplay().getHeight();
			iconImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconHeight));
			
			// Download image outlet
			iconImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			
	        new DownloadImageTask(iconImage, progressBar, event).execute();

			return rowView;
		}
	}
	
	/**
	 * Loads one row's bitmap off the main thread and shows it in that row when done.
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
	     * A cache name on the event means the file is tried first. Any exception on that path
	     * clears the name and reads the image URL instead; this includes a fragment that no longer
	     * has an activity, since getActivity then returns null. A null decode without an exception
	     * does not fall back. Any exception on the network path is logged, and the method returns
	     * null.
	     */
	    protected Bitmap doInBackground(Void... v) {
	        Bitmap icon = null;
	        
	        try {
	        	if (event.getImageCacheUrl() != null) 
	        	{
	        		try {
	        		Log.e(TAG, "Download from cache");
	        		
	        		File cacheDir = getActivity().getCacheDir();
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
	 * Each event has one cache file named "image-" plus its id, which a later save overwrites.
	 */
	protected void saveBitmap(Event event, Bitmap bitmap)
	{
		new CacheImageTask(event, bitmap).execute(IMAGE_PREFIX+event.getId());
	}
	
	/**
	 * Writes a bitmap to the activity cache directory off the main thread, then records the file
	 * name on the event if the write succeeded.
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
	     * names[0] is the file name, and the bitmap is written as JPEG at quality 100. Returning
	     * false, whether because there is no activity or because the write failed, leaves the
	     * event without a cache name, so its next load uses the network.
	     */
	    protected Boolean doInBackground(String... names) {
	    	// The fragment may have been detached since the download, and then has no activity.
	    	Activity activity = getActivity();
	    	if (activity == null) {
	    		return false;
	    	}
	    	File cacheDir =  activity.getCacheDir();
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
	     * Sets the name only after a successful write, so the next DownloadImageTask for this
	     * event reads an existing file.
	     */
	    protected void onPostExecute(Boolean result) {
	    	if (result)
	    	{
	    		this.event.setImageCacheUrl(IMAGE_PREFIX+this.event.getId());
	    	}
	    }
	}
}
