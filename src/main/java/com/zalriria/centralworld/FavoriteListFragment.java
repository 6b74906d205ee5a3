/*
 * Shows the user's favorite promotions or favorite stores in a single list, switched by two tab
 * buttons. onResume reloads both lists from CentralWorldApplication and builds an adapter for the
 * selected tab. changeTab swaps adapters and calls updateTabSelector to recolor the tab buttons
 * and their selector bars. selectedTab is the shared state: onResume, changeTab, updateTabSelector
 * and onItemClick all branch on it. onItemClick opens PromotionDetailActivity or
 * StoreDetailActivity with the tapped item as an extra, and the map button opens MapActivity.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass that lists favorite promotions and stores.
 * Use the {@link FavoriteListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FavoriteListFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "FavoriteListFragment";
	/**
	 * Tab ids. selectedTab starts at 0, so the promotion tab is selected when the fragment is
	 * created.
	 */
	private static final int FAVORITE_TAB_PROMOTION = 0;
	private static final int FAVORITE_TAB_STORE = 1;
	/**
	 * Hex strings are parsed by Color.parseColor on every tab change. The active text and the
	 * active selector bar use the same color.
	 */
	private static final String ACTIVE_BACKGROUND_COLOR_HEX = "#ff0000";
	private static final String INACTIVE_BACKGROUND_COLOR_HEX = "#ebebeb";
	private static final String ACTIVE_TEXT_COLOR_HEX = "#ff0000";
	private static final String INACTIVE_TEXT_COLOR_HEX = "#a9a9a9";
	
    private ListView listView;
    private Button mapButton;
    
    /**
     * Decides which list the ListView shows and how a tap on a row is interpreted.
     */
    private int selectedTab;
    /**
     * Replaced with the application's lists in every onResume, and null before the first one.
     */
    private ArrayList<Promotion> favoritePromotions;
    private ArrayList<Store> favoriteStores;
    /**
     * Kept for reuse by changeTab. onResume rebuilds only the selected tab's adapter, so the other
     * adapter keeps the list it was built with.
     */
    private StoreArrayAdapter storeAdapter;
    private PromotionArrayAdapter promotionAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FavoriteListFragment.
     */
    public static FavoriteListFragment newInstance(String param1, String param2) {
        FavoriteListFragment fragment = new FavoriteListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FavoriteListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorite_list, container, false);
        
        this.listView = (ListView)v.findViewById(R.id.favorite_list_view);
    	// The fragment itself handles row taps in onItemClick.
    	this.listView.setOnItemClickListener(this);
    	this.mapButton = (Button)v.findViewById(R.id.map_button);
        
    	final Button promotionBtn = (Button)v.findViewById(R.id.favorite_promotion_button);
		promotionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FavoriteListFragment.this.changeTab(FAVORITE_TAB_PROMOTION);
			}
		});
        
        final Button storeBtn = (Button)v.findViewById(R.id.favorite_store_button);
		storeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FavoriteListFragment.this.changeTab(FAVORITE_TAB_STORE);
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
    
    /**
     * Runs each time the fragment comes back to the foreground, so favorites changed on other
     * screens appear. Only the selected tab's adapter is rebuilt here.
     */
    @Override
	public void onResume() {
    	super.onResume();
    	CentralWorldApplication app = (CentralWorldApplication)getActivity().getApplication();
    	this.favoritePromotions = app.getFavoritePromotions();
    	this.favoriteStores = app.getFavoriteStores();
    	
    	if (this.selectedTab == FAVORITE_TAB_PROMOTION)
    	{
    		this.promotionAdapter = new PromotionArrayAdapter(getActivity(), this.favoritePromotions);
        	this.listView.setAdapter(this.promotionAdapter);
    	}
    	else
    	{
    		this.storeAdapter = new StoreArrayAdapter(getActivity(), this.favoriteStores);
    		this.listView.setAdapter(this.storeAdapter);
    	}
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
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
	
    /**
     * Does nothing when the requested tab is already selected. selectedTab is set before
     * updateTabSelector runs because that method reads it. An adapter is created only if the tab
     * has none yet.
     */
    private void changeTab(int tab)
	{
		if (tab == FAVORITE_TAB_PROMOTION && this.selectedTab != FAVORITE_TAB_PROMOTION)
		{
			this.selectedTab = tab;
			
			if (this.promotionAdapter == null)
			{
				this.promotionAdapter = new PromotionArrayAdapter(getActivity(), this.favoritePromotions);
			}
			
			this.updateTabSelector();
			this.listView.setAdapter(this.promotionAdapter);
		}
		else if (tab == FAVORITE_TAB_STORE && this.selectedTab != FAVORITE_TAB_STORE)
		{
			this.selectedTab = tab;
			
			if (this.storeAdapter == null)
			{
				this.storeAdapter = new StoreArrayAdapter(getActivity(), this.favoriteStores);
			}
			
			this.updateTabSelector();
			this.listView.setAdapter(storeAdapter);
		}
	}
	
	/**
	 * Looks up both buttons and both selector views in the fragment's root view on every call, so
	 * the view must already exist; the tab buttons that lead here exist only once it does. A
	 * selectedTab value other than the two tabs changes nothing.
	 */
	private void updateTabSelector()
	{
		View rootView = this.getView();
		Button promotionBtn = (Button)rootView.findViewById(R.id.favorite_promotion_button);
		Button storeBtn = (Button)rootView.findViewById(R.id.favorite_store_button);
		View promotionSelector = rootView.findViewById(R.id.favorite_promotion_selector);
		View storeSelector = rootView.findViewById(R.id.favorite_store_selector);
		
		if (this.selectedTab == FAVORITE_TAB_PROMOTION)
		{
			promotionBtn.setTextColor(Color.parseColor(ACTIVE_TEXT_COLOR_HEX));
			promotionSelector.setBackgroundColor(Color.parseColor(ACTIVE_BACKGROUND_COLOR_HEX));
			
			storeBtn.setTextColor(Color.parseColor(INACTIVE_TEXT_COLOR_HEX));
			storeSelector.setBackgroundColor(Color.parseColor(INACTIVE_BACKGROUND_COLOR_HEX));
		}
		else if (this.selectedTab == FAVORITE_TAB_STORE)
		{
			promotionBtn.setTextColor(Color.parseColor(INACTIVE_TEXT_COLOR_HEX));
			promotionSelector.setBackgroundColor(Color.parseColor(INACTIVE_BACKGROUND_COLOR_HEX));
			
			storeBtn.setTextColor(Color.parseColor(ACTIVE_TEXT_COLOR_HEX));
			storeSelector.setBackgroundColor(Color.parseColor(ACTIVE_BACKGROUND_COLOR_HEX));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (this.selectedTab == FAVORITE_TAB_PROMOTION) {
			Intent detailsIntent = new Intent(getActivity(), PromotionDetailActivity.class);
			// The tapped promotion travels under the extra key "promotion".
			detailsIntent.putExtra("promotion", FavoriteListFragment.this.favoritePromotions.get(position));


			Intent backIntent = new Intent(getActivity(), MainActivity.class);
			PendingIntent resultPendingIntent = TaskStackBuilder.create(getActivity())
					.addParentStack(PopupPromotionActivity.class).addNextIntentWithParentStack(backIntent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
			builder.setContentIntent(resultPendingIntent);
			// Started through the hosting activity with the intent built above.
			getActivity().startActivity(detailsIntent);


		} else if (this.selectedTab == FAVORITE_TAB_STORE) {
			Store selectedStore = FavoriteListFragment.this.favoriteStores.get(position);

			Intent detailsIntent = new Intent(getActivity(), StoreDetailActivity.class);
			// The tapped store travels under the extra key "store".
			detailsIntent.putExtra("store", selectedStore);


			Intent backIntent = new Intent(getActivity(), MainActivity.class);
			PendingIntent resultPendingIntent =
					TaskStackBuilder.create(getActivity())
							.addParentStack(MainActivity.class)
							.addNextIntentWithParentStack(backIntent)
							.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
			builder.setContentIntent(resultPendingIntent);



			getActivity().startActivity(detailsIntent);
		}
	}
	
	/**
	 * Lists promotion names in black using the platform's one-line item layout. getView inflates a
	 * new row on every call, and the row resource passed to super is not used for these rows.
	 */
	public class PromotionArrayAdapter extends ArrayAdapter<Promotion> {
		private final Context context;
		private final ArrayList<Promotion> values;

		public PromotionArrayAdapter(Context context, ArrayList<Promotion> values) {
			super (context, R.layout.promotion_list_item, values);
			this.context = context;
			this.values = values;
			
			Log.e(TAG, "Favorite Promotion Size: " + values.size());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Promotion promotion = this.values.get(position);
			
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			TextView txtView = (TextView)view.findViewById(android.R.id.text1);
			
			txtView.setText(promotion.getName());
			txtView.setTextColor(Color.BLACK);
			return view;
		}
	}
	
	/**
	 * Lists store names in black using the platform's one-line item layout. getView inflates a new
	 * row on every call, and the row resource passed to super is not used for these rows.
	 */
	public class StoreArrayAdapter extends ArrayAdapter<Store> {
		private final Context context;
		private final ArrayList<Store> values;

		public StoreArrayAdapter(Context context, ArrayList<Store> values) {
			super (context, R.layout.promotion_list_item, values);
			this.context = context;
			this.values = values;
			
			Log.e(TAG, "Favorite Store Size: " + values.size());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Store store = this.values.get(position);
			
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			TextView txtView = (TextView)view.findViewById(android.R.id.text1);
			
			txtView.setText(store.getName());
			txtView.setTextColor(Color.BLACK);
			return view;
		}
	}
	
	
}
