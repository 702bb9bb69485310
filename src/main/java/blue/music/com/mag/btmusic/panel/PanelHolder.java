package blue.music.com.mag.btmusic.panel;

import android.app.Fragment;

/**
 * One panel of MainActivity: its index in the tab bar and its fragment.
 */
public class PanelHolder {
	public final int index;
	public final Fragment fragment;

	public PanelHolder(int index, Fragment fragment) {
		this.index = index;
		this.fragment = fragment;
	}
}
