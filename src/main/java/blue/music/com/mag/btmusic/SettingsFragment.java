/*
 * onCreateView inflates the panel, loads the default preferences and ties each spinner, switch and
 * the seek bar to one key, restoring the stored value before it attaches the listener. Spinners
 * store their position through bindChoice, and only a real change reaches applyChange, which acts
 * for three keys: it restarts MainActivity, redraws the widgets or reschedules the alarm. Switches
 * and the speech level are only stored. rootView and prefs must be set before the bind helpers
 * run, since both helpers read them.
 */
package blue.music.com.mag.btmusic;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import blue.music.com.mag.btmusic.alarm.AlarmScheduler;
import blue.music.com.mag.btmusic.booster.BoostWidget;

/**
 * Panel 2 of MainActivity: shows and stores the settings that the services, widgets and screens
 * read, and opens the permission screen.
 */
public class SettingsFragment extends Fragment {

	/**
	 * Set by MainActivity.
	 */
	public static boolean musicPurchased;

	private View rootView;
	private SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// to container itself.
		rootView = inflater.inflate(R.layout.frg_settings, container, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The third argument is both the position shown when nothing is stored and the value the
		// listener compares against, so batt_icon starts at position 2 and the rest start at 0.
		bindChoice(R.id.spinTheme, "mytheme", 0);
		bindChoice(R.id.spinWidgetTheme, "mywtheme", 0);
		bindChoice(R.id.spinPopupTheme, "myatheme", 0);
		bindChoice(R.id.spinTrackCount, "eventtreak", 0);
		bindChoice(R.id.spinTrackTime, "treak_time", 0);
		bindChoice(R.id.spinTimeUp, "batt_time_up", 0);
		bindChoice(R.id.spinBattIcon, "batt_icon", 2);
		bindSwitch(R.id.switchConnectSound, "conectsound", true);
		bindSwitch(R.id.switchSpeak, "switchspeak", false);
		bindSwitch(R.id.switchSpeakTrack, "speakTrek", false);

		final TextView speakLevelText = (TextView) rootView.findViewById(R.id.textSpeakLevel);
		SeekBar speakLevel = (SeekBar) rootView.findViewById(R.id.seekSpeakLevel);
		// Restored before the listener is attached, so this setProgress writes nothing back; 100
		// is used when no level is stored.
		speakLevel.setProgress(prefs.getInt("speakLevel", 100));
		speakLevelText.setText(getString(R.string.set_speaklevel) + ": " + speakLevel.getProgress() + "%");
		speakLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every step is stored, during a drag too, since fromUser is not checked.
				prefs.edit().putInt("speakLevel", progress).apply();
				speakLevelText.setText(getString(R.string.set_speaklevel) + ": " + progress + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		rootView.findViewById(R.id.btnPermiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), Start_permiss.class));
			}
		});
		return rootView;
	}

	/**
	 * A choice stored as its position in the list.
	 */
	private void bindChoice(int id, final String key, final int def) {
		Spinner spinner = (Spinner) rootView.findViewById(id);
		spinner.setSelection(prefs.getInt(key, def));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				// Android also reports the initial selection once the spinner is laid out, and
				// that call carries the stored position, so it returns here. Without this check,
				// each time the panel was built, a mytheme spinner would start MainActivity again.
				if (position == prefs.getInt(key, def))
					return;
				// apply() updates the in-memory preferences at once, so anything applyChange sets
				// off can read the new position before it reaches disk.
				prefs.edit().putInt(key, position).apply();
				applyChange(key);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void bindSwitch(int id, final String key, boolean def) {
		Switch sw = (Switch) rootView.findViewById(id);
		// Set before the listener is attached, so restoring the state writes nothing.
		sw.setChecked(prefs.getBoolean(key, def));
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(key, isChecked).apply();
			}
		});
	}

	/**
	 * Keys other than these three are only stored.
	 */
	private void applyChange(String key) {
		Context context = getActivity();
		if (key.equals("mytheme")) {
			// a new main screen in the new theme, back on this panel
			startActivity(new Intent(context, MainActivity.class).setAction("mag.position").putExtra("keystart", 2));
			// The current screen is finished after the new one starts, so the old theme is not
			// left underneath.
			getActivity().finish();
		} else if (key.equals("mywtheme")) {
			InfoWidget.updateWidgets(context);
			InfoWidgetBatsmall.updateWidgets(context);
			BoostWidget.updateBoostWidget(context);
		} else if (key.equals("batt_time_up")) {
			// A new AlarmScheduler is built for each change and reschedules, so the alarm follows
			// the new batt_time_up position.
			new AlarmScheduler(context).reschedule();
		}
	}
}
