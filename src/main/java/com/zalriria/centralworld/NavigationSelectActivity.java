/*
 * Lets the user choose a start store, an end store and escalator or elevator routing, then returns
 * the choices to the caller. Store choices come back from StoreSelectActivity through
 * startActivityForResult, and onActivityResult tells them apart by request code. startNavigation
 * returns RESULT_OK with both stores and the navigation type, but only once both stores are set.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;

public class NavigationSelectActivity extends Activity {
	private static final String TAG = "NavigationSelectActivity";
	
	public static final String START_STORE_EXTRAS_KEY = "startStore";
	public static final String END_STORE_EXTRAS_KEY = "endStore";
	public static final String NAVIGATION_TYPE_EXTRAS_KEY = "navigationType";
	
	/**
	 * Request codes that let onActivityResult tell which button the returned store belongs to.
	 */
	private static final int SELECT_START_STORE_REQUEST_CODE = 0;
	private static final int SELECT_END_STORE_REQUEST_CODE = 1;
	
	/**
	 * Indexed by SettingFragment's navigation-method values, so those must be 0 or 1; the strings
	 * are the vertex types NavigationUtils compares against.
	 */
	public ArrayList<String> navigationTypes = new ArrayList<String>(Arrays.asList("escalator", "elevator"));
	
	private Store startStore;
	private Store endStore;
	private String navigationType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setNavigationType, which looks up the type buttons with
		// findViewById.
		setContentView(R.layout.activity_navigation_select);
		getActionBar().hide();
		
		setNavigationType(navigationTypes.get(SettingFragment.getNavigationMethod(this)));
		
		Bundle extras = getIntent().getExtras();
		// When extras exist they must carry a Store under END_STORE_EXTRAS_KEY, because its name
		// is read straight away.
		if(extras != null){
			// If the calling intent has extras, preset the end store from them.
			endStore = (Store)extras.getSerializable(END_STORE_EXTRAS_KEY);
			Button endButton = (Button)findViewById(R.id.navigation_to_button);
			endButton.setText(endStore.getName());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.navigation_select, menu);
		return true;
	}

	/**
	 * Stores the chosen type and shows it by alpha: the selected button at full alpha, the other
	 * at 0.4. A string matching neither entry changes nothing.
	 */
	private void setNavigationType(String navType){
		Button escalatorButton = (Button)findViewById(R.id.navigation_type_escalator_button);
		Button elevatorButton = (Button)findViewById(R.id.navigation_type_elevator_button);
		
		if(navType.equals(navigationTypes.get(SettingFragment.NAVIGATION_METHOD_ESCALATOR))){
			navigationType = navType;
			escalatorButton.setAlpha(1);
			elevatorButton.setAlpha(0.4f);
		}else if(navType.equals(navigationTypes.get(SettingFragment.NAVIGATION_METHOD_ELEVATOR))){
			navigationType = navType;
			escalatorButton.setAlpha(0.4f);
			elevatorButton.setAlpha(1);
		}
	}
	
	public void selectStartStore(View v){
		// Both pickers open the same StoreSelectActivity; only the selectionType extra and the
		// request code differ.
		Intent fromIntent = new Intent(this, StoreSelectActivity.class);
		fromIntent.putExtra("selectionType", "from");
		startActivityForResult(fromIntent, NavigationSelectActivity.SELECT_START_STORE_REQUEST_CODE);
	}
	
	public void selectEndStore(View v){
		Intent fromIntent = new Intent(this, StoreSelectActivity.class);
		fromIntent.putExtra("selectionType", "end");
		startActivityForResult(fromIntent, NavigationSelectActivity.SELECT_END_STORE_REQUEST_CODE);
	}
	
	public void chooseEscalatorNavigation(View v){
		setNavigationType(navigationTypes.get(SettingFragment.NAVIGATION_METHOD_ESCALATOR));
	}
	
	public void chooseElevatorNavigation(View v){
		setNavigationType(navigationTypes.get(SettingFragment.NAVIGATION_METHOD_ELEVATOR));
	}
	
	public void startNavigation(View v){
		// Taps before both stores are set are ignored; the stores travel as Serializable extras.
		if(startStore != null && endStore != null){
			Intent returnIntent = new Intent();
			returnIntent.putExtra(START_STORE_EXTRAS_KEY,startStore);
			returnIntent.putExtra(END_STORE_EXTRAS_KEY,endStore);
			returnIntent.putExtra(NAVIGATION_TYPE_EXTRAS_KEY, navigationType);
	        setResult(RESULT_OK,returnIntent);     
	        finish();
		}
	}
	
	public void cancelNavigation(View v){
		// Finishing without setResult gives the caller RESULT_CANCELED.
		finish();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // See which child activity is calling us back.
        if (requestCode == SELECT_START_STORE_REQUEST_CODE) {
            // A cancelled pick leaves the earlier selection and the button text unchanged.
            if (resultCode == RESULT_OK) {
            	startStore = (Store)data.getExtras().getSerializable("selectedStore");
            	Button startButton = (Button)findViewById(R.id.navigation_from_button);
            	startButton.setText(startStore.getName());
            }
        } else if(requestCode == SELECT_END_STORE_REQUEST_CODE) {
        	if (resultCode == RESULT_OK) {
        		endStore = (Store)data.getExtras().getSerializable("selectedStore");
        		Button endButton = (Button)findViewById(R.id.navigation_to_button);
        		endButton.setText(endStore.getName());
            }
        }
    }
}
