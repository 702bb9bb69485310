package blue.music.com.mag.btmusic.profile;

import android.os.ParcelUuid;

/**
 * Gives the common Bluetooth profile UUIDs a code from 0 to 14; ProfileNames names each code.
 */
public class ProfileUuids {
	/**
	 * The short UUIDs, indexed by code: 1 A2DP sink, 2 A2DP source, 10 hands-free, 13 headset.
	 */
	private static final String[] SHORT_UUIDS = {
			"1101", "110B", "110A", "110C", "110E", "1112", "111F", "1115",
			"1116", "1124", "111E", "112F", "1132", "1108", "1105"};

	/**
	 * The profile's code, or 15 for a UUID that is none of them.
	 */
	public static int fromUuid(ParcelUuid uuid) {
		int code = 0;
		while (code < SHORT_UUIDS.length
				&& !ParcelUuid.fromString("0000" + SHORT_UUIDS[code] + "-0000-1000-8000-00805F9B34FB").equals(uuid))
			code++;
		return code;
	}
}
