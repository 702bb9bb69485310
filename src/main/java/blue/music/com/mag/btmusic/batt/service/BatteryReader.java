/*
 * Contract for a battery reader: readBattery starts a read and stop abandons it.
 */
package blue.music.com.mag.btmusic.batt.service;

import blue.music.com.mag.btmusic.model.device.BtDeviceState;

public interface BatteryReader {
	void stop(BtDeviceState device);
	void readBattery(BtDeviceState device);
}
