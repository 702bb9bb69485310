/*
 * Exercises the earbud battery feature under Robolectric. Fake BLE advertisements are fed to the
 * scan callbacks of a running TWSService, and the tests check the broadcast it sends, the
 * notification it posts and where a tap on that notification leads. Other tests replay a
 * hand-built levels broadcast into the main screen's TWS panel and into the TwsWin popup. One test
 * checks that a boot broadcast starts the service only when the scan preference is on.
 */
package blue.music.com.mag.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import blue.music.com.mag.btmusic.tws.TWSService;
import blue.music.com.mag.btmusic.tws.TwsWin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private static final String PODS = "A0:B1:C2:D3:E4:F5";

    @Before
    public void setUp() {
        // These statics keep their values from one test to the next, so each test starts with the
        // main screen inactive, panel 0 selected and the service not marked as running.
        MainActivity.isActive = false;
        MainActivity.selectedPanel = 0;
        TWSService.serviceRunning = false;
    }

    /** Earbuds advertising Apple's (76) manufacturer data, delivered to the running scans. */
    private void advertise(byte... data) {
        BluetoothDevice pods = Bt.device(PODS, "Pods");
        // Builds one manufacturer-specific structure: a length byte, the type 0xFF, the two-byte
        // company id in little-endian order (76, then 0 left in record[3]) and the data. For the
        // 16 bytes of twsLevels this gives 20 bytes with record[0] = 19.
        byte[] record = new byte[data.length + 4];
        record[0] = (byte) (data.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = 76;
        System.arraycopy(data, 0, record, 4, data.length);
        ScanResult result = new ScanResult(pods, ScanRecord.parseFromBytes(record), -40, 0);
        // Only callbacks the LE scanner has registered get the result, so a service must have
        // started its scan first.
        for (ScanCallback callback : shadowOf(Bt.adapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(1, result);
        // Runs any work the callbacks posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Type 7, version 25: right 60, left 80 charging (high bit), case 100. */
    private static byte[] twsLevels() {
        byte[] data = new byte[16];
        data[0] = 7;
        data[1] = 25;
        data[12] = 60;
        data[13] = (byte) (0x80 | 80);
        data[14] = 100;
        return data;
    }

    private Intent lastTwsBroadcast() {
        // Keeps overwriting, so the result is the newest broadcast with the TWS action, or null
        // when none was sent.
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("mag.com.battery.tws".equals(i.getAction()))
                last = i;
        return last;
    }

    private String notified(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the notification's RemoteViews into a throwaway parent so its TextViews can be
        // read. The id names the view, while the notification is always the one posted under 117.
        View view = shadowOf(nm).getNotification(117).contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent levelsBroadcast() {
        return new Intent("mag.com.battery.tws").putExtra("btTWSMessage", 4576).putExtra("levelL", 80)
                .putExtra("statL", true).putExtra("levelR", 60).putExtra("levelC", 100).putExtra("caseStat", true)
                .putExtra("leName", "Pods").putExtra("leAddress", PODS);
    }

    /** The main screen that a tap opens shows the TWS panel. */
    private void assertOpensTwsPanel(Intent open) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(TwsFragment.class, main.getFragmentManager().findFragmentById(R.id.container).getClass());
    }

    private void assertNotificationOpensTwsPanel() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A PendingIntent can hold several intents, and the last one is the activity that ends up
        // on top, so that is the one launched.
        Intent[] opens = shadowOf(shadowOf(nm).getNotification(117).contentIntent).getSavedIntents();
        assertOpensTwsPanel(opens[opens.length - 1]);
    }

    @Test
    public void scanServiceReportsEarbudAndCaseLevels() {
        Bt.adapter();
        TWSService service = Robolectric.buildService(TWSService.class).create().startCommand(0, 1).get();
        advertise(twsLevels());

        Intent levels = lastTwsBroadcast();
        assertEquals(80, levels.getIntExtra("levelL", 0));
        assertTrue(levels.getBooleanExtra("statL", false));
        assertEquals(60, levels.getIntExtra("levelR", 0));
        // The right earbud must not be charging and the left must be, matching the high bit that
        // twsLevels sets only in the left byte.
        assertFalse(levels.getBooleanExtra("statR", true));
        assertEquals(100, levels.getIntExtra("levelC", 0));
        assertEquals("Pods", levels.getStringExtra("leName"));
        assertEquals(PODS, levels.getStringExtra("leAddress"));
        assertEquals("80%", notified(R.id.leftPodText));
        assertEquals("60%", notified(R.id.rightPodText));
        assertEquals("100%", notified(R.id.podCaseText));
        assertNotificationOpensTwsPanel();
        // Posting the starting notification must keep the same tap target as the levels
        // notification.
        service.notifyStart(service, "TWS", "battery level", "starting");
        assertNotificationOpensTwsPanel();
    }

    @Test
    public void airPodsModeReadsHexDigitsAndSwappedPods() {
        // commit writes synchronously, so the service sees mode 2 when it is created below.
        prefs.edit().putInt("modeAir", 2).commit();
        Bt.adapter();
        Robolectric.buildService(TWSService.class).create().startCommand(0, 1);
        byte[] data = new byte[16];
        data[0] = 7;
        // In this mode the assertions expect bytes 6 and 7 to yield left 80, right 60, case 100
        // and the left earbud charging.
        data[6] = (byte) 0x86;
        data[7] = 0x1A;
        advertise(data);
        Intent levels = lastTwsBroadcast();
        assertEquals(80, levels.getIntExtra("levelL", 0));
        assertEquals(60, levels.getIntExtra("levelR", 0));
        assertEquals(100, levels.getIntExtra("levelC", 0));
        assertTrue(levels.getBooleanExtra("statL", false));
        assertFalse(levels.getBooleanExtra("statR", true));

        // Setting byte 5 and changing byte 7 must swap the two earbud levels and give a case level
        // of 127, which the notification shows as ?.
        data[5] = 0x20;
        data[7] = 0x0F;
        advertise(data);
        levels = lastTwsBroadcast();
        assertEquals(60, levels.getIntExtra("levelL", 0));
        assertEquals(80, levels.getIntExtra("levelR", 0));
        assertEquals(127, levels.getIntExtra("levelC", 0));
        assertEquals("?", notified(R.id.podCaseText));
    }

    @Test
    public void twsPanelShowsLevelsAndItsSwitchStartsTheScan() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.LayPanel4).performClick();
        app.sendBroadcast(levelsBroadcast());
        // Registered receivers get the broadcast only when the main looper runs, so it is idled
        // before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("80%", text(activity, R.id.leftPodText));
        assertEquals("60%", text(activity, R.id.rightPodText));
        assertEquals("100%", text(activity, R.id.podCaseText));
        assertEquals("Pods", text(activity, R.id.textNameLE));
        assertEquals(PODS, text(activity, R.id.textMac));

        // A level of 127 must be shown as ? instead of a percentage.
        app.sendBroadcast(levelsBroadcast().putExtra("levelL", 127));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("?", text(activity, R.id.leftPodText));

        // Drains services started during setup, so the next read returns the one started by the
        // switch.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        ((Switch) activity.findViewById(R.id.switStartScan)).setChecked(true);
        assertTrue(prefs.getBoolean("startLEService", false));
        assertEquals(TWSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void popupShowsLevelsAndCloseTurnsItOff() {
        TwsWin popup = Robolectric.buildActivity(TwsWin.class).setup().get();
        app.sendBroadcast(levelsBroadcast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("80%", text(popup, R.id.leftPodText));
        assertEquals("60%", text(popup, R.id.rightPodText));
        assertEquals("100%", text(popup, R.id.podCaseText));

        // The close icon turns the popup off by storing pop_upWin false, and then finishes the
        // popup.
        popup.findViewById(R.id.imageClose).performClick();
        assertFalse(prefs.getBoolean("pop_upWin", true));
        assertTrue(popup.isFinishing());

        TwsWin again = Robolectric.buildActivity(TwsWin.class).setup().get();
        // A fresh popup is used because the first one is finishing. Its settings icon must lead to
        // the TWS panel.
        again.findViewById(R.id.imgSetting).performClick();
        assertOpensTwsPanel(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void bootStartsTheScanOnlyWhenItIsOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("startLEService", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TWSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
