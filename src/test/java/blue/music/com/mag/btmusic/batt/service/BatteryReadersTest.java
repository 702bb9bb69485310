/*
 * Tests the battery readers without a real headset. It covers how RfcommHeadsetClient handles
 * reply lines and its bond check, how GattBatteryReader handles characteristic reads and service
 * discovery, and that BatteryBTService does not reopen GATT after a failure. Every callback event
 * is recorded as a string, so each test compares the whole sequence and order of progress, level,
 * finished and error events.
 */
package blue.music.com.mag.btmusic.batt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import blue.music.com.mag.btmusic.model.device.BtDeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BatteryReadersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callback in call order. Tests clear it before each step they compare.
     */
    private final List<String> events = new ArrayList<>();
    private final BatteryCallback callback = new BatteryCallback() {
        @Override
        public void onError(BtDeviceState deviceState, int errorCode) {
            events.add("error " + errorCode);
        }

        @Override
        public void onLevelRead(BtDeviceState deviceState, int level) {
            events.add("level " + level);
        }

        @Override
        public void onProgress(BtDeviceState deviceState, int progressStatus) {
            events.add("progress " + progressStatus);
        }

        @Override
        public void onFinished(BtDeviceState deviceState) {
            events.add("finished");
        }
    };

    private BtDeviceState device() {
        // A fresh state for a fixed address. Nothing here bonds this device, which the bond-check
        // test relies on.
        return new BtDeviceState(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
    }

    @Test
    public void csrBatteryAndErrorLines() {
        RfcommHeadsetClient client = new RfcommHeadsetClient(context, false, callback);
        RfcommHeadsetClient.enabled = false; // as connect leaves it
        client.handleLine("+CSRBATT=4");
        // A battery reply must report progress 90 and finished before the level, here 50, and must
        // reopen the static gate.
        assertEquals("[progress 90, finished, level 50]", events.toString());
        assertTrue(RfcommHeadsetClient.enabled); // the next read may connect

        events.clear();
        RfcommHeadsetClient.enabled = false;
        client.handleLine("ERROR");
        // An ERROR line reports progress 0, error 1 and then progress -1. It must also reopen the
        // gate so a failed read does not block later ones.
        assertEquals("[progress 0, error 1, progress -1]", events.toString());
        assertTrue(RfcommHeadsetClient.enabled);
    }

    @Test
    public void aReadThatStopsOnTheBondCheckReopensTheGate() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RfcommHeadsetClient.enabled = true;
        new RfcommHeadsetClient(context, false, callback).connect(device(), BatteryBTService.HANDSFREE_UUID);
        // The error may arrive after connect returns, so this waits up to 100 × 20 ms = 2 s for
        // it.
        for (int i = 0; i < 100 && !events.contains("error 8"); i++)
            Thread.sleep(20);
        assertTrue(events.contains("error 8")); // not bonded
        assertTrue(RfcommHeadsetClient.enabled);
    }

    @Test
    public void aGattErrorOfAnUnreachableDeviceIsNotRetried() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("devices.lesm", Collections.singleton(device.getAddress())).commit();
        // The device is bonded and listed under devices.lesm, and starting the service with it in
        // device.extra is expected to open one GATT connection.
        Robolectric.buildService(BatteryBTService.class,
                new Intent(context, BatteryBTService.class).putExtra("device.extra", device)).create().startCommand(0, 1);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // A count still at 1 shows no second connectGatt was made after discovery found no battery
        // service.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS); // no battery service
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    private BluetoothGattCharacteristic characteristic(String uuid, byte... value) {
        // A readable characteristic carrying the given bytes, as if returned by a read.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    @Test
    public void gattLevelOffsetsAndMissingService() {
        BtDeviceState state = device();
        new GattBatteryReader(context, callback).readBattery(state);
        BluetoothGatt gatt = shadowOf(state.getDevice()).getBluetoothGatts().get(0);
        // Drops events from opening the connection so only the reads below are compared.
        events.clear();

        // For this vendor characteristic the level comes from the second byte, 0x55 = 85. The
        // standard Battery Level characteristic below gives its first byte, 0x40 = 64.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt,
                characteristic("00000006-0000-3512-2118-0009af100700", (byte) 0x00, (byte) 0x55), 0);
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt,
                characteristic("00002a19-0000-1000-8000-00805f9b34fb", (byte) 0x40), 0);
        assertEquals("[progress 80, level 85, finished, progress 80, level 64, finished]", events.toString());

        events.clear();
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt,
                characteristic("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGatt.GATT_FAILURE);
        assertEquals("[progress 80, error 5]", events.toString()); // the caller hears the end

        events.clear();
        // Successful discovery on a GATT with no services must end in progress 60 and error 4.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        assertEquals("[progress 60, error 4]", events.toString());
    }
}
