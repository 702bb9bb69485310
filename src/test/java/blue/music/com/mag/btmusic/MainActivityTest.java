/*
 * Drives MainActivity under Robolectric through its five-tab bar, navigation by intent and by
 * swipe, the power switch and the reset dialog. Each test works out which panel is shown from the
 * visible tab label and from the class of the fragment in the container. The power switch tests
 * register recording profile proxies, then read the shadow application's started and stopped
 * services to see the switch stop and restart BluetoothMusic. Preferences saved through
 * Bt.savedHeadset give the activity a headset to act on.
 */
package blue.music.com.mag.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Bt.adapter();
        // selectedPanel is static and outlives a single test, so it is set back to 0 and a new
        // activity opens on the first panel.
        MainActivity.selectedPanel = 0;
    }

    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private String visibleLabel(MainActivity activity) {
        // Each panel has its own label view, and the visible ones are joined into one string; the
        // asserts therefore also fail when two labels show at once.
        int[] labels = {R.id.textPanel1, R.id.textPanel2, R.id.textPanel3, R.id.textPanel4, R.id.textPanel5};
        String shown = "";
        for (int id : labels) {
            View label = activity.findViewById(id);
            if (label.getVisibility() == View.VISIBLE)
                shown += ((android.widget.TextView) label).getText();
        }
        return shown;
    }

    private Class<?> panel(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container).getClass();
    }

    @Test
    public void tabBarIntentAndSwipeChoosePanels() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        assertEquals(BluetoothHeadsetFragment.class, panel(activity));
        int[] tabs = {R.id.LayPanel1, R.id.LayPanel2, R.id.LayPanel3, R.id.LayPanel4, R.id.LayPanel5};
        String[] labels = {"Headset", "Devices", "Settings", "TWS", "Booster"};
        Class<?>[] panels = {BluetoothHeadsetFragment.class, DeviceListFragment.class, SettingsFragment.class,
                TwsFragment.class, BoostFragment.class};
        // Tabs are clicked from last to first, so the loop ends on Headset, which is where the
        // swipe below starts.
        for (int i = tabs.length - 1; i >= 0; i--) {
            activity.findViewById(tabs[i]).performClick();
            assertEquals(labels[i], visibleLabel(activity));
            assertEquals(panels[i], panel(activity));
        }

        long t = SystemClock.uptimeMillis();
        // A leftward swipe from x 500 to x 250 within 50 ms is expected to move one panel forward,
        // from Headset to Devices.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 250, 310, 0));
        assertEquals("Devices", visibleLabel(activity));
        assertEquals(DeviceListFragment.class, panel(activity));

        // keystart 4 with the mag.position action opens the fifth panel, Booster, since the panels
        // count from 0.
        MainActivity booster = start(new Intent("mag.position").setClass(app, MainActivity.class).putExtra("keystart", 4));
        assertEquals("Booster", visibleLabel(booster));
        assertEquals(BoostFragment.class, panel(booster));
    }

    @Test
    public void powerSwitchStopsAndStartsTheMusicService() {
        Bt.savedHeadset(app);
        Bt.RecordingProfile headset = Bt.RecordingProfile.register(BluetoothProfile.HEADSET);
        Bt.RecordingProfile a2dp = Bt.RecordingProfile.register(BluetoothProfile.A2DP);
        MainActivity activity = start(new Intent(app, MainActivity.class));
        // Idling for one simulated second lets the tasks that startup posted or delayed run before
        // the switch is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Switch power = activity.findViewById(R.id.switch_main);
        assertTrue(power.isChecked());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("connectHeadset", true).putBoolean("connectPhone", true).commit();
        // Drains every service started so far, so the check after the switch is turned back on
        // sees only the start that follows it.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        // Turning power off is expected to clear flagPower and both connect flags, stop
        // BluetoothMusic, and send one disconnect for the saved headset to each of the headset and
        // A2DP proxies.
        power.setChecked(false);
        assertFalse(prefs.getBoolean("flagPower", true));
        assertFalse(prefs.getBoolean("connectHeadset", true));
        assertFalse(prefs.getBoolean("connectPhone", true));
        assertEquals(BluetoothMusic.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("[disconnect " + Bt.HEADSET + "]", headset.calls.toString());
        assertEquals("[disconnect " + Bt.HEADSET + "]", a2dp.calls.toString());

        power.setChecked(true);
        assertTrue(prefs.getBoolean("flagPower", false));
        assertEquals(BluetoothMusic.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void powerSwitchReadsOnWhenTheMusicServiceAlreadyRuns() {
        // BluetoothMusic is started directly with no saved headset, which shows the switch follows
        // App.musicServiceAlive on its own.
        Robolectric.buildService(BluetoothMusic.class).create().startCommand(0, 1);
        MainActivity activity = start(new Intent(app, MainActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(App.musicServiceAlive);
        Switch power = activity.findViewById(R.id.switch_main);
        assertTrue(power.isChecked());
        assertEquals("ON", power.getText().toString());
    }

    @Test
    public void confirmedResetForgetsTheHeadsetAndTurnsBluetoothOff() {
        Bt.savedHeadset(app);
        MainActivity activity = start(new Intent(app, MainActivity.class));
        // The reset icon opens a confirm dialog; pressing its positive button and idling runs the
        // reset, which is expected to drop the saved headset and disable the adapter.
        activity.findViewById(R.id.imgBarReset).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.contains("btHeadAddress"));
        assertFalse(prefs.contains("btHeadName"));
        assertFalse(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
