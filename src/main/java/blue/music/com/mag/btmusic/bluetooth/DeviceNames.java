package blue.music.com.mag.btmusic.bluetooth;

import android.bluetooth.BluetoothDevice;

public class DeviceNames {
	/**
	 * The device's name; null for a null device or a device without one.
	 */
	public static String getName(BluetoothDevice device) {
		return device == null ? null : device.getName();
	}
}
