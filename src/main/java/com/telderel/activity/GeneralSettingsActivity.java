/*
 * Shows a preference screen in a fragment that fills the content area, with custom animations on
 * entry and exit. Subclasses swap the screen by overriding preferencesResource(), which onCreate
 * hands to the fragment through its arguments.
 */
package com.telderel.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.telderel.R;
import com.telderel.global.ActionBarBaseActivity;

/**
 * General settings (R.xml.pref_general, default preferences): whether received talks are
 * translated.
 */
public class GeneralSettingsActivity extends ActionBarBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsFragment fragment = new SettingsFragment();
        Bundle arguments = new Bundle();
        // Passing the id in arguments rather than a field lets the framework rebuild the fragment
        // with it after recreation.
        arguments.putInt("preferences", preferencesResource());
        fragment.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, not just the home button.
        return true;
    }

    /** The preference screen this activity shows. */
    protected int preferencesResource() {
        return R.xml.pref_general;
    }

    /**
     * Kept static so the framework can instantiate it without an outer activity.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(getArguments().getInt("preferences"));
        }
    }
}
