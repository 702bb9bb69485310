/*
 * Checks the battery timer built on WorkManager. With an interval set, AlarmScheduler enqueues
 * work whose run starts BatteryBTService for the saved headset and enqueues the next run, until
 * cancelWork cancels it. With the interval at 0 nothing is enqueued. WorkManager runs on its own
 * threads, so the tests poll for state changes while idling the main looper.
 */
package blue.music.com.mag.btmusic.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import blue.music.com.mag.btmusic.App;
import blue.music.com.mag.btmusic.batt.service.BatteryBTService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshWorkManager() {
        // WorkManager outlives a test in the same sandbox: start it anew, as the app does
        WorkManagerImpl.setDelegate(null);
        // Clearing the static default instance makes App.onCreate build a new WorkManager instead
        // of reusing the previous test's one.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ((App) app).onCreate();
        ReflectionHelpers.setStaticField(TimerWorker.class, "phoneConnected", false);
        TimerWorker.headsetConnected = false;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times with 50 ms pauses, about five seconds. On timeout it returns
        // quietly, leaving the failure to the assertion that follows.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static WorkInfo work(UUID id) {
        try {
            // Blocks on the future. Any failure becomes an AssertionError, so lambdas passed to
            // waitFor need no checked exceptions.
            return WorkManager.getInstance().getWorkInfoById(id).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void readsTheBatteryEveryThreeMinutesUntilCancelled() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("batt_time_up", 1)
                .putString("btHeadAddress", headset.getAddress()).commit();

        new AlarmScheduler(app).reschedule();
        UUID first = AlarmScheduler.workId;
        waitFor(() -> work(first).getState() == WorkInfo.State.ENQUEUED);
        // Moves the main looper clock 11 seconds ahead so delayed tasks posted there can fire. The
        // worker's run then shows as workId changing to the next request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> !first.equals(AlarmScheduler.workId));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryBTService.class.getName(), started.getComponent().getClassName());
        assertEquals(headset, started.getParcelableExtra("device.extra"));
        WorkInfo next = work(AlarmScheduler.workId);
        assertEquals(WorkInfo.State.ENQUEUED, next.getState());
        // The follow-up request waits 180 000 ms, the three minutes in the test name.
        assertEquals(180_000L, next.getInitialDelayMillis());

        AlarmScheduler.cancelWork(app);
        waitFor(() -> work(next.getId()).getState() == WorkInfo.State.CANCELLED);
        assertEquals(WorkInfo.State.CANCELLED, work(next.getId()).getState());
    }

    @Test
    public void offEnqueuesNothing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("batt_time_up", 0).commit();
        UUID before = AlarmScheduler.workId;
        new AlarmScheduler(app).reschedule();
        Thread.sleep(200);
        assertEquals(before, AlarmScheduler.workId);
        // Requests left by earlier tests may exist, so the check is that every tagged request is
        // finished, which also holds when there are none.
        for (WorkInfo info : WorkManager.getInstance().getWorkInfosByTag(TimerWorker.class.getName()).get())
            assertTrue(info.getState().isFinished());
    }
}
