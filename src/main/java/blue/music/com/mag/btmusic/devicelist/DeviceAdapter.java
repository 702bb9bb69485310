/*
 * Binds a list of DeviceItem rows to the device_item layout: getView reuses a recycled row or
 * inflates a new one, then sets the icon and the name, description and address texts from the item
 * at that position.
 */
package blue.music.com.mag.btmusic.devicelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import blue.music.com.mag.btmusic.R;

import java.util.ArrayList;

/**
 * Shows each device of the list with its icon, name, description and address.
 */
public class DeviceAdapter extends ArrayAdapter<DeviceItem> {

	public DeviceAdapter(Context context, ArrayList<DeviceItem> items) {
		super(context, R.layout.device_item, items);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row is filled again as it is, so every field it shows must be set below.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.device_item, parent, false);
		DeviceItem item = getItem(position);
		((ImageView) row.findViewById(R.id.deviceIcon)).setImageResource(item.icon);
		((TextView) row.findViewById(R.id.deviceName)).setText(item.name);
		((TextView) row.findViewById(R.id.deviceDescription)).setText(item.description);
		((TextView) row.findViewById(R.id.deviceAddress)).setText(item.address);
		return row;
	}
}
