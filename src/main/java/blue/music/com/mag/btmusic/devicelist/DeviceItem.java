/*
 * Keeps one row's values in final fields set only by the constructor; DeviceAdapter reads icon,
 * name, description and address, and index is held as text.
 */
package blue.music.com.mag.btmusic.devicelist;

/**
 * One row of the device list.
 */
public class DeviceItem {
	public final String index;
	public final String name;
	public final String description;
	public final int icon;
	public final String address;
	public final int profile;

	public DeviceItem(String index, String name, String description, int icon, String address, int profile) {
		this.index = index;
		this.name = name;
		this.description = description;
		this.icon = icon;
		this.address = address;
		this.profile = profile;
	}
}
