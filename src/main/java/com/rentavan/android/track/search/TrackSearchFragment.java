/*
 * Builds a track search form, turns its state into a SearchRequestBuilder, and opens the result
 * list with the built request. onCreateView inflates the layout, fills the spinners, creates one
 * checkbox per enum constant in five collapsible sections, and wires listeners; onResume then
 * loads the application user. When Search is pressed, _newSearchBuilder reads every widget into a
 * fresh builder. If the area checkbox is on, a location is attached first: either the typed area
 * is geocoded asynchronously through AddressConverter, or the last known device location is used.
 * Reset swaps this fragment for a new instance, which drops all entered criteria.
 */
package com.rentavan.android.track.search;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.rentavan.android.RentaVanFragment;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.SearchRequestBuilder;
import com.rentavan.android.domain.Address;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.domain.RouteProperty;
import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackCharacter;
import com.rentavan.android.domain.TrackClassification;
import com.rentavan.android.domain.TrackRoad;
import com.rentavan.android.domain.TrackRoadbed;
import com.rentavan.android.track.TrackTypeButton;
import com.rentavan.android.widget.CheckboxRobotoRegularDark;
import com.rentavan.android.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment where user can input his track search criteria
 */
public final class TrackSearchFragment extends RentaVanFragment implements View.OnClickListener {

    private static final String TAG = TrackSearchFragment.class.getSimpleName();


    /**
     * Used by openCloseView to scroll to the bottom once an expanded section has been laid out.
     */
    private ScrollView         scrollView;
    private RelativeLayout     moreView;
    private TextView           moreViewBtn;
    private FlowLayout         propertiesView;
    private TextView           propertiesViewBtn;
    private FlowLayout         officialView;
    private TextView           officialViewBtn;
    private FlowLayout         roadBedView;
    private TextView           roadBedBtn;
    private FlowLayout         trackCharacterView;
    private TextView           trackCharacterBtn;
    private FlowLayout         typeOfWayView;
    private TextView           typeOfWayBtn;
    private View               root;
    private TrackTypeButton    trackTypeButtons;
    private TextView           trackLengthInfo;
    private CheckBox           tracksForMe;
    private EditText           cityEditText;
    private Spinner            _mSpnRadius;
    private CheckBox _mCbxArea;
    /**
     * Keeps the city text while area search is switched off so it can be restored when switched
     * back on; it is null until the checkbox is first unchecked.
     */
    private String cityTempTxt;

    /**
     * Each list holds the checkboxes created for one enum, in values() order. Each checkbox's tag
     * is its enum constant, which _newSearchBuilder casts back when adding the criterion.
     */
    private final List<CheckBox> allProperties  = new ArrayList<CheckBox>();
    private final List<CheckBox> allOfficial    = new ArrayList<CheckBox>();
    private final List<CheckBox> allRoadTypes   = new ArrayList<CheckBox>();
    private final List<CheckBox> allRoadBeds    = new ArrayList<CheckBox>();
    private final List<CheckBox> allTrackCharacter = new ArrayList<CheckBox>();
    /**
     * Set in onResume, or lazily by the tracksForMe listener; _newSearchBuilder dereferences it,
     * so building a request relies on one of those having run.
     */
    private AuthenticatedUser    user;

    private static final int      MAX_TRACK_LENGTH = 251; // => MAX_LENGTH + 1. 250 = MAX_LENGTH, 251 = any track

    /* ******************************************************** *
     * Create Fragment
     * ******************************************************** */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_search_track, container, false);

        scrollView = (ScrollView) root.findViewById(R.id.search_track_fragment_scroll);

        cityEditText = (EditText) root.findViewById(R.id.city);
        _mCbxArea = (CheckBox) root.findViewById(R.id.area);
        _mSpnRadius = (Spinner) root.findViewById(R.id.track_search_radius);

        // Unchecking saves the city text into cityTempTxt and clears the field; checking restores
        // it. While unchecked, the city field and radius spinner are disabled, so no area is
        // entered.
        _mCbxArea.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    cityEditText.setText(cityTempTxt);
                }else{
                    cityTempTxt = cityEditText.getText().toString();
                    cityEditText.setText(null);
                }
                cityEditText.setEnabled(isChecked);
                _mSpnRadius.setEnabled(isChecked);
                // INVISIBLE rather than GONE keeps the spinner's space, so the surrounding layout
                // does not shift when area search is toggled.
                _mSpnRadius.setVisibility(isChecked? View.VISIBLE: View.INVISIBLE);
            }
        });

        // load static content
        {   // area radius
            final String[] radiusItemValues = getResources().getStringArray(R.array.searchRadius);
            final SearchFragmentCustomStringArrayAdapter adapter = //  <- custom radius spinner adapter
                    new SearchFragmentCustomStringArrayAdapter(getActivity(), radiusItemValues);

            _mSpnRadius.setAdapter(adapter);
            final String defaultVal = getResources().getString(R.string.search_radius_default);
            // The default radius is chosen by looking up the text of a string resource in the
            // adapter, so that text must match one of the array entries exactly.
            _mSpnRadius.setSelection(adapter.getPosition(defaultVal));
        }
        { // track height
            // Height, ascent and descent all share the same list of choices; _getSpinnerValue
            // treats position 0 of these optional spinners as "no value".
            final String[] moreItemValues = getResources().getStringArray(R.array.moreSearchCriteria);
            final Spinner spnHeight = (Spinner) root.findViewById(R.id.track_search_height_spinner);
            spnHeight.setAdapter(new SearchFragmentCustomStringArrayAdapter(getActivity(), moreItemValues));
        }
        { // track ascent
            final String[] moreItemValues = getResources().getStringArray(R.array.moreSearchCriteria);
            final Spinner spnAscent = (Spinner) root.findViewById(R.id.track_search_ascent_spinner);
            spnAscent.setAdapter(new SearchFragmentCustomStringArrayAdapter(getActivity(), moreItemValues));
        }
        { // track descent
            final String[] moreItemValues = getResources().getStringArray(R.array.moreSearchCriteria);
            final Spinner spnDescent = (Spinner) root.findViewById(R.id.track_search_descent_spinner);
            spnDescent.setAdapter(new SearchFragmentCustomStringArrayAdapter(getActivity(), moreItemValues));
        }

        moreView = (RelativeLayout) root.findViewById(R.id.track_more_wrapper);
        moreViewBtn = (TextView) root.findViewById(R.id.track_more_lbl);
        moreViewBtn.setOnClickListener(this);

        // Wraps the track type button group; its selection is read back through
        // getSelectedTrackTypes when the request is built.
        trackTypeButtons = new TrackTypeButton(getActivity(), root.findViewById(R.id.track_types));

        // create hiddenLayouts
        initOfficial();
        // Each init method finds its section and label in root, makes this fragment the label's
        // click listener (see onClick), and fills the section with checkboxes. All of them need
        // root, so they must run after the inflate above.
        initProperties();
        initResetButton();
        initRoadType();
        initRoadBed();
        initCharacters();
        initSearchButton();

        trackLengthInfo = (TextView) root.findViewById(R.id.track_length_info);
        final SeekBar trackLength = (SeekBar) root.findViewById(R.id.track_length);
        trackLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress equal to MAX_TRACK_LENGTH shows the "any" label; any other value is
                // shown in km. A progress of 0 is raised to 1, so the smallest length shown is 1
                // km.
                if (progress == MAX_TRACK_LENGTH) {
                    trackLengthInfo.setText(getString(R.string.fragment_search_any_lbl));
                } else {
                    if (progress == 0) {
                        // setProgress(1) fires this listener again with progress 1, which takes
                        // the else path; the local assignment below keeps this call's text
                        // consistent too.
                        trackLength.setProgress(1);
                        progress = 1;
                    }
                    trackLengthInfo.setText(getString(R.string.track_int_km, progress));
                }
            }
        });

        tracksForMe = (CheckBox) root.findViewById(R.id.tracks_from_me);
        tracksForMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // When checked, the user field is locked and shows the application user's name;
                // when unchecked, it is cleared and editable again.
                final EditText userText = (EditText) root.findViewById(R.id.track_user);
                userText.setEnabled(!isChecked);
                if (isChecked) {
                    if (user == null) {
                        // Covers a check arriving before onResume has set user.
                        user = GPSiesdroidApplication.ref().getApplicationUser();
                    }
                    userText.setText(user.getUserName());
                } else {
                    userText.setText(null);
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // if user is authenticated checkbox can be visible
        user = GPSiesdroidApplication.ref().getApplicationUser();
        // Only authenticated users get the "my tracks" checkbox.
        if (user.isAuthenticated()) {
            tracksForMe.setVisibility(View.VISIBLE);
        } else {
            // Unchecking fires the tracksForMe listener, which clears the user field and enables
            // it; the explicit enable below also covers a box that was already unchecked.
            tracksForMe.setChecked(false);
            tracksForMe.setVisibility(View.GONE);
            root.findViewById(R.id.track_user).setEnabled(true);
        }
    }

    /* ******************************************************** *
     * SearchFragment
     * ******************************************************** */

    private void initSearchButton() {
        final Button btnSearch = (Button) root.findViewById(R.id.btn_search_track);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _onClickSearch(view);
            }
        });
    }

    /**
     * A fresh builder is made per click. Three paths follow: no area search starts at once; a
     * typed area is geocoded first; an area search with an empty city uses the last known
     * location.
     */
    private void _onClickSearch(View view) {
        final SearchRequestBuilder builder = _newSearchBuilder();

        if( !searchInArea() ){
            _startSearch(builder);
        }else if (!TextUtils.isEmpty(builder.getArea())) {
            AsyncTaskCompleteListener callback = new AsyncTaskCompleteListener<Address>() {
                @Override
                public void onTaskComplete(Address result_domain) {
                    _locationReceive(builder, result_domain);
                }

                @Override
                public void onTaskError(RentaVanErrorResponse<Address> response) {
                    _showError(response);
                }
            };
            // Geocoding runs in the background; the callback runs later on the main thread.
            // AddressConverter reports an IOException or an empty result through onTaskError with
            // a null response.
            AddressConverter.getLatLngFromAddress(getContext(), callback, builder.getArea());
        } else {
            final Location myLocation = GPSiesdroidApplication.ref().getLastLocation();
            // In this branch the area is already empty, so the toast is shown only when no last
            // location is available.
            if (myLocation == null && TextUtils.isEmpty(builder.getArea())) {
                final Toast toast = Toast.makeText(getContext(), "Can't find your current location", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // The last known device location becomes the search centre.
                builder.setCurrentLocation(myLocation);
                _startSearch(builder);
            }
        }
    }

    private void _locationReceive(SearchRequestBuilder builder, Address result_domain) {

        // Without coordinates the same "address not found" message is shown as for a geocoding
        // error.
        if (result_domain.getLocation() == null) {
            _showError(null);
        } else {
            // The provider name is left empty; only latitude and longitude are read by the
            // builder.
            Location myLocation = new Location("");
            myLocation.setLatitude(result_domain.getLocation().getLatitude());
            myLocation.setLongitude(result_domain.getLocation().getLongitude());
            builder.setCurrentLocation(myLocation);
            _startSearch(builder);
        }
    }

    /**
     * The response argument is not read; every error shows the same "address not found" toast.
     */
    private void _showError(RentaVanErrorResponse<Address> response) {
        final Context context = getContext();
        // A geocoding callback can arrive after the fragment has been detached, when getContext
        // returns null; the message is then dropped.
        if(context == null){
            return;
        }

        // Any exception from building or showing the toast is swallowed, so a late callback never
        // crashes the app.
        try {
            final Toast toast = Toast.makeText(context, R.string.search_error_address_not_found, Toast.LENGTH_LONG);
            toast.show();
        } catch (final Throwable t) {
        }
    }

    private void _startSearch(SearchRequestBuilder builder) {

        // Same detach guard as _showError, since this also runs from the asynchronous geocoding
        // callback.
        final Context context = getContext();
        if(context == null){
            return;
        }

        final Intent intent = new Intent(context, TrackSearchResultListActivity.class);
        // The result list receives whatever builder.build() returns, under the key
        // extra_search_url.
        intent.putExtra("extra_search_url", builder.build());
        startActivity(intent);
    }

    private void initResetButton() {
        final View button = root.findViewById(R.id.btn_search_reset);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _resetFragment();
            }
        });
    }

    private void _resetFragment() {
        // Replacing this fragment in R.id.content with a new instance rebuilds every widget in its
        // default state; remove before replace detaches this instance in the same transaction.
        final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.remove(this);
        ft.replace(R.id.content, new TrackSearchFragment());
        ft.commit();
    }

    /* ******************************************************** *
     * FlowLayouts
     * ******************************************************** */

    private void initProperties() {
        propertiesView = (FlowLayout) root.findViewById(R.id.track_search_properties);
        propertiesViewBtn = (TextView) root.findViewById(R.id.track_properties_lbl);
        propertiesViewBtn.setOnClickListener(this);

        // One dark checkbox per TrackAttribute, labelled by its string resource and tagged with
        // the constant; allProperties keeps them for _newSearchBuilder.
        for (final TrackAttribute type : TrackAttribute.values()) {
            final CheckboxRobotoRegularDark trackAttributeCheckBox = new CheckboxRobotoRegularDark(getActivity());
            trackAttributeCheckBox.setText(type.getStringResource());
            trackAttributeCheckBox.setTag(type);
            trackAttributeCheckBox.setTextColor(getResources().getColor(R.color.gps_grey_light));
            propertiesView.addView(trackAttributeCheckBox);
            allProperties.add(trackAttributeCheckBox);
        }
    }

    private void initRoadType() {
        typeOfWayView = (FlowLayout) root.findViewById(R.id.track_terrain_type);
        typeOfWayBtn = (TextView) root.findViewById(R.id.track_terrain_type_lbl);
        typeOfWayBtn.setOnClickListener(this);

        // Same pattern as initProperties, for TrackRoad constants collected in allRoadTypes.
        for (final TrackRoad tr : TrackRoad.values()) {
            final CheckboxRobotoRegularDark att = new CheckboxRobotoRegularDark(getActivity());
            att.setText(tr.getStringResource());
            att.setTag(tr);
            att.setTextColor(getResources().getColor(R.color.gps_grey_light));
            typeOfWayView.addView(att);
            allRoadTypes.add(att);
        }
    }

    private void initRoadBed() {
        roadBedView = (FlowLayout) root.findViewById(R.id.track_roadbed);
        roadBedBtn = (TextView) root.findViewById(R.id.track_roadbed_lbl);
        roadBedBtn.setOnClickListener(this);

        // Same pattern, for TrackRoadbed constants collected in allRoadBeds.
        for (final TrackRoadbed type : TrackRoadbed.values()) {
            final CheckboxRobotoRegularDark att = new CheckboxRobotoRegularDark(getActivity());
            att.setText(type.getStringResource());
            att.setTag(type);
            att.setTextColor(getResources().getColor(R.color.gps_grey_light));
            roadBedView.addView(att);
            allRoadBeds.add(att);
        }
    }

    private void initCharacters() {
        trackCharacterView = (FlowLayout) root.findViewById(R.id.track_characters);
        trackCharacterBtn = (TextView) root.findViewById(R.id.track_characters_lbl);
        trackCharacterBtn.setOnClickListener(this);

        // Same pattern, for TrackCharacter constants collected in allTrackCharacter.
        for (final TrackCharacter type : TrackCharacter.values()) {
            final CheckboxRobotoRegularDark att = new CheckboxRobotoRegularDark(getActivity());
            att.setText(type.getStringResource());
            att.setTag(type);
            att.setTextColor(getResources().getColor(R.color.gps_grey_light));
            trackCharacterView.addView(att);
            allTrackCharacter.add(att);
        }
    }

    private void initOfficial() {
        officialView = (FlowLayout) root.findViewById(R.id.track_official);
        officialViewBtn = (TextView) root.findViewById(R.id.track_official_lbl);
        officialViewBtn.setOnClickListener(this);

        // Same pattern, for TrackClassification constants collected in allOfficial.
        for (final TrackClassification type : TrackClassification.values()) {
            final CheckboxRobotoRegularDark trackOfficialView = new CheckboxRobotoRegularDark(getActivity());
            trackOfficialView.setText(type.getStringResource());
            trackOfficialView.setTag(type);
            trackOfficialView.setTextColor(getResources().getColor(R.color.gps_grey_light));
            officialView.addView(trackOfficialView);
            allOfficial.add(trackOfficialView);
        }
    }

    /* ******************************************************** *
     * open/close flow layouts
     * ******************************************************** */

    private void openCloseView(TextView button, View view, boolean scrollDown) {
        // Toggles the section: a visible section becomes GONE with a down arrow on its label;
        // otherwise it becomes VISIBLE with an up arrow.
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, button.getResources().getDrawable(R.drawable.gpsiestheme_ic_arrowdown), null);
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, button.getResources().getDrawable(R.drawable.gpsiestheme_ic_arrowup), null);
            view.setVisibility(View.VISIBLE);
            if (scrollDown) {
                // Scrolling is posted so it runs after the newly visible section has been
                // measured; scrolling at once would use the old content height.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only labels registered by the init methods and onCreateView reach here; the roadbed and
        // terrain type sections also scroll to the bottom when opened.
        switch (view.getId()) {
            case R.id.track_more_lbl:
                openCloseView(moreViewBtn, moreView, false);
                break;
            case R.id.track_official_lbl:
                openCloseView(officialViewBtn, officialView, false);
                break;
            case R.id.track_properties_lbl:
                openCloseView(propertiesViewBtn, propertiesView, false);
                break;
            case R.id.track_roadbed_lbl:
                openCloseView(roadBedBtn, roadBedView, true);
                break;
            case R.id.track_terrain_type_lbl:
                openCloseView(typeOfWayBtn, typeOfWayView, true);
                break;
            case R.id.track_characters_lbl:
                openCloseView(trackCharacterBtn, trackCharacterView, false);
                break;
        }
    }

    /* ******************************************************** *
     * create searchBuilder
     * ******************************************************** */

    public SearchRequestBuilder getSearchBuilder() {
        // Returns a new builder built from the current widget state on each call; nothing is
        // cached.
        return _newSearchBuilder();
    }

    private SearchRequestBuilder _newSearchBuilder() {
        final SearchRequestBuilder builder = new SearchRequestBuilder();

        builder.setTrackTypes(trackTypeButtons.getSelectedTrackTypes());

        final String name = ((TextView) root.findViewById(R.id.track_name)).getText().toString();
        builder.setSearchText(name);

        final TextView userText = (TextView) root.findViewById(R.id.track_user);
        // With "my tracks" checked, the stored user name is used rather than the user field's
        // text.
        if (tracksForMe.isChecked()) {
            builder.setSearchUsername(this.user.getUserName());
        } else {
            builder.setSearchUsername(userText.getText().toString());
        }

        // The authentication hash is sent only for authenticated users.
        if (this.user.isAuthenticated()) {
            builder.setUserHash(this.user.getAuthenticatedHash());
        }

        // Area and maximum length are added only for area search. The raw seek bar progress is
        // passed on, so MAX_TRACK_LENGTH (251) reaches the builder when "any" is selected.
        if( _mCbxArea.isChecked() ){
            final String city = cityEditText.getText().toString().trim(); // trim remove accidentally added
                                                                          // spaces from the end or beginning
            builder.setArea(city);
            final SeekBar trackLength = (SeekBar) root.findViewById(R.id.track_length);
            builder.setMaxLength(trackLength.getProgress());
        }

        // Radius is mandatory, so it is parsed even from position 0, and even when area search is
        // off.
        final int radius = _getSpinnerValue(R.id.track_search_radius, KM, true);
        builder.setRadius(radius);

        // Optional spinners give -1 when their first entry is selected or the text cannot be
        // parsed.
        final int height = _getSpinnerValue(R.id.track_search_height_spinner, M, false);
        builder.setMaxHeight(height);

        final int ascent = _getSpinnerValue(R.id.track_search_ascent_spinner, M, false);
        builder.setMaxAscent(ascent);

        final int descent = _getSpinnerValue(R.id.track_search_descent_spinner, M, false);
        builder.setMaxDescent(descent);

        final RadioGroup courseRadio = (RadioGroup) root.findViewById(R.id.course_selection);
        // If neither course button is checked, no route property is set.
        if (courseRadio.getCheckedRadioButtonId() == R.id.radioOneWay) {
            builder.setProperty(RouteProperty.ONE_WAY.getValue());
        } else if (courseRadio.getCheckedRadioButtonId() == R.id.radioRoundcourse) {
            builder.setProperty(RouteProperty.CIRCUIT.getValue());
        }

        // Each checked box adds its tagged enum constant; unchecked sections add nothing.
        for (final CheckBox checkBox : allOfficial) {
            if (checkBox.isChecked()) {
                builder.addTrackClassification((TrackClassification) checkBox.getTag());
            }
        }
        for (final CheckBox checkBox : allProperties) {
            if (checkBox.isChecked()) {
                builder.addTrackAttribute((TrackAttribute) checkBox.getTag());
            }
        }
        for (final CheckBox checkBox : allRoadTypes) {
            if (checkBox.isChecked()) {
                builder.addTrackRoad((TrackRoad) checkBox.getTag());
            }
        }
        for (final CheckBox checkBox : allRoadBeds) {
            if (checkBox.isChecked()) {
                builder.addTrackRoadBed((TrackRoadbed) checkBox.getTag());
            }
        }
        for (final CheckBox checkBox : allTrackCharacter) {
            if (checkBox.isChecked()) {
                builder.addTrackCharacter((TrackCharacter) checkBox.getTag());
            }
        }

        return builder;
    }

    /**
     * Reads the same checkbox as _mCbxArea, looked up again by id.
     */
    public boolean searchInArea(){
        return ((CheckBox)root.findViewById(R.id.area)).isChecked();
    }

    private static final String KM = " km";
    private static final String M  = " m";

    /**
     * Returns the selected number with its unit suffix stripped: an item such as "500 m" with
     * suffix " m" becomes "500", then 500. Non-mandatory spinners at position 0 give -1 without
     * parsing.
     */
    private int _getSpinnerValue(int id, String suffix, boolean mandatory) {
        final Spinner spinner = (Spinner) root.findViewById(id);
        if (!mandatory && spinner.getSelectedItemPosition() == 0) {
            return -1;
        }

        try {
            // replace removes every occurrence of the suffix; an item such as "10 km" with KM
            // gives "10".
            final String value = spinner.getSelectedItem().toString().replace(suffix, "");
            return Integer.parseInt(value);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage());
            return -1;
        }
    }

    @Override
    public String getHelpKey() {
        // A fixed key that identifies this screen to getHelpKey callers.
        return "TrackSearchActivity";
    }

}
