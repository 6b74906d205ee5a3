/*
 * Lists promotions for a category picked from a spinner, and has a button that opens MapActivity.
 * onCreateView sends two APIWrapper requests, one for the promotions of category 0 and one for the
 * category list. Both answers reach receiveAsyncResult as a HashMap and are told apart by its
 * "cmd" entry. Two flags, isLoadingPromotion and isLoadingCategory, are cleared as the answers
 * arrive, and the shared progress bar hides only when both are clear. Picking a spinner entry
 * turns its position into a category id and requests that list again. Tapping a promotion opens
 * its detail screen.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PromotionListFragment extends Fragment implements BaseAsyncInterface, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	// Label for Logcat
	private static final String TAG = "PromotionListFragment"; 
	// Tags for AyncActivity
    private static final String TAG_GET_CATEGORY_LIST = "getCategoryList";
    private static final String TAG_GET_CATEGORY_PROMOTION_LIST = "getCategoryPromotionList";
    private static final String TAG_GET_MORE_CATEGORY_PROMOTION_LIST = "getMoreCategoryPromotionList";   
    
    private OnFragmentInteractionListener mListener;
    
    // Promotion List
    private ArrayList<Promotion> promotions;
    // Category List
    private ArrayList<Category> categories;
    private Spinner categorySpinner;
    // ListView of Promotions
    private ListView listView;
    // ProgressBar
    private ProgressBar progressBar;
    
    /**
     * Each flag is set when its request is sent and cleared only by an HTTP 200 answer for the
     * matching command.
     */
    boolean isLoadingPromotion = false;
    boolean isLoadingCategory = false;
    
    private Button mapButton;
    
    /**
     * Category id sent with each promotion request; 0 is the Featured entry that
     * receiveAsyncResult puts at the top of the spinner.
     */
    private int selectedCategoryId;
    
    public static PromotionListFragment newInstance(String param1, String param2) {
        PromotionListFragment fragment = new PromotionListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_promotion_list, container, false);
        
        // Starts on Featured, id 0, before the categories have loaded.
        selectedCategoryId = 0;
        
        listView = (ListView) v.findViewById(R.id.promotion_list_view);
	    // Click handler to handle clicks on items in the ListView.
	    listView.setOnItemClickListener(this);
        categorySpinner = (Spinner) v.findViewById(R.id.promotion_category_spinner);
        categorySpinner.setOnItemSelectedListener(this);
        progressBar = (ProgressBar) v.findViewById(R.id.promotion_progress_bar);

        mapButton = (Button) v.findViewById(R.id.map_button);
        
        // The two requests use separate APIWrapper instances and both report back to this fragment
        // in whatever order they finish.
        APIWrapper apiWrapper = new APIWrapper(getActivity(), this);
        apiWrapper.getPromotionList(selectedCategoryId, false, -1, -1, -1);
         
        isLoadingPromotion = true;
        
        APIWrapper categoryApi = new APIWrapper(getActivity(), this);
        categoryApi.getCategoryList(true);
        
        isLoadingCategory = true;
        
        // Stays visible until receiveAsyncResult sees both flags cleared.
        progressBar.setVisibility(View.VISIBLE);
        
        mapButton.setOnClickListener(
        	new View.OnClickListener() {
        		@Override
        		public void onClick(View v ) {
        			Intent intent = new Intent(getActivity(), MapActivity.class);
        			PromotionListFragment.this.startActivity(intent);
        		}
        	}
        );
        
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
     * Re-requests promotions for selectedCategoryId. The list is hidden until the matching answer
     * arrives, when receiveAsyncResult shows it again.
     */
    private void getPromotionListFromSelectedCategoryId() {
    	APIWrapper apiWrapper = new APIWrapper(getActivity(), this);
    	apiWrapper.getPromotionList(selectedCategoryId, false, -1, -1, -1);     	
    	isLoadingPromotion = true;
    	        	
	    progressBar.setVisibility(View.VISIBLE);
	    listView.setVisibility(View.GONE);
    }
    /**
     * Keeps the order of categories, so a spinner position is also an index into categories.
     */
    private ArrayList<String> getCategoryNameList(ArrayList<Category> categories) {
    	ArrayList<String> result = new ArrayList<String>();
    	
    	for (int i = 0; i < categories.size(); i++) {
    		result.add(categories.get(i).getCategoryName());
    	}
    	
    	return result;
    }
    /**
     * Callback for interactions with this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

	/**
	 * Input that is not a HashMap is ignored. The map must hold an Integer "status_code" and a
	 * "cmd" string. Any exception raised while reading it, such as a missing key or a failed cast,
	 * is caught and printed, and no UI is changed after that point.
	 */
	@Override
	public void receiveAsyncResult(Object obj) {
		try {
		    if (obj instanceof HashMap<?, ?>) {
		    	@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) obj;
		    	
		    	int statusCode = ((Integer)result.get("status_code")).intValue();
	    	
		    	if (statusCode == HttpURLConnection.HTTP_OK) {
		    		Log.e(TAG, "Result is OK");
		    		Object cmd = result.get("cmd");
		    		if (cmd.equals("GET_PROMOTION_LIST")){
		    			ArrayList<Promotion> promotionList = (ArrayList<Promotion>)result.get("promotions");		    		
		    			if (promotionList != null) {
		    				// promotions and the adapter are replaced together, which keeps click
		    				// positions in step with the rows shown.
		    				this.promotions = promotionList;
		    				Log.e(TAG, "Promotion Result: " + promotionList.size() + " promotions");
		    				listView.setAdapter(new PromotionArrayAdapter(getActivity(), promotionList));
		    				
		    			} 
		    			else {
		    				// A null list keeps the earlier promotions and adapter, but loading
		    				// still ends and the list is shown again.
		    				Log.e(TAG, "Promotion list is null");
		    			}
		    			
		    			isLoadingPromotion = false;
		    		
		    			listView.setVisibility(View.VISIBLE);
		    		}
		    		else if (cmd.equals("GET_CATEGORY_LIST")) {
		    			ArrayList<Category> categoryList = (ArrayList<Category>)result.get("categories");
		    			
		    			// Add Featured category which is category id 0
		    			Category featuredCategory = new Category(0, "Featured");
		    			
		    			// This is the same list object that gets Featured inserted below, so
		    			// spinner positions and categories indices stay aligned.
		    			this.categories = categoryList;
		    			
		    			if (categoryList != null) {
		    				categoryList.add(0, featuredCategory);
			    			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
			    					android.R.layout.simple_spinner_dropdown_item, getCategoryNameList(categoryList));
			    			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    			categorySpinner.setAdapter(adapter);
		    			}
		    			
		    			isLoadingCategory = false;
		    		}
		    		
		    		// A later category pick sets isLoadingPromotion again, so the bar can show and
		    		// hide many times.
		    		if (!isLoadingPromotion && !isLoadingCategory) {
		    			progressBar.setVisibility(View.GONE);
		    		}
		    	}
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes categories, which has Featured at 0, so pos 0 gives id 0.
		selectedCategoryId = categories.get(pos).getCategoryId();
		getPromotionListFromSelectedCategoryId();
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes promotions, the list the current adapter was built from.
		Promotion selectedPromotion = promotions.get(position);
		Intent detailsIntent = new Intent(getActivity(), PromotionDetailActivity.class);
		detailsIntent.putExtra("promotion", selectedPromotion);
		PendingIntent resultPendingIntent =
				TaskStackBuilder.create(getActivity())
				// Adds the back stack
				.addParentStack(MainActivity.class)
				// Adds the Intent to the top of the stack
				.addNextIntentWithParentStack(new Intent(getActivity(), MainActivity.class).putExtra("selectedPosition", 1))
				// Gets a PendingIntent containing the entire back stack
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());
		mBuilder.setContentIntent(resultPendingIntent);
		// Only detailsIntent is launched, through the host activity.
		getActivity().startActivity(detailsIntent);
	}

	/**
	 * Each row shows the promotion's name and description and an image that starts as ctw_default
	 * and is replaced when its download finishes.
	 */
	public class PromotionArrayAdapter extends ArrayAdapter<Promotion> {
		  private final Context context;
		  private final ArrayList<Promotion> values;

		  public PromotionArrayAdapter(Context context, ArrayList<Promotion> values) {
		    super(context, R.layout.promotion_list_item, values);
		    this.context = context;
		    this.values = values;
	    	// Only built with a non-null list, since receiveAsyncResult checks promotionList first.
	    	Log.e(TAG, "Event size: "+values.size());
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  Promotion promotion = values.get(position);
			  
			    LayoutInflater inflater = (LayoutInflater) context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    // convertView is ignored, so each call inflates a new row and starts another
			    // download.
			    View rowView = inflater.inflate(R.layout.promotion_list_item, parent, false);
			    TextView textView = (TextView) rowView.findViewById(R.id.promotion_name);
			    TextView descriptionView = (TextView) rowView.findViewById(R.id.promotion_description);
			    ImageView imageView = (ImageView) rowView.findViewById(R.id.promotion_image);
			    
			    textView.setText(promotion.getName());
			    descriptionView.setText(promotion.getDescription());
				Log.e(TAG, "Position: " + position 
						+ ", Promotion Name: " + promotion.getName() 
						+ ", Promotion Description: " + promotion.getDescription() 
						+ ", Promotion Image URL: " + promotion.getImageUri());

				// The placeholder shows while the download runs; a failed download sets the same
				// drawable again.
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ctw_default));
				new DownloadImageTask(imageView).execute(promotion.getImageUri());
			   
			    return rowView;
		  }
	}			
	
	/**
	 * Fetches one image URL off the main thread and sets it on the row's ImageView. A null result
	 * falls back to ctw_default.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }
		@Override
		protected Bitmap doInBackground(String... args) {
	        String urldisplay = args[0];
	        Bitmap icon = null;
	        try {
	            // Any exception is printed and leaves icon null.
	            InputStream in = new URL(urldisplay).openStream();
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
	    	else {
	    		bmImage.setImageDrawable(getResources().getDrawable(R.drawable.ctw_default));
	    	}	    	
	    }
	}		
}
