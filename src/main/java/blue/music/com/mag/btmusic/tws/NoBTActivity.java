/*
 * Short-lived activity that, when launched with the voice-command action, reads the stored headset
 * address from default shared preferences and restarts the battery-monitoring service for that
 * device, then shows a toast and closes. The address is loaded into headAddress first, because
 * start and stop both read it. startBatteryService always stops the service before starting it
 * again, passing the device and a "device.new" flag as extras.
 */
package blue.music.com.mag.btmusic.tws;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import blue.music.com.mag.btmusic.R;
import blue.music.com.mag.btmusic.batt.service.BatteryBTService;

public class NoBTActivity extends Activity {
    /**
     * Null until loadHeadAddress runs. An empty string means no headset has been stored, and start
     * and stop then do nothing.
     */
    String headAddress;

    private void loadHeadAddress(Context c) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        headAddress = pref.getString("btHeadAddress", "");
    }

    public void startBatteryService(Context c) {
        stopBatteryService(c);

        if (!headAddress.equals("")) {
            // Any failure building the device or starting the service, such as a malformed address
            // rejected by getRemoteDevice, is printed and ignored.
            try {
                final BluetoothDevice btd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headAddress);
                Intent intentS;
                // From Android O the service is also started through startForegroundService with
                // an explicit component. The startService call below runs on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final Intent intent = new Intent();
                    final ComponentName com = new ComponentName(c.getPackageName(), BatteryBTService.class.getName());
                    intent.putExtra("device.extra", btd);
                    intent.putExtra("device.new", true);
                    startForegroundService(intent.setComponent(com));

                    intentS = new Intent(c, BatteryBTService.class).putExtra("device.extra", btd).putExtra("device.new", true);
                } else {
                    intentS = new Intent(c, BatteryBTService.class).putExtra("device.extra", btd).putExtra("device.new", true);
                }
                c.startService(intentS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopBatteryService(Context c) {
        if (!headAddress.equals("")) {
            final BluetoothDevice btd1 = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headAddress);
            c.stopService(new Intent(c, BatteryBTService.class).putExtra("device.extra", btd1).putExtra("device.new", true));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        // The toast below and the second finish run whether or not the voice-command branch was
        // taken.
        if ((action != null) && (action.equals("android.intent.action.VOICE_COMMAND"))) {
            loadHeadAddress(this);
            startBatteryService(this);
            finish();
        }

        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.batvolice), Toast.LENGTH_SHORT).show();

        finish();
    }
}
