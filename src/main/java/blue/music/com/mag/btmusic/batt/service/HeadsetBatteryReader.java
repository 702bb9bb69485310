/*
 * Reads a headset's battery by taking it off the hands-free profile for a short time and talking
 * to it over RFCOMM with RfcommHeadsetClient. readBattery asks for the headset profile proxy. Once
 * the proxy connects, the device is disconnected through a reflected call, and after 150 ms a
 * client is connected on BatteryBTService.HANDSFREE_UUID. The client's results pass through a
 * wrapping callback that restores the headset connection on a level or an error before forwarding
 * to the listener.
 */
package blue.music.com.mag.btmusic.batt.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import blue.music.com.mag.btmusic.model.device.BtDeviceState;

import java.lang.reflect.Method;

public class HeadsetBatteryReader implements BatteryReader {
	private Context context;
	private BatteryCallback listener;
	private BluetoothHeadset headset;
	private RfcommHeadsetClient client;

	public HeadsetBatteryReader(Context context, BatteryCallback listener, boolean lesm) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void stop(BtDeviceState device) {
		if (client != null)
			client.close(2);
	}

	@Override
	public synchronized void readBattery(final BtDeviceState device) {
		// This applies only to the thread that calls readBattery.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		final BluetoothManager btm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter ba = btm.getAdapter();

		// The proxy arrives asynchronously in onServiceConnected, where the whole read is driven;
		// onServiceDisconnected does nothing.
		ba.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				headset = (BluetoothHeadset) proxy;

				// Drops the headset connection so the RFCOMM channel can be opened directly
				try {
					// The method is looked up on the proxy's runtime class, and if it is missing
					// or fails, the error is ignored and the read goes on with the headset still
					// connected.
					Method disconnect = headset.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
					disconnect.invoke(headset, device.getDevice());
				} catch (Exception e) {
				}

				try {
					// Waits 150 ms after the disconnect request before the client opens its
					// socket.
					SystemClock.sleep(150);
					try {
						client = new RfcommHeadsetClient(context, false, new BatteryCallback() {
							@Override
							public void onProgress(BtDeviceState device, int step) {
								listener.onProgress(device, step);
							}

							@Override
							public void onLevelRead(BtDeviceState device, int level) {
								try {
									// Restores the profile connection before forwarding the level,
									// using the same reflected lookup with connect.
									Method connect = headset.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
									connect.invoke(headset, device.getDevice());
								} catch (Exception e) {
									e.printStackTrace();
								}

								listener.onLevelRead(device, level);
							}

							@Override
							public void onError(BtDeviceState device, int error) {
								try {
									Method connect = headset.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
									connect.invoke(headset, device.getDevice());
								} catch (Exception e) {
									e.printStackTrace();
								}

								listener.onError(device, error);
							}

							@Override
							public void onFinished(BtDeviceState device) {
								// Forwards completion without reconnecting the headset; only
								// onLevelRead and onError reconnect it.
								listener.onFinished(device);
							}
						});
						// If another session holds the static gate, connect is not called and this
						// client sends nothing to the listener.
						if (RfcommHeadsetClient.enabled)
							client.connect(device, BatteryBTService.HANDSFREE_UUID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
				}
				// connect returns right after starting its worker thread, so the client is cleared
				// while that read is still in progress; the callbacks above reconnect through headset.
				client = null;
				System.gc();
			}

			@Override
			public void onServiceDisconnected(int profile) {
			}
		}, BluetoothProfile.HEADSET);
	}
}
