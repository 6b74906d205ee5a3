/*
 * Shows the store list in a fragment, with a search box and a category spinner that narrow it and
 * a button that opens the map. The full list comes from the application, is sorted by name
 * ignoring case and is handed to an adapter that builds a first-letter index for fast scrolling.
 * Categories arrive later in receiveAsyncResult, which fills the spinner with an "All" entry in
 * front. Typing or picking a category re-runs the adapter's single filter. The filter's published
 * result becomes both the adapter's rows and displayingStores, and onItemClick reads
 * displayingStores to open the tapped store's details.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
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

public class StoreListFragment extends Fragment implements BaseAsyncInterface, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    private static final String TAG = "StoreListFragment";
    private OnFragmentInteractionListener mListener;

    /**
     * Full store list, sorted by name in onCreateView; every filter run scans this list, never a
     * previous result, so removing characters widens the rows again.
     */
    private ArrayList<Store> stores;
    /**
     * Categories from the server with an "All" entry (id 0) inserted at index 0, so a spinner
     * position is also an index into this list.
     */
    private ArrayList<Category> categories;
    /**
     * Null until the spinner reports a selection; both null and id 0 mean the filter applies no
     * category restriction.
     */
    private Category selectedCategory;
    private Spinner categorySpinner;
    private ListView listView;
    private StoreArrayAdapter adapter;
    /**
     * The list the rows currently show: the same object as stores at first, then whatever the
     * filter last published. Click positions are looked up here, so it must stay in step with the
     * adapter's rows.
     */
    private ArrayList<Store> displayingStores;
    private ProgressBar progressBar;

    private Button mapButton;

    /**
     * Creates a new instance of this fragment with an empty argument bundle.
     * The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment StoreListFragment.
     */
    public static StoreListFragment newInstance(String param1, String param2) {
        StoreListFragment fragment = new StoreListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public StoreListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_store_list, container, false);

        // The returned list is sorted in place further down, not copied first.
        stores = ((CentralWorldApplication) getActivity().getApplication()).getStores();
        // Aliases the same list, so until the first filter result a clicked position indexes the
        // full sorted list.
        displayingStores = stores;

        // update category list
        APIWrapper categoryWrapper = new APIWrapper(getActivity(), this);
        // This fragment is passed as the receiver, and the result is handled in
        // receiveAsyncResult; until it arrives the spinner has no adapter and selectedCategory
        // stays null.
        categoryWrapper.getCategoryList(true);

        categorySpinner = (Spinner) v.findViewById(R.id.store_category_spinner);
        categorySpinner.setOnItemSelectedListener(this);

        mapButton = (Button) v.findViewById(R.id.map_button);

        listView = (ListView) v.findViewById(R.id.store_list_view);
        // Fast scroll uses the adapter's section index; the filter switches it off while a subset
        // is shown and back on for the full list.
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        listView.setScrollingCacheEnabled(true);
        listView.setOnItemClickListener(this);

        // Must happen before the adapter is built: the adapter's first-letter index records
        // positions in this order, and its sections assume names ascend ignoring case.
        Collections.sort(stores, new StoreComparator());
        adapter = new StoreArrayAdapter(getActivity().getApplicationContext(), android.R.layout.simple_list_item_1, stores);
        listView.setAdapter(adapter);

        EditText searchText = (EditText) v.findViewById(R.id.store_search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e(TAG, "Text [" + s + "]");

                // Only the text is passed; the selected category is read from the field inside the
                // filter, so both restrictions apply on every run.
                adapter.getFilter().filter(s.toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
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

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Keeps the order of categories, so spinner position i names categories.get(i). An empty input
     * gives an empty list.
     */
    private ArrayList<String> getCategoryNameList(ArrayList<Category> categories) {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < categories.size(); i++) {
            result.add(categories.get(i).getCategoryName());
        }
        return result;
    }

    /**
     * Names in the current order of the full list, one per store.
     */
    private ArrayList<String> getStoreNames() {
        ArrayList<String> storeNames = new ArrayList<String>();

        for (int i = 0; i < stores.size(); i++) {
            storeNames.add(stores.get(i).getName());
        }

        return storeNames;
    }

    @Override
    public void receiveAsyncResult(Object result) {
        // Any exception in here, such as a ClassCastException from an unexpected value type or a
        // NullPointerException from unboxing a missing "status_code", is caught and printed,
        // leaving the spinner as it was.
        try {
            if (result instanceof HashMap) {
                HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
                // Expects an Integer under "status_code"; any status other than HTTP_OK falls
                // through with no change.
                int statusCode = (Integer) resultMap.get("status_code");

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Result is OK");

                    categories = (ArrayList<Category>) resultMap.get("categories");

                    if (categories != null) {
                        // Id 0 is what the filter treats as no category; putting it first keeps
                        // spinner positions equal to list indexes.
                        Category allCategory = new Category(0, "All");
                        categories.add(0, allCategory);

                        // This local adapter shadows the store adapter field and holds only
                        // category names.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getCategoryNameList(categories));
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

        // getView here is the fragment's root view, so this finds the same search box wired in
        // onCreateView.
        EditText searchText = (EditText) getView().findViewById(R.id.store_search_text);
        // Re-filters with the current text. With empty text and a category other than All the
        // filter still narrows, since an empty prefix matches every name and only the category
        // test removes stores.
        adapter.getFilter().filter(searchText.getText());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is in the visible rows, so it is looked up in displayingStores rather than
        // stores; after a filter the two differ.
        Store selectedStore = displayingStores.get(position);
        Intent detailsIntent = new Intent(getActivity(), StoreDetailActivity.class);
        // For this putExtra call to compile, Store must be Parcelable or Serializable.
        detailsIntent.putExtra("store", selectedStore);

        PendingIntent pendingIntent = TaskStackBuilder.create(getActivity()).addParentStack(MainActivity.class)
                .addNextIntentWithParentStack(new Intent(getActivity(), MainActivity.class)).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
        builder.setContentIntent(pendingIntent);
        getActivity().startActivity(detailsIntent);
    }

    /**
     * ArrayAdapter for stores
     */
    private class StoreArrayAdapter extends ArrayAdapter<Store> implements SectionIndexer, Filterable {
        Context context;

        /**
         * Maps a first character of a store name to the lowest position it has in the list given
         * to the constructor.
         */
        HashMap<String, Integer> azIndexer;
        /**
         * Distinct first characters sorted ignoring case; a section index is a position in this
         * array.
         */
        String[] sections;

        /**
         * Rows being shown: starts as the constructor's list and is replaced by each published
         * filter result. getView and getCount read this field, not the superclass's list.
         */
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

            // Walking from the end means the last put for each letter carries the lowest index.
            // Example: for "Apple", "Avocado", "Banana", i=2 puts B→2, i=1 puts A→1, i=0 puts A→0,
            // leaving A→0 and B→2.
            int size = storeList.size();
            for (int i = size - 1; i >= 0; i--) {
                // Keys are case-sensitive, so "a" and "A" become separate sections; an empty name
                // makes substring(0,1) throw.
                Store element = storeList.get(i);
                // Maps each first letter to the first position it occurs at
                azIndexer.put(element.getName().substring(0,1), i);
            }

            Set<String> keys = azIndexer.keySet(); // set of letters
            Iterator<String> it = keys.iterator();
            // Copied into a list so the letters can be sorted, since HashMap key order is
            // arbitrary.
            ArrayList<String> keyList = new ArrayList<String>();

            while (it.hasNext()) {
                String key = it.next();
                keyList.add(key);
            }

            // Sections are ordered ignoring case, as the list is, so their positions ascend.
            // getPositionForSection relies on this same array order.
            Collections.sort(keyList, String.CASE_INSENSITIVE_ORDER);

            sections = new String[keyList.size()];
            keyList.toArray(sections);

            Log.e("Initialize Array Adapter", "Section count: " + sections.length);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row, without reusing convertView, and sets the name in
            // black.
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
            // Guarded because storeList is swapped for each filter result.
            return storeList != null? storeList.size() : 0;
        }

        @Override
        public int getPositionForSection(int section) {
            // Returns a position in the full list, which matches the rows only while the full list
            // is shown. Example: with sections ["A","B"] and A→0, B→2, section 1 gives 2.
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
                    // Runs on the UI thread; swaps in the new rows and points the outer
                    // displayingStores at the same list so click positions match.
                    storeList = (ArrayList<Store>) results.values; // has the filtered values
                    displayingStores = storeList;
                    Log.e(TAG, "Notify dataset changed");
                    // adapter is the outer field, which holds this same adapter instance.
                    adapter.notifyDataSetChanged();  // notifies the data with new filtered values
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values

                    // Filters when there is text or a real category; otherwise the else branch
                    // restores the full list. performFiltering runs on a worker thread, as the
                    // Filter class arranges.
                    if ((constraint != null && constraint.length() != 0) || (selectedCategory != null && selectedCategory.getCategoryId() != 0)) {
                        List<Store> nStoreList = new ArrayList<Store>();

                        for (Store s : stores) {
                            Log.e(TAG, "Store Name: " + s.getName() + ", Category Count: " + s.getCategories().size());

                            // Keeps a name with the text as a prefix, ignoring case, and the
                            // selected category unless none or All is chosen. Example: text "st"
                            // keeps "Starbucks" and "STORE" but not "Best".
                            if (s.getName().toUpperCase().startsWith(constraint.toString().toUpperCase()) &&
                                    (selectedCategory == null || selectedCategory.getCategoryId() == 0 || (s.getCategories().size() > 0 && s.getCategories().contains(selectedCategory)))) {
                                nStoreList.add(s);
                            }
                        }

                        results.values = nStoreList;
                        results.count = nStoreList.size();

                        // View calls must run on the UI thread, hence the post; fast scroll goes
                        // off because the section positions refer to the full list, not this
                        // subset.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setFastScrollEnabled(false);
                                listView.setFastScrollAlwaysVisible(false);
                            }
                        });

                    } else {
                        // Hands back the shared stores list itself, whose order matches the
                        // section index again, so fast scroll returns, on the UI thread.
                        results.values = stores;
                        results.count = stores.size();
                        getActivity().runOnUiThread(new Runnable() {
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
            // Ignores case, matching the order of the sections: "apple" sorts before "Banana".
            return store1.getName().compareToIgnoreCase(store2.getName());
        }
    }
}
