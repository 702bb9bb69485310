package blue.music.com.mag.btmusic.model.device;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import blue.music.com.mag.btmusic.batt.service.BatteryBTService;

import java.util.Timer;
import java.util.UUID;

/**
 * What the battery service knows of one device while it reads its level. Two states are equal
 * when their devices are.
 */
public class BtDeviceState {
	private final BluetoothDevice device;
	private boolean ignored;
	private boolean connected;
	private boolean reachable;
	private boolean pending;
	private boolean gattReady;
	private boolean lesm;
	/**
	 * The progress step of the current read.
	 */
	private int state;
	/**
	 * -1 while unknown.
	 */
	private int level = -1;
	private Timer timer;

	public BtDeviceState(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getName() {
		return device.getName();
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isReachable() {
		return reachable;
	}

	public void setAvailable(boolean reachable) {
		this.reachable = reachable;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public void setGattReady(boolean gattReady) {
		this.gattReady = gattReady;
	}

	public void markLesm() {
		lesm = true;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * True once a level is known.
	 */
	public boolean isFinished() {
		return level != -1;
	}

	public Timer getTimer() {
		return timer;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	public boolean hasHeadset() {
		return hasUuid(BatteryBTService.HEADSET_UUID);
	}

	public boolean hasHandsfree() {
		return hasUuid(BatteryBTService.HANDSFREE_UUID);
	}

	public boolean hasAudioSink() {
		return hasUuid(BatteryBTService.AUDIO_SINK_UUID);
	}

	/**
	 * True for a device marked as a BLE battery device, or one whose GATT battery service was found.
	 */
	public boolean hasGattBattery() {
		return lesm || gattReady;
	}

	private boolean hasUuid(UUID uuid) {
		ParcelUuid[] uuids = device.getUuids();
		if (uuids != null) {
			for (ParcelUuid u : uuids) {
				if (uuid.equals(u.getUuid()))
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BtDeviceState && device.equals(((BtDeviceState) o).device);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}
}
