package blue.music.com.mag.btmusic.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;

/**
 * Connects or drops one profile (a BluetoothProfile number: 1 headset, 2 A2DP) of the saved
 * headset, prefs btHeadAddress. The adapter's proxy for the profile has connect and disconnect
 * hidden, so they are called by reflection. A profile with no proxy does nothing.
 */
public class ProfileConnector {
	private final Context context;

	public ProfileConnector(Context context) {
		this.context = context;
	}

	public void connect(int profile) {
		call("connect", profile);
	}

	public void disconnect(int profile) {
		call("disconnect", profile);
	}

	private void call(final String method, int profile) {
		String address = PreferenceManager.getDefaultSharedPreferences(context).getString("btHeadAddress", "");
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address))
			return;
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				try {
					Method m = proxy.getClass().getDeclaredMethod(method, BluetoothDevice.class);
					m.invoke(proxy, device);
				} catch (Exception e) {
					e.printStackTrace();
				}
				adapter.closeProfileProxy(profile, proxy);
			}

			@Override
			public void onServiceDisconnected(int profile) {
			}
		}, profile);
	}
}
