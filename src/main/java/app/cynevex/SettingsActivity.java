/*
 * Fills the activity's content area with the polling settings fragment and nothing else.
 */
package app.cynevex;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: shows the polling settings screen.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // On recreation the framework restores the existing fragment, so replacing it here
            // would throw away that restored instance.
            if (savedInstanceState == null) {
                    getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, new PollingSettingsFragment())
                            .commit();
            }
    }
}
