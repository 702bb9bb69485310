package blue.music.com.mag.btmusic.profile;

/**
 * The readable names of the codes that ProfileUuids gives.
 */
public class ProfileNames {
	private static final String[] NAMES = {
			"Serial port", "A2DP audio sink", "A2DP audio source", "AVRCP target", "AVRCP remote control",
			"Headset audio gateway", "Hands-free audio gateway", "PAN user", "Network access point",
			"Input device (HID)", "Hands-free", "Phonebook access", "Message access", "Headset", "Object push"};

	/**
	 * Null for an unknown code.
	 */
	public static String nameOf(int code) {
		return code >= 0 && code < NAMES.length ? NAMES[code] : null;
	}
}
