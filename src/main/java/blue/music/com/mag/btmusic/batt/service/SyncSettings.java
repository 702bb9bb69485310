/*
 * Reads settings from the default shared preferences on each call. The sync frequency is stored as
 * a string and parsed to an int, defaulting to 180, and a stored non-numeric value throws
 * NumberFormatException. The ignored and lesm device sets each default to an empty set.
 */
package blue.music.com.mag.btmusic.batt.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class SyncSettings {
	private Context context;

	public SyncSettings(Context context) {
		this.context = context;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getSyncFrequency() {
		return Integer.parseInt(preferences().getString("sync_frequency", "180"));
	}

	public Set<String> getIgnoredDevices() {
		return preferences().getStringSet("devices.ignored", new HashSet<String>());
	}

	public Set<String> getLesmDevices() {
		return preferences().getStringSet("devices.lesm", new HashSet<String>());
	}
}
