/*
 * Checks the device list panel against the bonded devices that the Robolectric adapter reports.
 * Each test bonds a set of devices built with a device class and profile UUIDs, opens the Devices
 * tab of a fresh MainActivity, and then reads either the rows the list adapter builds or the
 * DeviceInfo entries from scanBondedDevices. A row shows the name, the address, a description made
 * from profile names or from the class's major name, and an icon.
 */
package blue.music.com.mag.btmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import blue.music.com.mag.btmusic.devicelist.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceListFragmentTest {

    /**
     * Builds a bonded device the way Bt.device does, then gives it a BluetoothClass made by
     * reflection from the raw class int so the list can describe it; a device from Bt.device alone
     * has no class.
     */
    private static BluetoothDevice bonded(String address, String name, int deviceClass, String... uuids) {
        BluetoothDevice device = Bt.device(address, name, uuids);
        shadowOf(device).setBluetoothClass(
                ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    private static void bond(BluetoothDevice... devices) {
        // A LinkedHashSet keeps the argument order, and the row indices in the tests rely on that
        // order.
        shadowOf(Bt.adapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
    }

    private static DeviceListFragment openList() {
        // A new activity opens on the Headset panel, so the second tab is clicked; idling the main
        // looper lets the fragment transaction run before the container is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.LayPanel2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DeviceListFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsBondedDevicesWithTheirProfiles() {
        bond(bonded(Bt.HEADSET, "Buds", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, "111E", "110B"),
                Bt.device("AA:BB:CC:DD:EE:09", "No class yet"), // cannot be described, left out
                bonded("AA:BB:CC:DD:EE:01", "Phone", BluetoothClass.Device.PHONE_SMART, "1112"),
                bonded("AA:BB:CC:DD:EE:02", "Pad", BluetoothClass.Device.Major.PERIPHERAL | 0x08));
        ListView list = openList().getView().findViewById(R.id.list_catalog);
        ListAdapter adapter = list.getAdapter();
        // Four devices are bonded, but the one without a class is dropped, so three rows remain in
        // bond order: headset, phone, pad.
        assertEquals(3, adapter.getCount());

        View headset = adapter.getView(0, null, list);
        assertEquals("Buds", text(headset, R.id.deviceName));
        assertEquals(Bt.HEADSET, text(headset, R.id.deviceAddress));
        // With both 111E and 110B the description lists each profile name on its own line, and the
        // row gets the A2DP icon.
        assertEquals("Hands-free\nA2DP audio sink", text(headset, R.id.deviceDescription));
        assertEquals(R.mipmap.ic_bt_a2dp, shadowOf(((ImageView) headset.findViewById(R.id.deviceIcon)).getDrawable())
                .getCreatedFromResId());

        View phone = adapter.getView(1, null, list);
        assertEquals("Phone", text(phone, R.id.deviceName));
        assertEquals("AA:BB:CC:DD:EE:01", text(phone, R.id.deviceAddress));
        assertEquals("PHONE", text(phone, R.id.deviceDescription));

        View gamepad = adapter.getView(2, null, list);
        // With no profile UUIDs the description falls back to the major class name, and the row
        // gets the generic device icon.
        assertEquals("PERIPHERAL", text(gamepad, R.id.deviceDescription));
        assertEquals(R.mipmap.ic_bt_device, shadowOf(((ImageView) gamepad.findViewById(R.id.deviceIcon)).getDrawable())
                .getCreatedFromResId());
    }

    @Test
    public void profileIsHeadsetOnlyBothOrA2dpOnly() {
        int audio = BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES;
        bond(bonded("AA:BB:CC:DD:EE:01", "Headset", audio, "1108"),
                bonded("AA:BB:CC:DD:EE:02", "Both", audio, "111E", "110B"),
                bonded("AA:BB:CC:DD:EE:03", "Speaker", audio, "110B", "110A"),
                bonded("AA:BB:CC:DD:EE:04", "Phone", BluetoothClass.Device.PHONE_SMART, "111E", "110B"));
        Map<String, Integer> profiles = new HashMap<>();
        for (DeviceInfo info : openList().scanBondedDevices(""))
            profiles.put(info.name, info.profile);
        // Per these asserts, 1108 alone gives 1, 111E with 110B gives 2, and 110B with 110A gives
        // 3, while a phone-class device gives 0 even with audio UUIDs.
        assertEquals(Integer.valueOf(1), profiles.get("Headset"));
        assertEquals(Integer.valueOf(2), profiles.get("Both"));
        assertEquals(Integer.valueOf(3), profiles.get("Speaker"));
        assertEquals(Integer.valueOf(0), profiles.get("Phone"));
    }
}
