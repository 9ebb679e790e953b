/*
 * Lets the user choose filters for a member list (a sexual-interest option, an age range within 12
 * to 80, and a location) and stores them in prefs. onCreate runs initSettings, which seeds missing
 * defaults, builds both spinners and the range bar, and restores the saved choices. Choosing
 * spinner position 0 opens LocationSearchActivity under request 1000, and onActivityResult adds
 * the returned place to the spinner. The save menu item runs saveSettings, which writes every
 * value in one prefs edit and finishes with RESULT_OK. The locations and locationPoints lists are
 * shared state kept in step, with three fixed spinner entries before any place entry.
 */
package com.telderel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.domain.Data;
import com.telderel.domain.MemberDetails;
import com.telderel.session.LoginManager;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.StringUtil;
import com.telderel.view.RangeSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MemberListSettingsActivity extends ActionBarBaseActivity {

    private final int formType = 1;

    /**
     * Last place returned by the search screen; initSettings declares a local String with the same
     * name, read from prefs, which hides this field there.
     */
    private Data region;

    private Spinner sexualInterestSpinner;

    private Spinner locationSpinner;

    /**
     * Created in code with bounds 12 to 80 and added to the llAge layout, not inflated from XML.
     */
    private RangeSeekBar<Integer> ageRangeBar;

    /**
     * Spinner entries: three fixed ones at positions 0 to 2, then place names loaded from prefs,
     * then places added from search results.
     */
    private ArrayList<CharSequence> locations;

    /**
     * One "lat,lng" string, or an empty string, for each place entry in locations.
     */
    private ArrayList<CharSequence> locationPoints;

    private ArrayAdapter<CharSequence> locationAdapter;

    /**
     * Set when initSettings runs; the spinner listener ignores position 0 for the first 2000 ms,
     * so the selection made while building the screen does not open the search screen.
     */
    private long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_member_list_settings);
        initSettings();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * Menu id 1 is the save action that onOptionsItemSelected matches.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem itemSave = menu.add(0, 1, 0, R.string.save);
        itemSave.setIcon(FontIconDrawable.inflate(this, R.xml.ic_save));
        MenuItemCompat.setShowAsAction(itemSave, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Every item is reported as handled; leaving by home keeps the RESULT_CANCELED set in
     * initSettings.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == 1) {
            saveSettings();
        }

        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, whatever the request code, counts as a cancelled
        // search.
        if (resultCode != RESULT_OK) {

            if (locationSpinner.getSelectedItemPosition() == 0) {
                // fall back to the nearby option
                locationSpinner.setSelection(1);
            }

        } else {

            if (requestCode == 1000) {
                region = (Data) data.getSerializableExtra("region");

                if (region != null) {

                    // A region whose name is already listed is only selected again, so names and
                    // points are not duplicated. The point is "lat,lng" with six decimals each,
                    // e.g. 37.5 and 127.0 give "37.500000,127.000000" in any device locale.
                    if (!locations.contains(region.getStringValue1())) {
                        locations.add(region.getStringValue1());
                        locationPoints.add(String.format(Locale.US, "%f,%f", region.getDoubleValue1(), region.getDoubleValue2()));
                        locationAdapter.notifyDataSetChanged();
                    }

                    // Finds the position for a place that was just added as well as for one
                    // already listed.
                    int selection = locations.indexOf(region.getStringValue1());
                    locationSpinner.setSelection(selection);
                }
            }
        }
    }

    private void initSettings() {
        logger.d("initialize()");

        // Back or home report a cancel; only saveSettings replaces this with RESULT_OK.
        setResult(RESULT_CANCELED);

        startTime = System.currentTimeMillis();

        // Without a session the screen closes before any field is set up, so the spinners and
        // lists stay null.
        if (LoginManager.getInstance() == null) {
            toast(R.string.error_not_login, Toast.LENGTH_LONG);
            finish();
        } else {

            MemberDetails memberDetails = LoginManager.getInstance().getMemberDetails();

            // package name check, never true in this build
            if ("nsc.cuckoo".equals("com.telderel") && memberDetails.getGender() > -1) {
                query.id(R.id.tvSexualInterest).gone();
                query.id(R.id.llSexualInterest).gone();
            }

            // Seeds 2 only when nothing is stored, so a saved choice is never overwritten.
            if (prefs.getInt("memberlist.sexualinterest", -1) == -1) {
                prefs.edit().putInt("memberlist.sexualinterest", 2).apply();
            }
            int selectedSexualInterest = prefs.getInt("memberlist.sexualinterest", 2);

            ArrayAdapter<CharSequence> sexualInterestAdapter = ArrayAdapter.createFromResource(this, R.array.member_list_settings_sexual_interest_values, android.R.layout.simple_spinner_item);
            sexualInterestAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sexualInterestSpinner = query.id(R.id.spSexualInterest).adapter(sexualInterestAdapter).getSpinner();
            // Clamps the stored index to the last entry: a stored 5 with three entries selects 2.
            sexualInterestSpinner.setSelection(selectedSexualInterest > sexualInterestAdapter.getCount() - 1 ? sexualInterestAdapter.getCount() - 1 : selectedSexualInterest);

            // Seeds both bounds only when the minimum is missing.
            if (prefs.getInt("memberlist.age.min", -1) == -1) {
                prefs.edit().putInt("memberlist.age.min", 12)
                        .putInt("memberlist.age.max", 80).apply();
            }

            int ageMin = prefs.getInt("memberlist.age.min", 12);
            int ageMax = prefs.getInt("memberlist.age.max", 80);
            // Label reads "min ~ max", e.g. "20 ~ 35"; the bar's listener keeps it in step as the
            // thumbs move.
            query.id(R.id.tvAge).text(String.format(Locale.getDefault(), "%d ~ %d", ageMin, ageMax));
            ageRangeBar = new RangeSeekBar<>(12, 80, activityContext);
            ageRangeBar.setSelectedMinValue(ageMin);
            ageRangeBar.setSelectedMaxValue(ageMax);
            ageRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    query.id(R.id.tvAge).text(String.format(Locale.getDefault(), "%d ~ %d", minValue, maxValue));
                }
            });
            ((ViewGroup) findViewById(R.id.llAge)).addView(ageRangeBar);

            // saveSettings relies on these positions: 0 opens search, 2 is stored as region "1",
            // and 1 is the fallback.
            locations = new ArrayList<>();
            locations.add(getString(R.string.member_list_settings_search));
            locations.add(getString(R.string.member_list_settings_nearby));
            locations.add(getString(R.string.member_list_settings_signup));

            // load locationSpinner values
            Set<String> descs = prefs.getStringSet("memberlist.location.desc", null);

            if (descs != null) {
                for (String desc : descs) {
                    // Stored names follow the set's iteration order, which can change between
                    // launches.
                    locations.add(desc);
                }
            }

            // saveSettings reads the point for spinner position p at locationPoints index p - 3.
            // Both sets keep no order, so each point is stored as "name\tlat,lng" and is matched to
            // its name here; a name without one gets an empty point.
            locationPoints = new ArrayList<>();

            Set<String> storedPoints = prefs.getStringSet("memberlist.location.point", null);

            if (storedPoints != null) {
                for (int i = 3; i < locations.size(); i++) {
                    String point = "";
                    for (String storedPoint : storedPoints) {
                        // The tab after the name makes the match exact: for the name "Harbor",
                        // "Harbor\t37.500000,127.000000" matches and yields
                        // "37.500000,127.000000", while "Harbor Park\t…" does not. If several
                        // match, the last one wins.
                        if (storedPoint.startsWith(locations.get(i) + "\t")) {
                            point = storedPoint.substring(locations.get(i).length() + 1);
                        }
                    }
                    locationPoints.add(point);
                    logger.d("alRegions.add(%s);", point);
                }
            }

            locationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, locations);
            locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            locationSpinner = query.id(R.id.spLocation).adapter(locationAdapter).getSpinner();
            // Saved spinner position, defaulting to 2 when none is stored.
            int selectedLocation = prefs.getInt("memberlist.location.type", 2);
            logger.d("selectedLocation: %d", selectedLocation);

            String region = prefs.getString("memberlist.location.region", "");
            String selectedDesc = prefs.getString("memberlist.location.selected", "");
            logger.d("region: %s", region);
            logger.d("selectedDesc: %s", selectedDesc);

            int selection;

            // A saved place position is found again by its name because positions can move between
            // launches; otherwise a stored region of "1", which saveSettings writes for position
            // 2, selects 2; anything else selects 1. E.g. saved position 2 with region "1" selects
            // 2.
            if (selectedLocation > 2 && locations.size() > 3 && !StringUtil.isEmpty(selectedDesc)) {
                selection = findLocationIndex(selectedDesc);
            } else if ("1".equals(region)) {
                selection = 2;
            } else {
                selection = 1;
            }

            logger.d("selection: %d, alLocations.size(): %s", selection, locations.size());
            locationSpinner.setSelection(selection);

            locationSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Position 0 opens search only after the 2000 ms start window, so the initial
                    // selection is ignored.
                    if (locationSpinner.getSelectedItemPosition() == 0 && Math.abs(startTime - System.currentTimeMillis()) > 2000) {
                        startActivityForResult(new Intent(activityContext, LocationSearchActivity.class), 1000);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                    if (locationSpinner.getSelectedItemPosition() == 0 && Math.abs(startTime - System.currentTimeMillis()) > 2000) {
                        startActivityForResult(new Intent(activityContext, LocationSearchActivity.class), 1000);
                    }
                }
            });
        }
    }

    /**
     * Linear search by text; returns the first matching position, or -1 when no entry equals the
     * name.
     */
    private int findLocationIndex(String desc) {
        int result = 0;

        for (CharSequence str : locations) {

            if (str.toString().equals(desc)) {
                return result;
            }

            result++;
        }

        return -1;
    }

    private void saveSettings() {

        if (locationSpinner.getSelectedItemPosition() == 0) {
            // fall back to the nearby option
            locationSpinner.setSelection(1);
        }

        // The visible name at the chosen position; it is stored as the key for restoring the
        // selection and for the point.
        String desc = locationAdapter.getItem(locationSpinner.getSelectedItemPosition()).toString();
        logger.d("region: %s, index: %d", desc, locationSpinner.getSelectedItemPosition());

        // Point is "1" for position 2, null for position 1, and the stored "lat,lng" for a place;
        // e.g. position 4 reads locationPoints index 1.
        String point = locationSpinner.getSelectedItemPosition() == 2 ? "1" : null;

        if (this.locationPoints != null && this.locationPoints.size() > 0 && locationSpinner.getSelectedItemPosition() > 2) {
            point = this.locationPoints.get(locationSpinner.getSelectedItemPosition() - 3).toString();
        }

        logger.d("latlng: %s", point);

        // The empty sets are only defaults for when nothing has been stored under these keys yet.
        // The sets prefs returns must not be changed, so copies are changed and stored.
        Set<String> locationPoints = new HashSet<>(prefs.getStringSet("memberlist.location.point", new HashSet<String>()));
        Set<String> locationDescs = new HashSet<>(prefs.getStringSet("memberlist.location.desc", new HashSet<String>()));

        // A place name and its point (stored after the name, see initSettings) are added together,
        // only for positions past the fixed entries and only if the name is not stored yet.
        if (locationSpinner.getSelectedItemPosition() > 2 && !locationDescs.contains(desc)) {
            locationDescs.add(desc);
            locationPoints.add(desc + "\t" + point);
        }

        // location.selected holds the name that initSettings looks up, and location.region holds
        // the point, so "1" here matches the "1" check there.
        prefs.edit()
                .putInt("memberlist.sexualinterest", sexualInterestSpinner.getSelectedItemPosition())
                .putInt("memberlist.age.min", ageRangeBar.getSelectedMinValue())
                .putInt("memberlist.age.max", ageRangeBar.getSelectedMaxValue())
                .putInt("memberlist.location.type", locationSpinner.getSelectedItemPosition())
                .putString("memberlist.location.selected", locationSpinner.getSelectedItem().toString())
                .putString("memberlist.location.region", point)
                .putStringSet("memberlist.location.desc", locationDescs)
                .putStringSet("memberlist.location.point", locationPoints)
                .apply();

        // Only a save reports RESULT_OK to the caller.
        setResult(RESULT_OK);
        finish();
    }
}
