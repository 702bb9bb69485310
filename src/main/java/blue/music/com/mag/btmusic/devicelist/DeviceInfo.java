package blue.music.com.mag.btmusic.devicelist;

/**
 * What DeviceListFragment finds out about one bonded device.
 */
public class DeviceInfo {
	public int index;
	public String name;
	/**
	 * The device class, or the names of its profiles one per line.
	 */
	public String description;
	/**
	 * A drawable id, 0 when none is picked.
	 */
	public int icon;
	public String address;
	/**
	 * 1 headset only, 2 headset and A2DP, 3 A2DP only, 0 neither.
	 */
	public int profile;
	public String bondState;
}
