/*
 * Drives SplashActivity through a first launch under Robolectric. The permissions layout must be
 * visible, and tapping its skip control must record both start flags, open MainActivity and finish
 * the splash screen.
 */
package blue.music.com.mag.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstStartShowsPermissionsAndSkipOpensMainActivity() {
        // setup() runs the activity through create, start and resume, so the layout is inflated
        // before anything is checked.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layPermis).getVisibility());
        assertFalse(splash.isFinishing());

        splash.findViewById(R.id.offperm).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(splash);
        assertTrue(prefs.getBoolean("ferststart", false));
        // The default true is the opposite of the expected value, so this passes only if the key
        // was written as false.
        assertFalse(prefs.getBoolean("twsststart", true));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
