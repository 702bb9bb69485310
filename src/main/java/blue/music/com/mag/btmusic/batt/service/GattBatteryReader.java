/*
 * Reads a battery percentage over a Bluetooth LE GATT connection and reports progress, level and
 * outcome through the BatteryCallback. readBattery opens the connection, and the callback then
 * moves through connection state, service discovery and one characteristic read, reporting
 * progress 20, 40, 60 and 80 along the way. Each failure ends in finish with its own code: 1 for a
 * failed or lost connection, 2 for stop, 3 for a discovery status of 129 or 133, 4 for no battery
 * service and 5 for no usable characteristic or a failed read. The connection is kept in a static
 * field, so every instance shares and closes the same one.
 */
package blue.music.com.mag.btmusic.batt.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import blue.music.com.mag.btmusic.model.device.BtDeviceState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GattBatteryReader implements BatteryReader {
	/**
	 * Service lookup tries 0x180F and then 0xFEE0, and characteristic lookup tries the three
	 * characteristic UUIDs below in declaration order.
	 */
	private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	private static final UUID HEADSET_SERVICE_UUID = UUID.fromString("0000FEE0-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	private static final UUID VENDOR_BATTERY_UUID = UUID.fromString("0000FF0C-0000-1000-8000-00805f9b34fb");
	private static final UUID ALT_BATTERY_UUID = UUID.fromString("00000006-0000-3512-2118-0009af100700");
	/**
	 * Declared after ALT_BATTERY_UUID because static fields initialize in textual order, and
	 * moving it above would put a null key in the map. Maps a characteristic to the byte offset of
	 * its level; any UUID not in the map is read from offset 0.
	 */
	private static final Map<UUID, Integer> LEVEL_OFFSETS = new BatteryLevelMap();
	private static BluetoothGatt gatt;
	private BatteryCallback listener;
	private Context context;

	public GattBatteryReader(Context context, BatteryCallback listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Closes the shared connection if there is one, swallowing exceptions, and then reports
	 * onError for a nonzero code or onFinished for zero, even when no connection was open.
	 */
	private void finish(BtDeviceState device, int error) {
		try {
			if (gatt != null) {
				gatt.close();
				gatt.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (error != 0)
			listener.onError(device, error);
		else
			listener.onFinished(device);
	}

	private void closeGatt() {
		try {
			if (gatt != null) {
				gatt.close();
				gatt.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop(BtDeviceState device) {
		finish(device, 2);
	}

	@Override
	public void readBattery(final BtDeviceState device) {
		// Clears any earlier connection first; because the code is 0, this also reports onFinished
		// for the device before the new read has begun.
		finish(device, 0);
		listener.onProgress(device, 20);
		SystemClock.sleep(50);

		// autoConnect is false, so a direct connection attempt is made, and the rest of the read
		// is driven by the callback methods below.
		gatt = device.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				try {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						listener.onProgress(device, 40);
						gatt.discoverServices();
						SystemClock.sleep(100);
					} else {
						// Any state other than connected, including a disconnect midway through,
						// ends the read with code 1.
						Log.d("GattBatteryReader", "Сбой соединения");
						finish(device, 1);
						closeGatt();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				try {
					listener.onProgress(device, 60);
					if (status == 129 || status == 133) {
						finish(device, 3);
						closeGatt();
					} else {
						SystemClock.sleep(300);
						BluetoothGattService service = gatt.getService(BATTERY_SERVICE_UUID);
						if (service == null)
							service = gatt.getService(HEADSET_SERVICE_UUID);
						if (service == null) {
							Log.d("GattBatteryReader", "Устройство не поддерживает аккумулятор");
							finish(device, 4);
							closeGatt();
						} else {
							// The device is marked ready as soon as a battery service is found,
							// before any characteristic is checked.
							device.setGattReady(true);
							BluetoothGattCharacteristic character = service.getCharacteristic(BATTERY_LEVEL_UUID);
							if (character == null)
								character = service.getCharacteristic(VENDOR_BATTERY_UUID);
							if (character == null)
								character = service.getCharacteristic(ALT_BATTERY_UUID);
							if (character == null) {
								Log.d("GattBatteryReader", "Устройство не имеет характеристики батареи");
								finish(device, 5);
								closeGatt();
							} else
								gatt.readCharacteristic(character);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				super.onCharacteristicChanged(gatt, characteristic);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				try {
					listener.onProgress(device, 80);
					int offset;
					// For ALT_BATTERY_UUID the offset is 1, so a value with bytes 0x00 and 0x50
					// gives level 80; every other characteristic is read from its first byte.
					Integer target = LEVEL_OFFSETS.get(characteristic.getUuid());
					if (target != null)
						offset = target;
					else
						offset = 0;
					int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
					listener.onLevelRead(device, level);
					// Closes the connection before finish closes it again, so the listener hears
					// onLevelRead first and onFinished after it.
					closeGatt();
					Log.d("GattBatteryReader", "Уровень = " + level + "%");
					SystemClock.sleep(100);
					finish(device, 0);
				} catch (Exception e) {
					e.printStackTrace();
					// no level could be read from the characteristic
					finish(device, 5);
				}
			}
		});
	}

	/**
	 * A raw HashMap subclass, so the entry can be put from its constructor when LEVEL_OFFSETS is
	 * built.
	 */
	static class BatteryLevelMap extends HashMap {
		BatteryLevelMap() {
			put(ALT_BATTERY_UUID, 1);
		}
	}
}
