/*
 * Puts the settings fragment in as the whole window content of the launcher activity.
 */
package com.almevel.afw.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: shows the settings screen.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs only on a first start. After recreation the fragment manager restores the
        // fragment itself, and replacing it again would drop that restored instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.newInstance())
                    .commit();
        }
    }
}
