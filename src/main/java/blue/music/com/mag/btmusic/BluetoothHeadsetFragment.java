/*
 * Shows the connection state and battery level of a stored Bluetooth headset, and lets the user
 * connect or disconnect its profiles and request a battery reading. loadSettings copies saved
 * values from the default SharedPreferences into fields, and the update methods then draw the
 * profile layouts, icons and progress bars from those fields. Two broadcast receivers are
 * registered in onCreateView and unregistered in onDestroy. One, on "mag.com.net.connect", redraws
 * the connection state; the other, on "mag.com.battery.level", shows reading progress and the
 * final level. rootView and the view fields must be assigned in onCreateView before either
 * receiver or onResume touches them.
 */
package blue.music.com.mag.btmusic;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import blue.music.com.mag.btmusic.batt.service.BatteryBTService;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothHeadsetFragment extends Fragment implements View.OnClickListener {

	public ImageView headsetIcon, headphoneIcon;
	 
	public ProgressBar mainProgress,batteryProgress,mainProgress2;

	public View rootView;
	
	/**
	 * batteryLevel comes from "levelBT" (-1 when nothing is stored) or from a level broadcast;
	 * lastProgress holds the latest "progress" extra.
	 */
	private int batteryLevel,lastProgress;
	
	private String headsetName;
	private boolean speechEnabled;

	public ImageView speechIcon;
	
	private Button batteryButton;
	
	/**
	 * Set true when a reading starts, and false when a result arrives or the view is built; while
	 * true, taps on progressBarToday are ignored.
	 */
	private Boolean batteryLoading=false;

	private String headsetAddress;
	
	private static final Interpolator interpolator = new DecelerateInterpolator();
	/**
	 * Filled only by loadSettings, so they reflect the preferences as of its last call.
	 */
	boolean headsetConnected,phoneConnected,headsetProfile,a2dpProfile;
	/**
	 * Static, so it is shared by every instance; the state broadcast writes it and onResume reads
	 * it to show or hide the A2DP spinners.
	 */
	public static boolean connected=false;

	/**
	 * Handles two values of the "btMessage" extra. 7576 delivers a final level in "level". 7577
	 * delivers an intermediate value in "progress", where -1 marks failure. onClick also calls it
	 * directly with -1 when a reading cannot start.
	 */
	BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The default 0 matches neither branch, so an intent without this extra changes
			// nothing.
			int btFlag=intent.getIntExtra("btMessage",0);
			
			if (btFlag==7576){
				batteryLevel=intent.getIntExtra("level",0);
				rootView.findViewById(R.id.progressBarShow).setVisibility(View.GONE);
				
				try {
					batteryButton.setVisibility(View.VISIBLE);
					batteryLoading=false;
					
					mainProgress.setVisibility(View.GONE);
				
					mainProgress2.setVisibility(View.GONE);
					
					batteryProgress.setVisibility(View.GONE);	
			
					// For example, level 85 shows "85%" and fills progressBarToday to 85.
					TextView colpercentview =(TextView)rootView.findViewById(R.id.textProcent);
					colpercentview.setText(String.valueOf(batteryLevel) + "%");
					
					if(rootView!=null){
					((ProgressBar) rootView.findViewById(R.id.progressBarToday)).setProgress(batteryLevel);
					}
					System.gc();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			if (btFlag==7577){
				
				// A missing extra gives 0, which falls into the non-failure path and case 0 below.
				lastProgress=intent.getIntExtra("progress",0);
				
				try {
					// -1 means the battery level could not be read
					if(lastProgress==-1)
				          {
						rootView.findViewById(R.id.progressBarShow).setVisibility(View.GONE);
						batteryButton.setVisibility(View.VISIBLE);
						batteryLoading=false;
						
						mainProgress.setVisibility(View.GONE);
						
						mainProgress2.setVisibility(View.GONE);
						
						batteryProgress.setVisibility(View.GONE);	
				
						TextView colpercentview =(TextView)rootView.findViewById(R.id.textProcent);
						colpercentview.setText("???");
						
						if(rootView!=null){
						((ProgressBar) rootView.findViewById(R.id.progressBarToday)).setProgress(0);
						}
				          }
					else{
						// While a reading runs, the button is hidden and batteryProgress shows the
						// step value.
						batteryButton.setVisibility(View.GONE);
						
						mainProgress.setVisibility(View.GONE);
						
						mainProgress2.setVisibility(View.GONE);
						
						batteryProgress.setVisibility(View.VISIBLE);
						batteryProgress.setProgress(lastProgress);
						
						TextView textViewBattery = (TextView) rootView.findViewById(R.id.textViewBattery);
						// Only 0, 20, 25, 70, 80 and 90 change the text, and 80 and 90 share bat5;
						// any other value leaves the previous text in place. For example, progress
						// 25 sets the bar to 25 and the text to bat2.
						switch (lastProgress) {
						case 0:
							// Case 0 sets a fixed literal instead of a string resource.
							textViewBattery.setText("\u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445 \u043e \u0437\u0430\u0440\u044f\u0434\u0435 \u0431\u0430\u0442\u0430\u0440\u0435\u0438");
							break;
						case 20:
							textViewBattery.setText(R.string.bat1);
							break;
						case 25:
							textViewBattery.setText(R.string.bat2);
							break;
						case 70:
							textViewBattery.setText(R.string.bat3);
							break;
						case 80:
						case 90:
							textViewBattery.setText(R.string.bat5);
							break;
						}

						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

		}
	};
	
	/**
	 * Acts only on flag 4546. It stores the "progress" extra in the static connected field and
	 * redraws the connection views from freshly loaded preferences.
	 */
	BroadcastReceiver btStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int btFlag=intent.getIntExtra("btMessage",0);
			
			if (btFlag==4546){
				
				connected=intent.getBooleanExtra("progress",false);
				
				// The three calls below read fields that loadSettings assigns, so it has to run
				// first.
				loadSettings(context);
				
				updateHeadsetLayout(headsetProfile, a2dpProfile, headsetName);
				
				showA2dpProgress(connected);
				
				updateHeadsetIcons(headsetConnected, phoneConnected);

			}

		}
	};

	/**
	 * commit writes synchronously on the calling thread. onClick stores false here before
	 * connecting either profile, and true before disconnecting.
	 */
	protected void saveHeadsetStatus(Context appContext, boolean state) {
		 SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		 SharedPreferences.Editor editor = pref.edit();
		 editor.putBoolean("headset_status", state);
		 editor.commit();
	}

	/**
	 * Each profile layout is visible only when its flag is set, and the shared laybt_ON container
	 * is visible when at least one flag is set. The label becomes message4 followed by the name,
	 * which is "..." when no name is stored.
	 */
	public void updateHeadsetLayout(boolean headsetProfile2, boolean a2dpProfile2,
			String headsetName2) {
		
		View layoutHeadsetON = rootView.findViewById(R.id.laybt_on_Headset);
		
		if(headsetProfile2)
			layoutHeadsetON.setVisibility(View.VISIBLE);
		else
			layoutHeadsetON.setVisibility(View.GONE);
		
		View layoutA2DPON = rootView.findViewById(R.id.laybt_on_A2DP);
		
		if(a2dpProfile2)
			layoutA2DPON.setVisibility(View.VISIBLE);
		else
			layoutA2DPON.setVisibility(View.GONE);

		if(headsetProfile2|a2dpProfile2) {
			rootView.findViewById(R.id.laybt_ON).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.laybt_ON).setVisibility(View.GONE);
		}

		String deviceDescText = getString(R.string.message4)
				+ headsetName2;
		TextView deviceDesc = (TextView) rootView
				.findViewById(R.id.textViewheadset);
		deviceDesc.setText(deviceDescText);
		
	
	}

	/**
	 * Exceptions are swallowed silently, so a call made before onCreateView assigns the icons
	 * leaves nothing changed.
	 */
	public void updateHeadsetIcons(boolean headsetConn2, boolean phoneConn2) {
		
	
		try {
			if (headsetConn2)
				headsetIcon.setImageResource(R.drawable.headset_on);
			else
				headsetIcon.setImageResource(R.drawable.headset_off);

			if (phoneConn2)
				headphoneIcon.setImageResource(R.drawable.headphone_on);
			else
				headphoneIcon.setImageResource(R.drawable.headphone_off);

		} catch (Exception e) {
		
		}
	}

	/**
	 * Both A2DP spinners always share the same visibility.
	 */
	public void showA2dpProgress(boolean show) {
		try {
			if (show) {
				mainProgress.setVisibility(View.VISIBLE);
			} else {
				mainProgress.setVisibility(View.GONE);
			}

			mainProgress2.setVisibility(show ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
		
		}
	}

	/**
	 * Dispatches on the clicked view's id. The cast requires the host activity to be a
	 * MainActivity, or a ClassCastException is thrown.
	 */
	@Override
	public void onClick(View v) {
		
		int tag=v.getId();
		
		MainActivity activ=(MainActivity) getActivity();
		
		switch (tag) {
		
		case R.id.bt_on_Headset:
			saveHeadsetStatus(getActivity(),false);
			activ.connectHeadsetProfile(activ.appContext);
			break;
			
		// Disconnecting clears BluetoothMusic.ready and hides both spinners right away, without
		// waiting for a state broadcast.
		case R.id.bt_off_A2DP:
		try {
			(BluetoothMusic.ready) = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveHeadsetStatus(getActivity(),true);	
		activ.disconnectProfiles(activ.appContext);
		mainProgress.setVisibility(View.GONE);
		mainProgress2.setVisibility(View.GONE);
			break;
			
		// Connecting A2DP sets BluetoothMusic.ready before asking MainActivity to connect.
		case R.id.bt_on_A2DP:
			try {
				(BluetoothMusic.ready) = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			saveHeadsetStatus(getActivity(),false);
			activ.connectPhoneProfile(activ.appContext);
			break;
			
		// Starts a battery reading. loadSettings refreshes headsetAddress first, and the percent
		// label and level bar are reset to unknown.
		case R.id.bt_on_Batt:
			
			batteryLoading=true;
			
			loadSettings(getActivity());
			
			TextView colpercentview =(TextView)rootView.findViewById(R.id.textProcent);
			colpercentview.setText("? %");
			
			if(rootView!=null){
			((ProgressBar) rootView.findViewById(R.id.progressBarToday)).setProgress(0);
			
			rootView.findViewById(R.id.progressBarShow).setVisibility(View.VISIBLE);}
			
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = pref.edit();
			// Storing -1 makes any later loadSettings see "no level" until some other writer
			// stores a new value.
			editor.putInt("levelBT", -1);
			editor.apply();
			final Context appCtx=getActivity().getApplicationContext();
			try {
				// getRemoteDevice rejects a malformed address, including the empty default from
				// loadSettings. The catch then ends the reading as a failed one.
				final BluetoothDevice btDevice = BluetoothAdapter
						.getDefaultAdapter().getRemoteDevice(headsetAddress);

				// Waits 1000 ms, stops BatteryBTService, then starts it again with the device and
				// "device.new" = true. This forces a fresh read. run() executes on the Timer's own
				// thread, not the UI thread, and ends that thread after it.
				final Timer t = new Timer();
				t.schedule(new TimerTask() {
						@Override
						public void run() {
							appCtx
							.stopService(new Intent(appCtx, BatteryBTService.class));
							
							appCtx.startService(
								new Intent(appCtx, BatteryBTService.class).putExtra(
											"device.extra", btDevice).putExtra(
											"device.new", true));
							t.cancel();
						}
				}, 1000);
			} catch (Exception e) {
				e.printStackTrace();
				// Taking the -1 branch of batteryReceiver shows "???" and re-enables the button.
				// The break skips the widget update and the view changes below.
				batteryReceiver.onReceive(appCtx, new Intent().putExtra("btMessage", 7577).putExtra("progress", -1));
				break;
			}

			
			// Reached only when the timer was scheduled.
			InfoWidget.updateWidgets(getActivity());
			
			((Button) rootView.findViewById(R.id.bt_on_Batt)).setVisibility(View.GONE);
			// The bar starts at 0 and is moved by later 7577 broadcasts.
			batteryProgress.setVisibility(View.VISIBLE);
			batteryProgress.setProgress(0);
			
			mainProgress.setVisibility(View.GONE);
			mainProgress2.setVisibility(View.GONE);
			
			
			break;
			
			// Tapping the level bar repeats the battery reading, unless one is already marked as
			// running.
			case R.id.progressBarToday:
				if(batteryLoading)
					break;
				batteryLoading=true;
				// The application context is captured as a final for the timer thread and, unlike
				// the activity, does not depend on the fragment's lifecycle.
				final Context ctx=getActivity().getApplicationContext();
				loadSettings(getActivity());
				final TextView colpercent =(TextView)rootView.findViewById(R.id.textProcent);
				colpercent.setText("? %");
				
				if(rootView!=null){
				((ProgressBar) rootView.findViewById(R.id.progressBarToday)).setProgress(0);
				
				rootView.findViewById(R.id.progressBarShow).setVisibility(View.VISIBLE);}
				
				SharedPreferences pref2=PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor2 = pref2.edit();
				editor2.putInt("levelBT", -1);
				editor2.apply();
			try {
				final BluetoothDevice btDevice = BluetoothAdapter
						.getDefaultAdapter().getRemoteDevice(headsetAddress);

				// Same one-shot 1000 ms restart of BatteryBTService as in the button branch.
				final Timer t = new Timer();
				t.schedule(new TimerTask() {
						@Override
						public void run() {
						ctx.stopService(new Intent(ctx, BatteryBTService.class));
							
						ctx.startService(
									new Intent(ctx, BatteryBTService.class).putExtra(
											"device.extra", btDevice).putExtra(
											"device.new", true));
						t.cancel();
						}
				}, 1000);
			} catch (Exception e) {
				e.printStackTrace();
				batteryReceiver.onReceive(ctx, new Intent().putExtra("btMessage", 7577).putExtra("progress", -1));
				break;
			}
			
			InfoWidget.updateWidgets(getActivity());
			
			((Button) rootView.findViewById(R.id.bt_on_Batt)).setVisibility(View.GONE);
			batteryProgress.setVisibility(View.VISIBLE);
			batteryProgress.setProgress(0);
			
			mainProgress.setVisibility(View.GONE);
			mainProgress2.setVisibility(View.GONE);
			break;

		default:
			break;
		}
		
		
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The receivers act on the layout of their own fragment.
		rootView = inflater.inflate(R.layout.frg_main, container, false);

		MainActivity.selectedPanel = 0;
		
		
		// Runs before the views are set up, so batteryLevel and speechEnabled come from
		// preferences.
		loadSettings(getActivity());
		
		MainActivity.isActive = true;
		
		batteryLoading = false;
		
		ImageView connectHeadsetIcon = (ImageView) rootView.findViewById(R.id.bt_on_Headset);
		connectHeadsetIcon.setOnClickListener(this);
		
		ImageView connectA2dpIcon = (ImageView) rootView.findViewById(R.id.bt_on_A2DP);
		connectA2dpIcon.setOnClickListener(this);
		
		ImageView disconnectPhoneIcon = (ImageView) rootView.findViewById(R.id.bt_off_A2DP);
		int theme = readThemeSetting(getActivity());
		// Theme values 0, 2 and 3 tint the icon opaque white; any other value tints it gray (60,
		// 60, 60).
		disconnectPhoneIcon.setColorFilter(theme==0|theme==2|theme==3?Color.argb(0xFF, 0xFF, 0xFF, 0xFF):Color.argb(0xFF, 60, 60, 60));
		disconnectPhoneIcon.setOnClickListener(this);
		
		batteryButton = (Button) rootView.findViewById(R.id.bt_on_Batt);
		batteryButton.setOnClickListener(this);
		
		rootView.findViewById(R.id.progressBarToday).setOnClickListener(this);

		TextView colpercentview =(TextView)rootView.findViewById(R.id.textProcent);
		
		speechIcon = (ImageView) rootView.findViewById(R.id.speech_on);
		if(speechEnabled) {
			speechIcon.setVisibility(View.VISIBLE);
		} else {
			speechIcon.setVisibility(View.GONE);
		}

		speechIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mainProgress = (ProgressBar) rootView.findViewById(R.id.progressMain);
		mainProgress2 = (ProgressBar) rootView
				.findViewById(R.id.progressMain2);
		batteryProgress = (ProgressBar) rootView.findViewById(R.id.progressBattFrg);


		// These are the same views as the connect buttons, so updateHeadsetIcons swaps the images
		// on those buttons.
		headsetIcon = (ImageView) rootView.findViewById(R.id.bt_on_Headset);
		headphoneIcon = (ImageView) rootView.findViewById(R.id.bt_on_A2DP);

		try {

			((ProgressBar) rootView.findViewById(R.id.progressBarToday)).setProgress(batteryLevel);

			// With no stored level (-1), the button is labelled time30; otherwise the stored value
			// is shown, for example "40%".
			if(batteryLevel==-1)
			{
				batteryButton.setVisibility(View.VISIBLE);
				batteryLoading=false;
				
				mainProgress.setVisibility(View.GONE);
			
				mainProgress2.setVisibility(View.GONE);
				
				batteryProgress.setVisibility(View.GONE);
				
				batteryButton.setText(getString(R.string.time30));
			}
			else
			{
			batteryButton.setVisibility(View.VISIBLE);
			batteryLoading=false;
			
			mainProgress.setVisibility(View.GONE);
			
			batteryProgress.setVisibility(View.GONE);
			
			
			colpercentview.setText(String.valueOf(batteryLevel) + "%");}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		
		// Unregistering first keeps a repeated onCreateView from registering the receiver twice.
		// When it is not yet registered, unregisterReceiver throws IllegalArgumentException, which
		// is caught here.
		try {
			if (btStateReceiver != null) {
				getActivity().unregisterReceiver(btStateReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			IntentFilter intentFilter = new IntentFilter("mag.com.net.connect");
			// Priority only affects delivery order for ordered broadcasts.
			intentFilter.setPriority(9);
			getActivity().registerReceiver(btStateReceiver,
			    	intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (batteryReceiver != null) {
			getActivity().unregisterReceiver(batteryReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			IntentFilter intentFilter = new IntentFilter("mag.com.battery.level");
			intentFilter.setPriority(8);
			getActivity().registerReceiver(batteryReceiver,
			    	intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return rootView;

	}

	/**
	 * Either receiver may already be unregistered, so each call is guarded separately and a
	 * failure of one does not skip the other.
	 */
	@Override
	public void onDestroy() {
		try {
			if (batteryReceiver != null)
				getActivity().unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (btStateReceiver != null)
				getActivity().unregisterReceiver(btStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Reloads preferences and redraws from them, so changes saved while the fragment was paused
	 * appear on return.
	 */
	@Override
	public void onResume() {
		
		loadSettings(getActivity());
		
		speechIcon = (ImageView) rootView.findViewById(R.id.speech_on);
		speechIcon.setVisibility(speechEnabled?View.VISIBLE:View.GONE);
		updateHeadsetLayout(headsetProfile, a2dpProfile, headsetName);
        showA2dpProgress(connected);
        updateHeadsetIcons (headsetConnected,phoneConnected);
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    /**
     * Returns the stored "mytheme" value, or 0 when none is stored.
     */
    private int readThemeSetting(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        int theme = sp.getInt("mytheme", 0);
        return theme;
    }

	/**
	 * Reads the default preferences of the host activity. The defaults are "..." for the name, an
	 * empty address, -1 for the level, and false for every flag.
	 */
	private void loadSettings(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        headsetProfile = sp.getBoolean("blPROFILE_HEADSET", false);
		a2dpProfile = sp.getBoolean("blPROFILE_A2DP", false);
        headsetName = sp.getString("btHeadName", "...");
        headsetAddress = sp.getString("btHeadAddress", "");
        headsetConnected = sp.getBoolean("connectHeadset", false);
        phoneConnected = sp.getBoolean("connectPhone", false);
        batteryLevel = sp.getInt("levelBT", -1);
		speechEnabled = sp.getBoolean("switchspeak", false);
	}
}
