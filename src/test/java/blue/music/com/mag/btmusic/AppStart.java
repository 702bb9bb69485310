/*
 * Drives the app from its launcher entry with the Bluetooth adapter reported as enabled. Each
 * round builds the activity that the previous one started, lets queued work run, prints the
 * visible text and buttons, and presses the skip button when the permission screen shows it. The
 * loop ends when no explicit activity was started, or after five screens.
 */
package blue.music.com.mag.btmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric is the phone. It starts the manifest's launcher activity as
 * Android does, follows each activity that the app starts, presses the skip button of the
 * permission screen as a user would, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that matches the launcher intent is used; if none matches, get(0)
        // throws and the test fails.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        // The same intent, now explicit, so the first screen still receives MAIN and LAUNCHER.
        Intent next = launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        for (int screens = 0; next != null && next.getComponent() != null && screens < 5; screens++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // Runs main-looper work posted or delayed within one second of simulated time before
            // the screen is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("== " + type.getSimpleName());
            print(activity.getWindow().getDecorView());
            View skip = activity.findViewById(R.id.offperm);
            if (skip != null && skip.getVisibility() == View.VISIBLE) {
                System.out.println("-> press [" + ((Button) skip).getText() + "]");
                skip.performClick();
            }
            // Null when this screen started nothing, which ends the loop.
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Button is tested first because a Button is a TextView too; empty texts are not printed.
        if (view instanceof Button)
            System.out.println("  [" + ((Button) view).getText() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
