/*
 * Broadcast receiver that, on any broadcast it receives, starts the TWS service, but only if the
 * "startLEService" preference is true and the service's own static running flag is false.
 * isServiceRunning maps three known class names to the static flags those classes expose instead
 * of querying the system.
 */
package blue.music.com.mag.btmusic.tws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import blue.music.com.mag.btmusic.BluetoothMusic;
import blue.music.com.mag.btmusic.booster.BoosterService;

public class TwsServiceStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startTwsServiceIfEnabled(context);
    }

    /**
     * Returns false for any class other than the three listed; the context argument is not read.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context c) {
        String classn = serviceClass.getName();
        if (classn.equals("blue.music.com.mag.btmusic.tws.TWSService")) {
            return TWSService.serviceRunning;
        } else if (classn.equals("blue.music.com.mag.btmusic.booster.BoosterService")) {
            return BoosterService.running;
        } else if (classn.equals("blue.music.com.mag.btmusic.BluetoothMusic")) {
            return BluetoothMusic.running;
        }
        return false;
    }

    public static void startTwsServiceIfEnabled(Context c) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        boolean pair = pref.getBoolean("startLEService", false);
        if (pair) {
            boolean running = isServiceRunning(TWSService.class, c);
            if (!running) {
                // From Android O the start uses startForegroundService, and any exception it
                // throws is printed and dropped. Older versions use a plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        c.startForegroundService(new Intent(c, TWSService.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    c.startService(new Intent(c, TWSService.class));
                }
            }
        }
    }
}
