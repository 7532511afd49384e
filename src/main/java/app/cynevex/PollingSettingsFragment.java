/*
 * Provides the app's polling settings screen and keeps the polling alarm in step with what the
 * user picks there. onCreate loads the preference layout and labels the polling interval with its
 * human-readable length. Between onResume and onPause the fragment listens to the default
 * preferences. On a change it copies the alarm switch into the private "AlarmBinary" store and the
 * interval into the private "PollingInterval" store as an int of milliseconds. It then passes
 * those stored values to ISCPollService.setServiceAlarm, which means the stores must be committed
 * before they are read back.
 */
package app.cynevex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import net.galdavo.cynevex.ISCPollService;
import net.galdavo.cynevex.R;

/**
 * Acts as its own preference-change listener, so the register and unregister calls in onResume and
 * onPause pass this.
 */
public class PollingSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
    /**
     * We use this to create the settings screen for the app.
     * 
     */
	
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.settings);
            // Update the "PollingInterval" summary to reflect the selection on launch.
            Preference prefPollingInterval = findPreference("PREF_POLLING_INTERVAL");
            // The interval preference holds milliseconds as a string. A missing value reads as "",
            // which matches none of the cases below, so the summary then stays as the layout
            // defined it.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if ( sp.getString("PREF_POLLING_INTERVAL", "").equals("900000") ) {
                    // 900000 ms / 60000 = 15 minutes. Each later case converts its value the same
                    // way.
                    prefPollingInterval.setSummary("15 " + getString(R.string.minutes));
            }
            if ( sp.getString("PREF_POLLING_INTERVAL", "").equals("1800000") ) {
                    prefPollingInterval.setSummary("30 " + getString(R.string.minutes));
            }
            if ( sp.getString("PREF_POLLING_INTERVAL", "").equals("3600000") ) {
                    prefPollingInterval.setSummary("1 " + getString(R.string.hour));
            }
            if ( sp.getString("PREF_POLLING_INTERVAL", "").equals("7200000") ) {
                    prefPollingInterval.setSummary("2 " + getString(R.string.hours));
            }
            // 14400000 ms / 3600000 = 4 hours.
            if ( sp.getString("PREF_POLLING_INTERVAL", "").equals("14400000") ) {
                    prefPollingInterval.setSummary("4 " + getString(R.string.hours));
            }
            if ( sp.getString("PREF_POLLING_INTERVAL", "").equals("28800000") ) {
                    prefPollingInterval.setSummary("8 " + getString(R.string.hours));
            }
            if ( sp.getString("PREF_POLLING_INTERVAL", "").equals("43200000") ) {
                    prefPollingInterval.setSummary("12 " + getString(R.string.hours));
            }
            if ( sp.getString("PREF_POLLING_INTERVAL", "").equals("86400000") ) {
                    prefPollingInterval.setSummary("24 " + getString(R.string.hours));
            }
    }
    
    /**
     * OnPause - stops listening for preference changes.
     * 
     */
    
    @Override
    public void onPause() {
            super.onPause();
            // Unregistering here pairs with the registration in onResume, so changes are handled
            // only while the screen is in the resumed state.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * OnResume - starts listening for preference changes.
     */
    
    @Override
    public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * OnSharedPreferenceChanged - check if a new alarm needs to be run. 
     * 
     */
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Handles the alarm on/off switch. The interval key is handled separately below.
            if(key.equals("PREF_ALARM_BOOLEAN")){
                    SharedPreferences preferences = this.getActivity().getSharedPreferences("AlarmBinary",Context.MODE_PRIVATE);
                    // If the key has no stored value, this defaults to true, which takes the
                    // branch that enables polling.
                    boolean newPreference = sharedPreferences.getBoolean(key, true);
                    // These initial values are always replaced in both branches before
                    // setServiceAlarm uses them.
                    int interval = 0;
                    boolean currentStatus = false;
                    SharedPreferences.Editor editor = null; 
                    if(newPreference == false){
                    	// Boolean went from true to false, so remove the pending alarm from the scheduler.
                    	editor = preferences.edit();
                        editor.putBoolean("AlarmBinary", false);
                        // commit writes synchronously, so the read of "AlarmBinary" a few lines
                        // down sees false.
                        editor.commit();
                        preferences = this.getActivity().getSharedPreferences("PollingInterval",Context.MODE_PRIVATE);
                        // Reads the interval last saved by the interval handler. It is 0 if no
                        // interval has ever been picked on this screen.
                        interval = preferences.getInt("PollingInterval", 0);
                        // This re-reads the flag just committed, so currentStatus is false in this
                        // branch.
                        currentStatus = this.getActivity().getSharedPreferences("AlarmBinary",Context.MODE_PRIVATE).getBoolean("AlarmBinary", true);
                    }
                    else{
                    	// Boolean went from false to true, so start the service and add a pending alarm.
                        editor = preferences.edit();
                        editor.putBoolean("AlarmBinary", true);
                        editor.commit();
                        preferences = this.getActivity().getSharedPreferences("PollingInterval",Context.MODE_PRIVATE);
                        interval = preferences.getInt("PollingInterval", 0);
                        // Here the re-read flag is true, so setServiceAlarm below receives true
                        // along with the saved interval.
                        currentStatus = this.getActivity().getSharedPreferences("AlarmBinary",Context.MODE_PRIVATE).getBoolean("AlarmBinary", true);
                        Intent dataUpdateIntent = new Intent(getActivity(), ISCPollService.class);
                        // From API 26 on, the service is started through startForegroundService,
                        // and the platform then expects it to call startForeground shortly after.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            getActivity().startForegroundService(dataUpdateIntent);
                        else
                            getActivity().startService(dataUpdateIntent);
                    }
                    // Shared by both branches. It passes the committed flag and the stored
                    // interval, with false as the last argument, whereas the interval handler
                    // passes true.
                    ISCPollService.setServiceAlarm(getActivity(), currentStatus, interval, false);
            }
            // Uses a separate if rather than an else-if, but the two keys differ, so at most one
            // handler runs per change.
            if(key.equals("PREF_POLLING_INTERVAL")){
                    Preference prefPollingInterval = findPreference(key);
                    SharedPreferences.Editor editor;
                    // The summary is first set to the raw millisecond string. One of the eight
                    // known values replaces it below, so an unrecognised value stays visible as
                    // raw milliseconds.
                    prefPollingInterval.setSummary(sharedPreferences.getString(key, ""));
                    SharedPreferences preferences = this.getActivity().getSharedPreferences("PollingInterval",Context.MODE_PRIVATE);
                    editor = preferences.edit();
                    // Each case saves the chosen value as an int for ISCPollService. It
                    // reschedules the alarm only when "AlarmBinary" is true, and that flag also
                    // reads as true if the switch has never been toggled.
                    if ( sharedPreferences.getString(key, "").equals("900000") ) {
                            editor.putInt("PollingInterval", 900000);
                            editor.commit();
                            prefPollingInterval.setSummary("15 " + getString(R.string.minutes));
                            // This reads the private "AlarmBinary" store, not the switch
                            // preference itself. The two agree only after the switch handler above
                            // has run at least once.
                            boolean enabled = getActivity().getSharedPreferences("AlarmBinary", Context.MODE_PRIVATE).getBoolean("AlarmBinary", true);
                            if(enabled)
                                ISCPollService.setServiceAlarm(getActivity(), true, 900000, true);
                    }
                    // 1800000 ms is 30 minutes. The steps match the 15-minute case: store,
                    // relabel, then reschedule if enabled.
                    if ( sharedPreferences.getString(key, "").equals("1800000") ) {
                           editor.putInt("PollingInterval", 1800000);
                            editor.commit();
                            prefPollingInterval.setSummary("30 " + getString(R.string.minutes));
                            boolean enabled = getActivity().getSharedPreferences("AlarmBinary", Context.MODE_PRIVATE).getBoolean("AlarmBinary", true);
                            if(enabled)
                                ISCPollService.setServiceAlarm(getActivity(), true, 1800000, true);
                    }
                    // 3600000 ms is one hour, which is why the singular hour string is used here.
                    if ( sharedPreferences.getString(key, "").equals("3600000") ) {
                           editor.putInt("PollingInterval", 3600000);
                            editor.commit();
                            prefPollingInterval.setSummary("1 " + getString(R.string.hour));
                            boolean enabled = getActivity().getSharedPreferences("AlarmBinary", Context.MODE_PRIVATE).getBoolean("AlarmBinary", true);
                            if(enabled)
                                ISCPollService.setServiceAlarm(getActivity(), true, 3600000, true);
                    }
                    // 7200000 ms is 2 hours. From this case on, the plural hours string is used.
                    if ( sharedPreferences.getString(key, "").equals("7200000") ) {
                            editor.putInt("PollingInterval", 7200000);
                            editor.commit();
                            prefPollingInterval.setSummary("2 " + getString(R.string.hours));
                            boolean enabled = getActivity().getSharedPreferences("AlarmBinary", Context.MODE_PRIVATE).getBoolean("AlarmBinary", true);
                            if(enabled)
                                ISCPollService.setServiceAlarm(getActivity(), true, 7200000, true);
                    }
                    // 14400000 ms is 4 hours. The alarm is rescheduled only when the private flag
                    // is true.
                    if ( sharedPreferences.getString(key, "").equals("14400000") ) {
                            editor.putInt("PollingInterval", 14400000);
                            editor.commit();
                            prefPollingInterval.setSummary("4 " + getString(R.string.hours));
                            boolean enabled = getActivity().getSharedPreferences("AlarmBinary", Context.MODE_PRIVATE).getBoolean("AlarmBinary", true);
                            if(enabled)
                                ISCPollService.setServiceAlarm(getActivity(), true, 14400000, true);
                    }
                    // 28800000 ms is 8 hours. The same store-relabel-reschedule sequence applies.
                    if ( sharedPreferences.getString(key, "").equals("28800000") ) {
                            editor.putInt("PollingInterval", 28800000);
                            editor.commit();
                            prefPollingInterval.setSummary("8 " + getString(R.string.hours));
                            boolean enabled = getActivity().getSharedPreferences("AlarmBinary", Context.MODE_PRIVATE).getBoolean("AlarmBinary", true);
                            if(enabled)
                                ISCPollService.setServiceAlarm(getActivity(), true, 28800000, true);
                    }
                    // 43200000 ms is 12 hours. The int saved here is what the switch handler later
                    // reads back as the interval.
                    if ( sharedPreferences.getString(key, "").equals("43200000") ) {
                            editor.putInt("PollingInterval", 43200000);
                            editor.commit();
                            prefPollingInterval.setSummary("12 " + getString(R.string.hours));
                            boolean enabled = getActivity().getSharedPreferences("AlarmBinary", Context.MODE_PRIVATE).getBoolean("AlarmBinary", true);
                            if(enabled)
                                ISCPollService.setServiceAlarm(getActivity(), true, 43200000, true);
                    }
                    // 86400000 ms (24 hours) is the largest case and still fits easily within an
                    // int, whose maximum is about 2.1 billion.
                    if ( sharedPreferences.getString(key, "").equals("86400000") ) {
                    	editor.putInt("PollingInterval", 86400000);
                            editor.commit();
                            prefPollingInterval.setSummary("24 " + getString(R.string.hours));
                            // Same enabled check as the other cases. If the private flag is false,
                            // only the stored interval and the summary change, and the interval
                            // takes effect when the switch is next turned on.
                            boolean enabled = getActivity().getSharedPreferences("AlarmBinary", Context.MODE_PRIVATE).getBoolean("AlarmBinary", true);
                            if(enabled)
                                ISCPollService.setServiceAlarm(getActivity(), true, 86400000, true);
                    }
            }
    }	
    
}
