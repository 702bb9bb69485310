/*
 * Runs as one link in a self-renewing WorkManager chain that starts the battery-reading service
 * while a Bluetooth audio device is connected. doWork refreshes the connectPhone and
 * connectHeadset preferences from the adapter when neither static flag is set, reloads all
 * settings, and, when batt_time_up is above 0 and a device counts as connected, restarts
 * BatteryBTService for the saved headset address and enqueues the next TimerWorker. The static
 * flags and headAddress live across runs in the same process, and headAddress must be loaded by
 * loadPreferences before the start and stop helpers read it.
 */
package blue.music.com.mag.btmusic.alarm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import blue.music.com.mag.btmusic.batt.service.BatteryBTService;
import blue.music.com.mag.btmusic.batt.speak.SpeakTask;

import java.util.concurrent.TimeUnit;

public class TimerWorker extends Worker {

  /**
   * Static, so a true value survives into the next run in this process and makes doWork skip the
   * adapter check; loadPreferences then overwrites both flags from preferences.
   */
  public static boolean headsetConnected = false;
   private static boolean phoneConnected = false;
  private static String headAddress;
 int battTimeUp = 0;

 public static Context appContext;

    public TimerWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        appContext = context;

    }

    @Override
    public void onStopped() {

        super.onStopped();
    }

    @NonNull
    @Override
    public Result doWork() {
        appContext = getApplicationContext();

        // The non-short-circuit | evaluates both flags; when both are false, the live profile
        // state is written to preferences first, and loadPreferences reads it back because apply
        // updates the in-memory preferences at once.
        if (!(phoneConnected | headsetConnected))syncBtConnectionState(appContext );
        loadPreferences(appContext );
        // When batt_time_up is 0 or no device counts as connected, no successor is queued and the
        // chain ends until AlarmScheduler.reschedule starts it again; success is returned either
        // way.
        if ((battTimeUp > 0) & (phoneConnected | headsetConnected)) {
            startBatteryService(appContext);
            // Delay in seconds: 1 gives 180, 2 gives 300, 3 gives 600, 5 gives 1800, and 4 or any
            // unmatched value gives 1200.
            int inter = 1200;
            switch (battTimeUp) {
                case 1:
                    inter = 180;
                    break;
                case 2:
                    inter = 300;
                    break;
                case 3:
                    inter = 600;
                    break;
                case 4:
                    inter = 1200;
                    break;
                case 5:
                    inter = 1800;
                    break;
            }
            WorkRequest.Builder regNotif = new OneTimeWorkRequest.Builder(TimerWorker.class).setInitialDelay(inter, TimeUnit.SECONDS);
            WorkRequest notif = regNotif.build();
            // Published so AlarmScheduler.cancelWork cancels this newly queued run rather than the
            // one now executing.
            AlarmScheduler.workId = notif.getId();
            WorkManager.getInstance().enqueue(notif);
        }

// Indicate whether the work finished successfully with the Result
        return Result.success();
    }


    private void loadPreferences(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        headAddress = sharedPrefs.getString("btHeadAddress", "");
        battTimeUp = sharedPrefs.getInt("batt_time_up", 0);
        phoneConnected = sharedPrefs.getBoolean("connectPhone", false);
        headsetConnected = sharedPrefs.getBoolean("connectHeadset", false);
    }

public void syncBtConnectionState(Context context) {

    // The A2DP connection is stored as connectPhone and the HEADSET connection as connectHeadset,
    // the keys loadPreferences reads back.
    boolean phone = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP)
            == BluetoothProfile.STATE_CONNECTED;

    boolean headset = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET)
            == BluetoothProfile.STATE_CONNECTED;


    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences
            = PreferenceManager.getDefaultSharedPreferences(context);
    editor = sharedPreferences.edit();


    editor.putBoolean("connectHeadset", headset);

    editor.putBoolean("connectPhone", phone);

    editor.apply();

}

    public void startBatteryService(Context context) {

       // Any running instance is stopped first, so the service gets a fresh start carrying
       // device.new set to true.
       stopBatteryService(getApplicationContext());

        // An empty saved address skips the start entirely, as it does in stopBatteryService.
        if (!headAddress.equals("")) {


            try {
                BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(headAddress);
                Intent batteryService = new Intent();
                // On API 26 and later the service is started in the foreground and must call
                // startForeground itself, which BatteryBTService does when the device extra is
                // present.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    ComponentName cn =
                            new ComponentName(getApplicationContext().getPackageName(), BatteryBTService.class.getName());


                    batteryService.putExtra("device.extra", remote);
                    batteryService.putExtra("device.new", true);


                    context.startForegroundService(batteryService.setComponent(cn));
                } else {

                    batteryService = new Intent(getApplicationContext(), BatteryBTService.class);


                    getApplicationContext().startService(batteryService.putExtra("device.extra", remote)
                            .putExtra("device.new", true));

                }
                // Set only when the start call returned without throwing; an exception leaves the
                // flag unchanged.
                SpeakTask.enabled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopBatteryService(Context context) {

        // Relies on headAddress having been set by loadPreferences; startBatteryService calls this
        // before its own address check.
        if (!headAddress.equals("")) {


            try {

                BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(headAddress);

                Intent batteryService
                        = new Intent(context, BatteryBTService.class);

                context.stopService(batteryService.putExtra("device.extra", remote)
                        .putExtra("device.new", true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
