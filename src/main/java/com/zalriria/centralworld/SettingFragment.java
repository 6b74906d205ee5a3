/*
 * Shows a settings screen where the user picks a display language from a spinner and a navigation
 * method (escalator or elevator) by tapping one of two rows, plus a button that opens MapActivity.
 * Both choices are kept in the default SharedPreferences under the keys "preferred_language" and
 * "navigation_method", read and written only through the static getters and savers, which any
 * Context can call. onCreateView reads the stored values to preselect the spinner row and the
 * check mark, and the listeners write each new choice back at once with commit.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A simple {@link Fragment} subclass for the language and navigation settings.
 * Use the {@link SettingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Titles shown in the spinner; each sits at the same list index as its stored code below.
     */
    private static final String LANG_EN_TITLE = "English";
    private static final String LANG_TH_TITLE = "ภาษาไทย";
    private static final String LANG_CH_TITLE = "官話";

    /**
     * Codes actually written to preferences; "EN" doubles as the default when nothing is saved.
     */
    private static final String LANG_EN_VALUE = "EN";
    private static final String LANG_TH_VALUE = "TH";
    private static final String LANG_CH_VALUE = "CH";

    /**
     * Ints stored under "navigation_method"; escalator is also the default when nothing is saved.
     */
    public static final int NAVIGATION_METHOD_ESCALATOR = 0;
    public static final int NAVIGATION_METHOD_ELEVATOR = 1;

    private static final String TAG = "SettingFragment";

    /**
     * The two lists are parallel: spinner position i shows languageTitles.get(i) and stores
     * languageValues.get(i), so position 1 shows the Thai title and saves "TH". Reordering one
     * list without the other would save the wrong code.
     */
    private static final ArrayList<String> languageTitles = new ArrayList<String>(Arrays.asList(LANG_EN_TITLE, LANG_TH_TITLE, LANG_CH_TITLE));
    private static final ArrayList<String> languageValues = new ArrayList<String>(Arrays.asList(LANG_EN_VALUE, LANG_TH_VALUE, LANG_CH_VALUE));

    private Button mapButton;

    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SettingFragment.
     */
    public static SettingFragment newInstance(String param1, String param2) {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, "OnCreateView");

        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        Spinner spinner = (Spinner) v.findViewById(R.id.settings_language_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, languageTitles);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // Falls back to "EN" when no language has been saved, which maps to spinner position 0.
        String lang = getPreferredLanguage(getActivity());

        Log.e(TAG, "Selected language value: " + lang + ", Index: " + languageValues.indexOf(lang));

        // Maps the stored code back to its spinner position through the parallel list, for example
        // "CH" gives index 2.
        spinner.setSelection(languageValues.indexOf(lang));
        spinner.setOnItemSelectedListener(this);


        // Only the stored method's row gets the check drawable; a stored value other than 0 or 1
        // checks neither row.
        if (getNavigationMethod(getActivity()) == NAVIGATION_METHOD_ESCALATOR) {
            ImageView imageView = (ImageView) v.findViewById(R.id.settings_navigation_escalator_selector);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked));
        }
        else if (getNavigationMethod(getActivity()) == NAVIGATION_METHOD_ELEVATOR) {
            ImageView imageView = (ImageView) v.findViewById(R.id.settings_navigation_elevator_selector);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked));
        }

        LinearLayout escalatorSelector = (LinearLayout) v.findViewById(R.id.settings_navigation_escalator);
        escalatorSelector.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves first, then sets the check on this row and clears the other so exactly one
                // row shows it. getView() is used because the click's v is the tapped row, not the
                // fragment's root view that holds both selectors.
                saveNavigationMethod(NAVIGATION_METHOD_ESCALATOR, getActivity());
                ImageView imageView = (ImageView) getView().findViewById(R.id.settings_navigation_escalator_selector);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked));
                imageView = (ImageView) getView().findViewById(R.id.settings_navigation_elevator_selector);
                imageView.setImageDrawable(null);
            }
        });

        LinearLayout elevatorSelector = (LinearLayout) v.findViewById(R.id.settings_navigation_elevator);
        elevatorSelector.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the escalator handler: saves 1, clears the escalator check and checks
                // the elevator row.
                saveNavigationMethod(NAVIGATION_METHOD_ELEVATOR, getActivity());
                ImageView imageView = (ImageView) getView().findViewById(R.id.settings_navigation_escalator_selector);
                imageView.setImageDrawable(null);
                imageView = (ImageView) getView().findViewById(R.id.settings_navigation_elevator_selector);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked));
            }
        });

        mapButton = (Button) v.findViewById(R.id.map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the map as a separate activity; the settings fragment stays underneath in
                // the back stack.
                Intent intent = new Intent(getActivity(), MapActivity.class);
                startActivity(intent);
            }
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public static String getPreferredLanguage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the saved code, or "EN" if the key has never been written.
        return prefs.getString("preferred_language", LANG_EN_VALUE);
    }

    public static void savePreferredLanguage(String preferredLanguage, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preferred_language", preferredLanguage);
        // commit writes synchronously, so a getPreferredLanguage call made right after sees the
        // new value.
        editor.commit();
    }

    public static int getNavigationMethod(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the saved method, or 0 (escalator) if the key has never been written.
        return prefs.getInt("navigation_method", NAVIGATION_METHOD_ESCALATOR);
    }

    public static void saveNavigationMethod(int navigationMethod, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();


        // Stores the int as given; onCreateView only recognises 0 and 1 when drawing the check
        // mark.
        editor.putInt("navigation_method", navigationMethod);
        editor.commit();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        String selectedLanguage = languageValues.get(pos);

        Log.e(TAG, "Selected language: " + selectedLanguage);

        savePreferredLanguage(selectedLanguage, getActivity());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public interface OnFragmentInteractionListener{
        public void onFragmentInteraction(Uri uri);
    }



}
