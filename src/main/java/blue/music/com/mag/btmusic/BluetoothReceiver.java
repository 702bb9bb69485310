/*
 * Reacts to Bluetooth broadcasts for one remembered device: A2DP and headset connection changes,
 * headset audio state, ACL link up and down, and the adapter turning off. Each onReceive call
 * first reloads the device settings from default shared preferences, and profile events are
 * dropped unless the event device's name equals the saved name. The first ACL connection of an
 * unknown device while none is being handled replaces the saved name, address and profile choice.
 * Results go back to preferences, to the InfoWidget widgets and to a status broadcast, while
 * AudioManager routing is switched between A2DP and SCO.
 */
package blue.music.com.mag.btmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import blue.music.com.mag.btmusic.alarm.AlarmScheduler;
import blue.music.com.mag.btmusic.batt.service.BatteryBTService;
import blue.music.com.mag.btmusic.bluetooth.DeviceNames;
import blue.music.com.mag.btmusic.profile.ProfileConnector;
import blue.music.com.mag.btmusic.profile.ProfileUuids;

import java.util.Objects;

/**
 * Tracks Bluetooth connection events of the saved device and updates
 * audio routing, preferences and widgets.
 */

public class BluetoothReceiver extends BroadcastReceiver {

	/**
	 * Mirrors the "headset_status" preference; true after an ACL connect and false after an ACL
	 * disconnect or adapter off. While true, a connecting device is not registered as a new saved
	 * device.
	 */
	boolean handlingDevice=false;
	private String headAddress;
	private boolean headsetProfile=false, a2dpProfile=false;
	/**
	 * Routing choice saved per device: 1 routes through the headset profile with SCO, 2 or 3 route
	 * media to A2DP.
	 */
	private int profileConnect=0;
	private int battTimeUp;
	/**
	 * Set true on every ACL connect and disconnect; nothing in this class sets it back to false.
	 */
	public static boolean connectionChanging;

	public BluetoothReceiver() {
		new BroadcastReceiver(){
			@Override
			public void onReceive(Context con, Intent in) {
				if(in.getAction().equals("blue.music.com.mag.btmusic.PONG")) {
				    pongReceived =true;
				}
			}
		};
	}
	
	private boolean pongReceived;
	
	
	/**
	 * Walks the device's cached service UUIDs, turns each into a numeric code with ProfileUuids,
	 * and matches code 1 when prof is 1, or code 10 or 13 when prof is 0; any other prof never
	 * matches. A device with no UUID array yields false.
	 */
	private boolean hasProfile(int prof,BluetoothDevice device) {//1 - a2dp, otherwise headset
		ParcelUuid[] uuids=device.getUuids();
		if(uuids==null) return false;
		for (ParcelUuid parcelUuid : uuids) {
			try{
				if(parcelUuid.getUuid()==null) continue;
				int pprof = ProfileUuids.fromUuid(ParcelUuid.fromString(parcelUuid.getUuid().toString()));
				// Codes above 14 and code 2 are passed over before matching.
				if(pprof > 14 | pprof==2) continue; // these profiles are skipped
				if(pprof==1 & prof==1) return true;
				if(pprof==10 & prof==0) return true;
				if(pprof==13 & prof==0) return true;
			}
			catch (Exception e) {e.printStackTrace(); return false;}
		}
		
		return false;	
		
	}
	/**Get device name from preferences
	 * @param c context
	 * @return device saved name*/ 
	private String  loadPreferences(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String  savedName=prefs.getString("btHeadName", "");
		headAddress=prefs.getString("btHeadAddress", "");
		headsetProfile=prefs.getBoolean("blPROFILE_HEADSET", false);
		a2dpProfile=prefs.getBoolean("blPROFILE_A2DP", false);
		profileConnect=prefs.getInt("profileConnect", 0);
		battTimeUp=prefs.getInt("batt_time_up", 0);
		handlingDevice=prefs.getBoolean("headset_status", false);

		soundOnConnect = prefs.getBoolean("conectsound", true);
		return savedName;
	}
		
	/**
	 * @param c context
	 */
	protected void resetPowerFlag(Context c){
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
		ed.putBoolean("flagPower", true);
		ed.commit();
	}
	
	/**
	 * Persists the current handlingDevice field so the next broadcast, which gets a fresh load,
	 * sees it.
	 */
	protected void saveHeadsetStatus(Context c){
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
		ed.putBoolean("headset_status", handlingDevice);
		ed.apply();
	}

	protected void saveHeadsetOn(Context c, boolean on){
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
		ed.putBoolean("headset_on", on);
		ed.apply();
	}

	
	@Override
	@SuppressLint("NewApi")
	public synchronized void onReceive(final Context receivedContext, Intent intent) {

		// Raises the priority of the thread delivering the broadcast.
		android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		loadPreferences(receivedContext);
		
		try
		 {

			if (App.getInstance() == null) {
				this.context = receivedContext;
				new App();
			}
			else {
			    // The application object is used as the context for preferences, services, widgets
			    // and broadcasts.
			    this.context = App.getInstance();
			}

		String action = intent.getAction();
		if (action == null) return;

		if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {

			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
			String eventName=DeviceNames.getName(device);
			// Events for any device other than the saved one stop here; the comparison is exact
			// and case-sensitive.
			String savedName=loadPreferences(context);
			if (eventName==null | savedName==null) return;
			if (!savedName.contentEquals(eventName)) return;
			
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTING:
					InfoWidget.busy=true;
					sendStatusBroadcast(context, true, "BluetoothA2dp.STATE_CONNECTING");
					break;
					
				case BluetoothProfile.STATE_CONNECTED:
				

						InfoWidget.busy=false;
					AudioManager mgr = (AudioManager) receivedContext.getSystemService(Context.AUDIO_SERVICE);
					sendStatusBroadcast(context, false, "BluetoothA2dp.STATE_CONNECTED");
					// The chime plays only when A2DP is the active route, both the sound setting
					// and audioFree are true; it starts 1500 ms later on the current thread's
					// looper and frees its player when done.
					if (mgr.isBluetoothA2dpOn()) {

						if(soundOnConnect & BluetoothMusic.audioFree) {
							try {

								final MediaPlayer mp = MediaPlayer.create(context, R.raw.plucky);
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp1) {

										mp.release();
									}
								});

								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										mp.start();

									}
								}, 1500);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else{
							// When the chime is skipped, audioFree is set back to true so the next
							// connection may play it.
							BluetoothMusic.audioFree=true;
						}

					}
					break;
					
				case BluetoothProfile.STATE_DISCONNECTING:

					break;
				case BluetoothProfile.STATE_DISCONNECTED:
				
					SharedPreferences.Editor ed1 = PreferenceManager.getDefaultSharedPreferences(context).edit();
					ed1.putBoolean("connectPhone", false);
					ed1.apply();
					BluetoothMusic.audioFree=true;
					InfoWidget.busy=false;
					InfoWidget.updateWidgets(receivedContext);
					sendStatusBroadcast(context, false, "BluetoothA2dp.STATE_DISCONNECTED");
				
			}
		}
		
		else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
		    // A missing state extra counts as audio disconnected, which tears down both profiles.
		    switch (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED)) {
			    case BluetoothHeadset.STATE_AUDIO_CONNECTING:
				     sendStatusBroadcast(context, true, "BluetoothHeadset.STATE_AUDIO_CONNECTING");
				     break;
			    case BluetoothHeadset.STATE_AUDIO_CONNECTED:
				     sendStatusBroadcast(context, false, "BluetoothHeadset.STATE_AUDIO_CONNECTED");
				     break;
		        case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
				   // Both A2DP and headset profiles are disconnected through ProfileConnector
				   // whenever headset audio drops, for any device.
				   ProfileConnector helper = new ProfileConnector(context);
				   helper.disconnect(BluetoothProfile.A2DP);
		           helper.disconnect(BluetoothProfile.HEADSET);
                   BluetoothMusic.audioFree=true;

			       break;
	        }
	    }

		else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {

			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
			String eventName=DeviceNames.getName(device);
			String savedName=loadPreferences(context);
			if (eventName==null | savedName==null) return;
			if (!savedName.contentEquals(eventName)) return;
			
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTING:
					InfoWidget.busy=true;
					InfoWidget.updateWidgets(receivedContext);
					sendStatusBroadcast(context, true, "BluetoothHeadset.STATE_CONNECTING");
					break;
		
				case BluetoothProfile.STATE_CONNECTED:
					
					// Media routing: SCO is stopped if A2DP is already on, the mode is set to
					// normal and A2DP is turned on; only if A2DP then reports on are the phone
					// flags saved and the status sent.
					if(profileConnect==2 | profileConnect==3){
						
						eventName = DeviceNames.getName(device);
						// Name is checked against a freshly loaded preference; a mismatch returns
						// before the widgets are updated.
						if (!eventName.equals(loadPreferences(context))) return;
						
						AudioManager mgr = (AudioManager) receivedContext.getSystemService(Context.AUDIO_SERVICE);
		
						if (mgr.isBluetoothA2dpOn()) {				
							mgr.stopBluetoothSco();
							mgr.setBluetoothScoOn(false);
						}
		
						mgr.setMode(AudioManager.MODE_NORMAL);
						mgr.setBluetoothA2dpOn(true);
						if (mgr.isBluetoothA2dpOn()) {
								
							// Direction 0 leaves the volume unchanged and only shows the volume
							// panel.
							mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
							
							SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
							ed.putBoolean("connectPhone", true);
							ed.putBoolean("connectHeadset", false);
							ed.apply();
							sendStatusBroadcast(context, false, "BluetoothHeadset.STATE_CONNECTED A2DP ");
							if(soundOnConnect & BluetoothMusic.audioFree){

							} else{
							    BluetoothMusic.audioFree=true;

							}
						}
					}
					// Headset-only routing: after a 500 ms pause and a name check, the mode
					// becomes in-communication, A2DP is turned off and SCO is restarted after
					// another 500 ms; these sleeps block the receiver thread.
					if(profileConnect==1){// headset only

			    		eventName = DeviceNames.getName(device);
						try{
						Thread.sleep(500);} catch(Exception e){e.printStackTrace();}
						if (!eventName.equals(loadPreferences(context))) return;
						
						SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
						ed.putBoolean("connectHeadset", true);
						ed.putBoolean("connectPhone", false);
						ed.apply();
						
						AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						am.setMode(AudioManager.MODE_IN_COMMUNICATION);
						am.stopBluetoothSco();
						am.setBluetoothA2dpOn(false);
						am.setBluetoothScoOn(true);
						
						try{
						Thread.sleep(500);} catch(Exception e){e.printStackTrace();}
						
						am.startBluetoothSco();
						am.adjustStreamVolume(6, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
						
						sendStatusBroadcast(context, false, "BluetoothHeadset.STATE_CONNECTED HEADSET");
						
					}
					// Reached for every connected state whose name checks pass, including a
					// profileConnect value of 0 that changes no routing.
					InfoWidget.busy=false;
					InfoWidget.updateWidgets(receivedContext);
		
					break;
		
				case BluetoothProfile.STATE_DISCONNECTED:
					
					SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
					ed.putBoolean("connectHeadset", false);
					ed.apply();
					InfoWidget.busy=false;
					InfoWidget.updateWidgets(receivedContext);					
					sendStatusBroadcast(context, false, "BluetoothHeadset.STATE_DISCONNECTED");
					break;		
				case BluetoothProfile.STATE_DISCONNECTING:
					
					sendStatusBroadcast(context, true, "BluetoothHeadset.STATE_DISCONNECTING");
					break;
			}
		}
		
		
		else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			saveHeadsetOn(receivedContext, true);
			connectionChanging = true;
			resetPowerFlag(receivedContext);
			BluetoothMusic.audioFree=true;
			try{
				receivedContext.stopService(new Intent(receivedContext, BluetoothMusic.class));
			} catch (Exception e){
				e.printStackTrace();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				receivedContext.startForegroundService(new Intent(receivedContext, BluetoothMusic.class));
			} else {
				receivedContext.startService(new Intent(receivedContext, BluetoothMusic.class));
			}

			try{
				Thread.sleep(50);} catch(Exception e){e.printStackTrace();}
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    String eventName=DeviceNames.getName(device);
			// a new device: store its name, address and supported profiles; one whose name is not
			// known yet is not taken as new
			if (eventName != null && !eventName.equals(loadPreferences(context)) && !handlingDevice){
			    
			    // Old device settings are cleared before the new ones are written.
			    MainActivity.clearPreferences(context);
			    
	            // Without a device extra the method returns here, so widgets and the handled flag
	            // are not updated.
	            if (device==null) return;
				headAddress=device.getAddress();

				headsetProfile=false;a2dpProfile=false;
				
				if (hasProfile(0,device)) headsetProfile=true;
				if (hasProfile(1,device)) a2dpProfile=true;
				// Headset only gives 1; A2DP with or without headset gives 2; with neither,
				// profileConnect keeps the value loaded earlier.
				if (headsetProfile & !a2dpProfile) profileConnect=1;
				if (headsetProfile & a2dpProfile) profileConnect=2;
				if (!headsetProfile & a2dpProfile) profileConnect=2;

				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
				ed.putString("btHeadName", eventName);
				ed.putString("btHeadAddress", headAddress);
				ed.putBoolean("blPROFILE_HEADSET", headsetProfile);
				ed.putBoolean("blPROFILE_A2DP", a2dpProfile);
				ed.putInt("profileConnect", profileConnect);
				// The battery timer is reset to 0 for the newly saved device.
				ed.putInt("batt_time_up", 0);
				ed.apply();
				

				try{
					// When an activity is tracked, panel 0 is selected and fbutton is clicked; a
					// null button throws inside requireNonNull and is caught below.
					if(currentActivity!=null) {
						MainActivity.selectedPanel=0;
						Objects.requireNonNull(MainActivity.fbutton).callOnClick();
						}
				} catch (Exception e){
					e.printStackTrace();
				}
			}

			// Waits 500 ms on the receiver thread before refreshing widgets.
			SystemClock.sleep(500);

			InfoWidget.updateWidgets(context);
			// Set for any connecting device, saved or not, so later connections are not treated as
			// new until a disconnect clears it.
			handlingDevice=true;
			saveHeadsetStatus(receivedContext);
		}

		//Headset disconnected
		else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			connectionChanging = true;
			// Alarm work is cancelled and the battery service stopped for any device that
			// disconnects, before the name check.
			AlarmScheduler.cancelWork(context);

			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String eventName = DeviceNames.getName(device);
			String savedName1 = loadPreferences(context);

			context.stopService(new Intent(context, BatteryBTService.class)
					.putExtra("device.extra", device)
					.putExtra("device.new", true));

			//If this is our headset
			if (eventName != null & savedName1 != null) {
				if (savedName1.contentEquals(eventName)) {
				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
				ed.putBoolean("connectHeadset", false);
				ed.putBoolean("connectPhone", false);
				ed.apply();
				InfoWidget.busy=false;
				sendStatusBroadcast(context, false, BluetoothDevice.ACTION_ACL_DISCONNECTED);

				ComponentName thisWidget = new ComponentName(context, InfoWidget.class);

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

				// One RemoteViews with off icons is built once and sent to each widget id of the
				// InfoWidget provider; a failure on one id is printed and the loop moves on.
				final int N = allWidgetIds.length;

				// Show the disconnected icons on each App Widget of this provider

				RemoteViews views;

				views = new RemoteViews(context.getPackageName(), R.layout.widgetmain);

				for (int i = 0; i < N; ++i) {
					try {
						int appWidgetId = allWidgetIds[i];
						try {

						views.setImageViewResource(R.id.imgheadset, R.drawable.headset_off);
						views.setImageViewResource(R.id.imgphone, R.drawable.headphone_off);

						InfoWidget.busy = false;

						// Tell the AppWidgetManager to perform an update on the current app widget
						appWidgetManager.updateAppWidget(appWidgetId, views);
						} catch(Exception e){
							e.printStackTrace();
						}
				} catch(Exception e){
					e.printStackTrace();
				}
				}
				}
				}

			// Runs for every ACL disconnect, not just the saved device: the handled flag is
			// cleared and audio returns to normal mode with SCO off.
			handlingDevice =false;
			saveHeadsetStatus(receivedContext);
			saveHeadsetOn(receivedContext, false);
			AudioManager mgr = (AudioManager) receivedContext.getSystemService(Context.AUDIO_SERVICE);
			mgr.stopBluetoothSco();
			mgr.setBluetoothScoOn(false);
			mgr.setMode(AudioManager.MODE_NORMAL);
			InfoWidget.updateWidgets(context);


		}
		else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
			int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			// Only the adapter turning off is handled; other adapter states, and a missing state
			// extra read as ERROR, do nothing.
			if(bluetoothState == BluetoothAdapter.STATE_OFF){
				// Shows a long toast, then clears the connection flags and widgets the same way as
				// an ACL disconnect of the saved device.
				Toast.makeText(context, context.getString(R.string.btne1), Toast.LENGTH_LONG).show();
				AlarmScheduler.cancelWork(context);
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				loadPreferences(context);
				context.stopService(new Intent(context, BatteryBTService.class)
						.putExtra("device.extra", device)
						.putExtra("device.new", true));

				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
				ed.putBoolean("connectHeadset", false);
				ed.putBoolean("connectPhone", false);
				ed.apply();
				InfoWidget.busy=false;
				sendStatusBroadcast(context, false, BluetoothAdapter.ACTION_STATE_CHANGED);

				ComponentName thisWidget = new ComponentName(context, InfoWidget.class);

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

				final int N = allWidgetIds.length;

				// Show the disconnected icons on each App Widget of this provider

				RemoteViews views;

				views = new RemoteViews(context.getPackageName(), R.layout.widgetmain);
				
				for (int i = 0; i < N; ++i) {
						try {
							int appWidgetId = allWidgetIds[i];
							try {

						views.setImageViewResource(R.id.imgheadset, R.drawable.headset_off);
						try {
							views.setImageViewResource(R.id.imgphone, R.drawable.headphone_off);

							InfoWidget.busy = false;

							// Tell the AppWidgetManager to perform an update on the current app widget
							appWidgetManager.updateAppWidget(appWidgetId, views);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch(Exception e){
						e.printStackTrace();
							}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

							handlingDevice =false;
							saveHeadsetStatus(receivedContext);
							saveHeadsetOn(receivedContext, false);
							AudioManager mgr = (AudioManager) receivedContext.getSystemService(Context.AUDIO_SERVICE);
							mgr.stopBluetoothSco();
							mgr.setBluetoothScoOn(false);
							mgr.setMode(AudioManager.MODE_NORMAL);
							InfoWidget.updateWidgets(context);
			}
		}
		 
		} catch (Exception e) { e.printStackTrace();};
	}

	/**
	 * Static reference read when a new device is registered; when null, the panel switch is
	 * skipped.
	 */
	public static Activity currentActivity;

	/**
	 * Assigned at the start of each onReceive and used by the branches that follow.
	 */
	Context context;

	/**
	 * Loaded from "conectsound", default true; gates the connect chime.
	 */
	boolean soundOnConnect;

	/**
	 * Sends the "mag.com.net.connect" action carrying btMessage 4546 and the progress flag, which
	 * is true for connecting and disconnecting states and false otherwise.
	 */
	public void sendStatusBroadcast(Context context, boolean progress, String message){
		Intent intent = new Intent("mag.com.net.connect");
		try {
				intent.putExtra("btMessage", 4546);
				intent.putExtra("progress", progress);
				context.sendBroadcast(intent);
		} catch (Exception e) {e.printStackTrace();}
	}



}
