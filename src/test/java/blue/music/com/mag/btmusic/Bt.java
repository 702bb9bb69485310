package blue.music.com.mag.btmusic;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helpers: Robolectric's adapter and devices set up as a phone with a paired headset.
 */
class Bt {
    static final String HEADSET = "00:11:22:33:44:55";

    static BluetoothAdapter adapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A bonded device with a name and the given short profile UUIDs, such as "111E". */
    static BluetoothDevice device(String address, String name, String... shortUuids) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        ParcelUuid[] uuids = new ParcelUuid[shortUuids.length];
        for (int i = 0; i < uuids.length; i++)
            uuids[i] = ParcelUuid.fromString("0000" + shortUuids[i] + "-0000-1000-8000-00805F9B34FB");
        shadowOf(device).setUuids(uuids);
        return device;
    }

    /** A hands-free and A2DP headset, saved as the app's headset. */
    static BluetoothDevice savedHeadset(Context context) {
        BluetoothDevice device = device(HEADSET, "Buds", "111E", "1108", "110B");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("btHeadName", "Buds").putString("btHeadAddress", HEADSET)
                .putBoolean("blPROFILE_HEADSET", true).putBoolean("blPROFILE_A2DP", true).commit();
        return device;
    }

    /**
     * A profile proxy that records the hidden connect and disconnect calls made on it. Closing it
     * does not take it from the adapter (it equals no proxy), so each request gets it again.
     */
    public static class RecordingProfile implements BluetoothProfile {
        final List<String> calls = new ArrayList<>();

        static RecordingProfile register(int profile) {
            RecordingProfile proxy = new RecordingProfile();
            shadowOf(adapter()).setProfileProxy(profile, proxy);
            return proxy;
        }

        public boolean connect(BluetoothDevice device) {
            return calls.add("connect " + device.getAddress());
        }

        public boolean disconnect(BluetoothDevice device) {
            return calls.add("disconnect " + device.getAddress());
        }

        @Override
        public boolean equals(Object o) {
            return false;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return Collections.emptyList();
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return Collections.emptyList();
        }

        @Override
        public int getConnectionState(BluetoothDevice device) {
            return STATE_DISCONNECTED;
        }

        @Override
        public void onServiceConnected(IBinder service) {
        }

        @Override
        public void onServiceDisconnected() {
        }

        @Override
        public BluetoothAdapter getAdapter() {
            return adapter();
        }
    }
}
