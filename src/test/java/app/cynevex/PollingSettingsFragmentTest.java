/*
 * Robolectric tests that drive the settings screen through its preferences and check the side
 * effects. They cover the interval summaries, the copies kept in the PollingInterval and
 * AlarmBinary preference files, the alarms on the shadow AlarmManager, and the service started.
 * Each test seeds preferences as needed and launches a fresh activity. The assertions right after
 * each setValue or setChecked expect those effects to have already happened.
 */
package app.cynevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import java.util.List;

import net.galdavo.cynevex.ISCPollService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class PollingSettingsFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the activity through its full lifecycle and fetches the fragment it placed in the
     * content area as a PreferenceFragment.
     */
    private PreferenceFragment launch() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Reads the switch state kept in the separate AlarmBinary file; the default true means an
     * unset value reads as on.
     */
    private boolean alarmBinary() {
        return context.getSharedPreferences("AlarmBinary", Context.MODE_PRIVATE).getBoolean("AlarmBinary", true);
    }

    @Test
    public void intervalSummaryOnLaunch() {
        // Before any interval is stored the summary is the prompt. After storing 7200000 ms, a
        // relaunch shows it as 2 hours, and the switch reads checked although it was never set.
        assertEquals("Choose how often to poll", launch().findPreference("PREF_POLLING_INTERVAL").getSummary());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREF_POLLING_INTERVAL", "7200000").commit();
        PreferenceFragment fragment = launch();
        assertEquals("2 hours", fragment.findPreference("PREF_POLLING_INTERVAL").getSummary());
        assertTrue(((SwitchPreference) fragment.findPreference("PREF_ALARM_BOOLEAN")).isChecked());
    }

    @Test
    public void choosingIntervalWithSwitchOnArmsAlarmNow() {
        ListPreference interval = (ListPreference) launch().findPreference("PREF_POLLING_INTERVAL");
        // With the switch on by default, picking 86400000 ms stores the interval and arms one
        // alarm with that period, first firing now.
        interval.setValue("86400000");
        assertEquals("24 hours", interval.getSummary());
        assertEquals(86400000, context.getSharedPreferences("PollingInterval", Context.MODE_PRIVATE).getInt("PollingInterval", 0));
        assertEquals(1, alarms().size());
        assertEquals(86400000, alarms().get(0).getIntervalMs());
        // Robolectric's clock stands still unless advanced, so the trigger equals the current
        // elapsed time exactly.
        assertEquals(SystemClock.elapsedRealtime(), alarms().get(0).getTriggerAtMs());
    }

    @Test
    public void switchOffCancelsAndIntervalThenSetsNoAlarm() {
        PreferenceFragment fragment = launch();
        ((ListPreference) fragment.findPreference("PREF_POLLING_INTERVAL")).setValue("900000");
        ((SwitchPreference) fragment.findPreference("PREF_ALARM_BOOLEAN")).setChecked(false);
        // Turning the switch off records false and cancels the alarm armed by the previous step.
        assertFalse(alarmBinary());
        assertTrue(alarms().isEmpty());
        ((ListPreference) fragment.findPreference("PREF_POLLING_INTERVAL")).setValue("1800000");
        assertEquals(1800000, context.getSharedPreferences("PollingInterval", Context.MODE_PRIVATE).getInt("PollingInterval", 0));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void switchOnStartsServiceAndArmsAlarmOneIntervalLater() {
        // Seeds a one-hour interval and the switch off before launching.
        context.getSharedPreferences("PollingInterval", Context.MODE_PRIVATE).edit().putInt("PollingInterval", 3600000).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_ALARM_BOOLEAN", false).commit();
        SwitchPreference alarmSwitch = (SwitchPreference) launch().findPreference("PREF_ALARM_BOOLEAN");
        // The before and now readings bracket the call, so the range check holds whether or not
        // the clock moves.
        long before = SystemClock.elapsedRealtime();
        alarmSwitch.setChecked(true);
        long now = SystemClock.elapsedRealtime();
        assertTrue(alarmBinary());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ISCPollService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(3600000, alarm.getIntervalMs());
        // The first trigger lands one interval, 3600000 ms, after the switch was flipped.
        assertTrue(alarm.getTriggerAtMs() >= before + 3600000 && alarm.getTriggerAtMs() <= now + 3600000);
        // The alarm's PendingIntent must request a foreground service start.
        assertTrue(shadowOf(alarm.operation).isForegroundServiceIntent());
    }

    @Test
    public void serviceRunsInForegroundAndStopsItself() {
        // create then startCommand with flags 0 and startId 1 runs onStartCommand once directly.
        ISCPollService service = Robolectric.buildService(ISCPollService.class, new Intent(context, ISCPollService.class))
                .create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertEquals(android.R.drawable.stat_notify_sync, shadow.getLastForegroundNotification().getSmallIcon().getResId());
        // The foreground notification carries the sync icon, and stopSelf ran within the same
        // start.
        assertTrue(shadow.isStoppedBySelf());
    }
}
