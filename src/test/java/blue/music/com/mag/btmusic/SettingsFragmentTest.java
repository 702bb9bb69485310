/*
 * Checks the settings panel and the permission screen it links to. Each test starts with a fresh
 * WorkManager, the first panel and an enabled adapter, then opens the third tab of a new
 * MainActivity. Spinner choices are expected to be written to shared preferences and acted on: the
 * battery read interval schedules or cancels TimerWorker jobs through AlarmScheduler, and the
 * theme choice restarts the activity with another theme. The permission screen sets its start
 * flags in preferences from the permissions and settings it finds granted.
 */
package blue.music.com.mag.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import blue.music.com.mag.btmusic.alarm.AlarmScheduler;
import blue.music.com.mag.btmusic.alarm.TimerWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // WorkManager outlives a test in the same sandbox: start it anew, as the app does
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ((App) app).onCreate();
        // selectedPanel is static, so it is reset here, and the tab click in openSettings then
        // starts from the first panel.
        MainActivity.selectedPanel = 0;
        Bt.adapter();
    }

    private ActivityController<MainActivity> openSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.LayPanel3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void choose(MainActivity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int pendingReads() throws Exception {
        int pending = 0;
        // Counts the jobs tagged with TimerWorker's class name that are not finished yet;
        // cancelled or succeeded work counts as finished and is left out.
        for (WorkInfo info : WorkManager.getInstance().getWorkInfosByTag(TimerWorker.class.getName()).get())
            if (!info.getState().isFinished())
                pending++;
        return pending;
    }

    @Test
    public void choicesAreStoredAndTakeEffect() throws Exception {
        MainActivity activity = openSettings().get();
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());

        UUID before = AlarmScheduler.workId;
        // Choosing interval 1 and then 3 must replace the first job, so workId changes, the new
        // work is enqueued and only one unfinished read remains.
        choose(activity, R.id.spinTimeUp, 1);
        choose(activity, R.id.spinTimeUp, 3);
        assertEquals(3, prefs.getInt("batt_time_up", 0));
        assertNotEquals(before, AlarmScheduler.workId);
        WorkInfo work = WorkManager.getInstance().getWorkInfoById(AlarmScheduler.workId).get();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(1, pendingReads());
        // Position 0 is expected to cancel the timer, which leaves no unfinished read.
        choose(activity, R.id.spinTimeUp, 0);
        assertEquals(0, pendingReads());

        // A theme choice stores the position and finishes the activity. The restart intent it
        // starts is used to build the new activity, which uses the light theme and reopens on the
        // settings panel with its label shown.
        choose(activity, R.id.spinTheme, 1);
        assertEquals(1, prefs.getInt("mytheme", 0));
        assertTrue(activity.isFinishing());
        MainActivity themed = Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(R.style.AppThemeLigth, (int) shadowOf(themed).callGetThemeResId());
        assertEquals(SettingsFragment.class, themed.getFragmentManager().findFragmentById(R.id.container).getClass());
        assertEquals(View.VISIBLE, themed.findViewById(R.id.textPanel3).getVisibility());
    }

    @Test
    public void reopenedPanelKeepsWhatPrefsHold() {
        MainActivity activity = openSettings().get();
        choose(activity, R.id.spinTimeUp, 3);
        activity.findViewById(R.id.LayPanel1).performClick();
        // The preference is changed while another panel is shown. When the panel reopens, the
        // spinner must show 0, read from preferences, and the preference must not be written back
        // to 3.
        prefs.edit().putInt("batt_time_up", 0).commit();
        activity.findViewById(R.id.LayPanel3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("batt_time_up", -1));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinTimeUp)).getSelectedItemPosition());
    }

    @Test
    public void permissionsButtonOpensThePermissionScreen() {
        MainActivity activity = openSettings().get();
        // The permissions button is expected to start Start_permiss, and that screen, built from
        // the same intent, shows both its permission layout and its clear layout.
        activity.findViewById(R.id.btnPermiss).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Start_permiss.class.getName(), open.getComponent().getClassName());

        Start_permiss permissions = Robolectric.buildActivity(Start_permiss.class, open).setup().get();
        assertEquals(View.VISIBLE, permissions.findViewById(R.id.layPermis).getVisibility());
        assertEquals(View.VISIBLE, permissions.findViewById(R.id.layClearP).getVisibility());
    }

    @Test
    public void permissionScreenStoresTheStartFlagsOnlyWhenAllIsGranted() {
        // With nothing granted, the screen stores ferststart as false.
        Robolectric.buildActivity(Start_permiss.class).setup();
        assertFalse(prefs.getBoolean("ferststart", true));

        // Coarse location, location services with the network provider, and overlay drawing are
        // all granted before a second screen is built, and that screen then stores both start
        // flags as true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(Start_permiss.class).setup();
        assertTrue(prefs.getBoolean("ferststart", false));
        assertTrue(prefs.getBoolean("twsststart", false));
    }
}
