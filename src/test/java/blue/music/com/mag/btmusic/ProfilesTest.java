/*
 * Exercises how the app handles Bluetooth profiles through broadcasts, the home-screen widget, the
 * headset panel's A2DP button and the profile code helpers. Broadcasts go through the application,
 * and the main looper is idled so the registered receivers run before the asserts. Results are
 * read from the default shared preferences, from the started-service queue and from the profile
 * proxies the adapter hands out. ProfileUuids maps a profile UUID to a small code, and
 * ProfileNames gives the display name for a code.
 */
package blue.music.com.mag.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.widget.TextView;

import blue.music.com.mag.btmusic.profile.ProfileNames;
import blue.music.com.mag.btmusic.profile.ProfileUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private void send(Intent intent) {
        // Delivery is queued on the main looper, so without the idle no receiver would have run
        // yet.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverSavesANewHeadsetAndFollowsItsConnection() {
        BluetoothDevice device = Bt.device(Bt.HEADSET, "Buds", "111E", "110B");
        // An ACL connect from an unknown device carrying 111E and 110B is expected to save it as
        // the headset with both profile flags, set profileConnect to 2 and start BluetoothMusic.
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals("Buds", prefs.getString("btHeadName", null));
        assertEquals(Bt.HEADSET, prefs.getString("btHeadAddress", null));
        assertTrue(prefs.getBoolean("blPROFILE_HEADSET", false));
        assertTrue(prefs.getBoolean("blPROFILE_A2DP", false));
        assertEquals(2, prefs.getInt("profileConnect", 0));
        assertEquals(BluetoothMusic.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // profileConnect is set to 1 before the headset connection-state broadcast is sent, and
        // that broadcast is then expected to set connectHeadset.
        prefs.edit().putInt("profileConnect", 1).commit();
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        assertTrue(prefs.getBoolean("connectHeadset", false));

        prefs.edit().putBoolean("connectPhone", true).commit();
        // An ACL disconnect from the saved headset clears both connect flags.
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertFalse(prefs.getBoolean("connectHeadset", true));
        assertFalse(prefs.getBoolean("connectPhone", true));
    }

    @Test
    public void aConnectBeforeTheNameIsKnownKeepsTheSavedHeadset() {
        Bt.savedHeadset(app);
        // This device has a null name and a different address, and connecting it must leave the
        // saved headset address in place.
        BluetoothDevice unnamed = Bt.device("AA:BB:CC:DD:EE:01", null, "111E");
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, unnamed));
        assertEquals(Bt.HEADSET, prefs.getString("btHeadAddress", null));
        assertTrue(prefs.getBoolean("headset_status", false)); // the connect was handled
    }

    @Test
    public void widgetHeadsetTapConnectsThenDrops() {
        BluetoothDevice device = Bt.savedHeadset(app);
        // Creating the widget runs its update, which shows the saved headset's name.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(InfoWidget.class, R.layout.widgetmain);
        TextView name = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.textWidget);
        assertEquals("Headset: Buds", name.getText().toString());
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The shadow BluetoothHeadset reports connected devices through getConnectedDevices, so
        // the effect of the tap can be read back from it.
        shadowOf(Bt.adapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        Intent tap = new Intent(app, InfoWidget.class).setAction(InfoWidget.actionHeadset);
        send(tap);
        assertTrue(headset.getConnectedDevices().contains(device));
        assertEquals(1, prefs.getInt("profileConnect", 0));

        prefs.edit().putBoolean("connectHeadset", true).commit();
        // The proxy is registered again so the second tap gets one; with connectHeadset true, that
        // tap is expected to disconnect the headset.
        shadowOf(Bt.adapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        send(tap);
        assertFalse(headset.getConnectedDevices().contains(device));
    }

    @Test
    public void headsetPanelA2dpButtonReconnectsTheProfile() {
        Bt.savedHeadset(app);
        Bt.RecordingProfile a2dp = Bt.RecordingProfile.register(BluetoothProfile.A2DP);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The A2DP button is expected to disconnect and then reconnect the saved headset on the
        // A2DP proxy, in that order, and to set profileConnect to 2.
        activity.findViewById(R.id.bt_on_A2DP).performClick();
        assertEquals("[disconnect " + Bt.HEADSET + ", connect " + Bt.HEADSET + "]", a2dp.calls.toString());
        assertEquals(2, prefs.getInt("profileConnect", 0));
    }

    @Test
    public void profileCodesAndNames() {
        int sink = ProfileUuids.fromUuid(ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB"));
        assertEquals(1, sink);
        assertEquals("A2DP audio sink", ProfileNames.nameOf(sink));
        assertEquals(2, ProfileUuids.fromUuid(ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB")));
        assertEquals(10, ProfileUuids.fromUuid(ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB")));
        assertEquals(13, ProfileUuids.fromUuid(ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB")));
        int unknown = ProfileUuids.fromUuid(ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"));
        // A UUID that is not in the known table gets a code above 14 and no name.
        assertTrue(unknown > 14);
        assertNull(ProfileNames.nameOf(unknown));
    }
}
