/*
 * Lets the user pick one store from a searchable, category-filtered list and returns it to the
 * calling activity. onCreate reads the selection type from the extras, sorts the application's
 * stores, requests categories and wires the spinner, list and search box. receiveAsyncResult later
 * fills the spinner with an "All" entry first. Each keystroke or category change re-runs the
 * adapter's single filter, whose published list becomes displayingStores. Tapping a row returns
 * that store under SELECTED_STORE_EXTRAS_KEY with RESULT_OK and finishes; Up finishes without
 * setting a result.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StoreSelectActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, BaseAsyncInterface {
    /**
     * Extra key under which onItemClick returns the chosen store to the caller.
     */
    public static final String SELECTED_STORE_EXTRAS_KEY = "selectedStore";
    /**
     * Extra key read in onCreate into selectionType; the three constants below are its expected
     * values.
     */
    public static final String SELECTION_TYPE_EXTRAS_KEY = "selectionType";

    public static final String SELECTION_TYPE_SEARCH = "search";
    public static final String SELECTION_TYPE_NAVIGATION_START = "from";
    public static final String SELECTION_TYPE_NAVIGATION_END = "end";

    private static final String TAG = "StoreSelectActivity";
    /**
     * Full sorted store list; every filter run scans this list, not the last result.
     */
    private ArrayList<Store> stores;
    /**
     * Server categories with the "All" entry (id 0) at index 0, matching spinner positions.
     */
    private ArrayList<Category> categories;
    private Spinner categorySpinner;
    private ListView listView;
    private StoreArrayAdapter adapter;
    /**
     * Null until the spinner reports a selection; null and id 0 both mean no category restriction.
     */
    private Category selectedCategory;
    /**
     * Rows currently shown, the same object as stores until a filter result is published; click
     * positions index this list.
     */
    private ArrayList<Store> displayingStores;

    /**
     * Stays null when the intent carries no extras.
     */
    private String selectionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_select);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        CentralWorldApplication app = (CentralWorldApplication) getApplication();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            selectionType = extras.getString(SELECTION_TYPE_EXTRAS_KEY);
        }

        // The returned list is sorted in place below, not copied first.
        stores = app.getStores();
        displayingStores = stores;

        // update category list
        APIWrapper categoryWrapper = new APIWrapper(this, this);
        // This activity is the receiver; the categories come back through receiveAsyncResult.
        categoryWrapper.getCategoryList(true);

        categorySpinner = (Spinner) findViewById(R.id.store_select_category_spinner);
        categorySpinner.setOnItemSelectedListener(this);

        listView = (ListView) findViewById(R.id.store_select_list_view);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        listView.setScrollingCacheEnabled(true);
        listView.setOnItemClickListener(this);

        // Must precede the adapter: its first-letter index stores positions in this sorted order.
        Collections.sort(stores, new StoreComparator());
        adapter = new StoreArrayAdapter(this, android.R.layout.simple_list_item_1, stores);
        listView.setAdapter(adapter);

        EditText searchText = (EditText) findViewById(R.id.store_select_search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e(TAG, "Text [" + s + "]");

                // Only the text is passed; the filter reads selectedCategory itself.
                adapter.getFilter().filter(s.toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // No result is set first, so the caller sees RESULT_CANCELED and no store.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * ArrayAdapter for stores
     */
    private class StoreArrayAdapter extends ArrayAdapter<Store> implements SectionIndexer, Filterable {
        Context context;

        /**
         * Maps each first character to its lowest position in the constructor's list.
         */
        HashMap<String, Integer> azIndexer;
        String[] sections;

        ArrayList<Store> storeList;
        /**
         * Created on the first getFilter call and reused after that.
         */
        Filter filter;

        public StoreArrayAdapter(Context context, int textviewResourceId, ArrayList<Store> objects) {
            super(context, textviewResourceId, objects);
            this.context = context;
            this.storeList = objects;

            azIndexer = new HashMap<String, Integer>();

            int size = storeList.size();
            // The reverse walk leaves the lowest index per letter. Example: for "Cafe", "Deli",
            // "Donut", i=2 puts D→2, i=1 puts D→1, i=0 puts C→0, giving C→0 and D→1.
            for (int i = size - 1; i >= 0; i--) {
                Store element = storeList.get(i);
                // Maps each first letter to the first position it occurs at
                azIndexer.put(element.getName().substring(0,1), i);
            }

            Set<String> keys = azIndexer.keySet(); // set of letters
            Iterator<String> it = keys.iterator();
            ArrayList<String> keyList = new ArrayList<String>();

            while (it.hasNext()) {
                String key = it.next();
                keyList.add(key);
            }

            // Sorted ignoring case like the list, so section positions ascend;
            // getPositionForSection indexes this same array order.
            Collections.sort(keyList, String.CASE_INSENSITIVE_ORDER);

            sections = new String[keyList.size()];
            keyList.toArray(sections);

            Log.e("Initialize Array Adapter", "Section count: " + sections.length);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads the current rows, which change with each filter result.
            Store store = storeList.get(position);
            String storeName = store.getName();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowview = inflater.inflate(
                    android.R.layout.simple_list_item_1, parent, false);

            TextView txtView = (TextView) rowview.findViewById(android.R.id.text1);
            txtView.setText(storeName);
            txtView.setTextColor(Color.BLACK);
            return rowview;
        }

        @Override
        public int getCount() {
            return storeList != null? storeList.size() : 0;
        }

        @Override
        public int getPositionForSection(int section) {
            // Gives a full-list position, valid only while the full list is shown, which is why
            // the filter disables fast scroll for subsets.
            return azIndexer.get(sections[section]);
        }

        @Override
        public int getSectionForPosition(int position) {
            return 1;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public Filter getFilter() {
            // One filter serves every keystroke, so a newer text replaces a request still waiting
            // and the results are published in order.
            if (filter == null) filter = new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread; keeps displayingStores on the same list as the rows
                    // so onItemClick returns the tapped store.
                    storeList = (ArrayList<Store>) results.values; // has the filtered values
                    displayingStores = storeList;
                    Log.e(TAG, "Notify dataset changed");
                    adapter.notifyDataSetChanged();  // notifies the data with new filtered values
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values

                    // Runs on a worker thread; filters when there is text or a category other than
                    // All.
                    if ((constraint != null && constraint.length() != 0) || (selectedCategory != null && selectedCategory.getCategoryId() != 0)) {
                        List<Store> nStoreList = new ArrayList<Store>();

                        for (Store s : stores) {
                            Log.e(TAG, "Store Name: " + s.getName() + ", Category Count: " + s.getCategories().size());

                            // Case-insensitive prefix match plus category membership. Example:
                            // text "ce" with All keeps "Central Cafe" but not "Mercer".
                            if (s.getName().toUpperCase().startsWith(constraint.toString().toUpperCase()) &&
                                    (selectedCategory == null || selectedCategory.getCategoryId() == 0 || (s.getCategories().size() > 0 && s.getCategories().contains(selectedCategory)))) {
                                nStoreList.add(s);
                            }
                        }

                        results.values = nStoreList;
                        results.count = nStoreList.size();

                        // The activity's runOnUiThread is used because view calls must happen on
                        // the UI thread; fast scroll is off since section positions describe the
                        // full list.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setFastScrollEnabled(false);
                                listView.setFastScrollAlwaysVisible(false);
                            }
                        });

                    } else {
                        // Returns the shared full list, whose order matches the section index
                        // again, and turns fast scroll back on on the UI thread.
                        results.values = stores;
                        results.count = stores.size();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setFastScrollEnabled(true);
                                listView.setFastScrollAlwaysVisible(true);
                            }
                        });
                    }

                    Log.e(TAG, "Result count: " + results.count);

                    return results;
                }
            };
            return filter;
        }
    }

    /**
     * Store comparator based on the name of store
     */
    private class StoreComparator implements Comparator<Store> {
        @Override
        public int compare(Store store1, Store store2) {
            // Ignores case so the list order matches the section order.
            return store1.getName().compareToIgnoreCase(store2.getName());
        }
    }

    /**
     * Keeps the order of categories, so spinner position i names categories.get(i).
     */
    private ArrayList<String> getCategoryNameList(ArrayList<Category> categories) {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < categories.size(); i++) {
            result.add(categories.get(i).getCategoryName());
        }
        return result;
    }

    @Override
    public void receiveAsyncResult(Object result) {
        // Any exception here, such as a missing "status_code" failing to unbox, is caught and
        // printed, and the spinner stays unchanged.
        try {
            if (result instanceof HashMap) {
                HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
                int statusCode = (Integer) resultMap.get("status_code");

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Result is OK");

                    categories = (ArrayList<Category>) resultMap.get("categories");

                    if (categories != null) {
                        Category allCategory = new Category(0, "All");
                        // Id 0 marks the no-category entry, and index 0 keeps spinner positions
                        // equal to list indexes.
                        categories.add(0, allCategory);

                        // This local adapter shadows the store adapter field and holds only names.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getCategoryNameList(categories));
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        categorySpinner.setAdapter(adapter);
                    } else {
                        Log.e(TAG, "Event list is null");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Filter the list again with the newly selected category
        selectedCategory = categories.get(pos);

        Log.e(TAG, "Selected Category (" + selectedCategory.getCategoryId() + "):" + selectedCategory.getCategoryName());

        EditText searchText = (EditText) findViewById(R.id.store_select_search_text);
        // Re-filters with the current text so both the prefix and the new category apply.
        adapter.getFilter().filter(searchText.getText());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // set result and send it back
        Intent returnIntent = new Intent();
        // The position refers to the visible rows, so the store comes from displayingStores.
        returnIntent.putExtra(SELECTED_STORE_EXTRAS_KEY, displayingStores.get(position));
        // Set before finish so the caller receives the store with RESULT_OK.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
