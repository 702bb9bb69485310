/*
 * Draws the main Bluetooth widget and handles taps on it. loadPreferences copies the stored
 * settings from default SharedPreferences into static fields, and updateWidgets builds one
 * RemoteViews from them for every widget instance. onReceive handles each tap action. Phone and
 * headset taps connect or disconnect profiles through ProfileConnector. The power tap stops or
 * starts the BluetoothMusic service, the text tap opens MainActivity, and the battery tap starts
 * BatteryBTService a second later. Each handled tap ends with updateWidgets, and the static flags
 * busy and serviceRunning carry state from a tap into the redraw that follows.
 */
package blue.music.com.mag.btmusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import blue.music.com.mag.btmusic.alarm.AlarmScheduler;
import blue.music.com.mag.btmusic.batt.service.BatteryBTService;
import blue.music.com.mag.btmusic.profile.ProfileConnector;
import blue.music.com.mag.btmusic.tws.TWSService;

import java.util.Timer;
import java.util.TimerTask;

public class InfoWidget extends AppWidgetProvider {
	/**
	 * Intent actions that updateWidgets binds to widget views as click broadcasts back to this
	 * provider, and that onReceive compares against.
	 */
	public static String actionPhone = "ActionReceiverPhone";
	public static String actionHeadset = "ActionReceiverHeadset";
	public static String actionSetting = "ActionReceiverSetting";
	public static String actionTws = "ActionReceiverTWS";
	public static String actionPower = "ActionReceiverPower";
	public static String actionBarety = "ActionReceiverBarety";
	public static String actionBoosterM = "ActionReceiverBoosterM";
	public static String actionBoosterP = "ActionReceiverBoosterP";
	public static String actionBoosterOpen = "ActionReceiverBoosterOpen";
	public static String actionBoosterUpdate = "ActionReceiverBoosterUpdate";

	/**
	 * headsetConnected and phoneConnected mirror the connectHeadset and connectPhone preferences,
	 * and loadPreferences overwrites them on every redraw.
	 */
	public static boolean headsetConnected = false;
	/**
	 * A phone or headset tap sets this before connecting. updateWidgets shows the progress bar
	 * from it and then clears it, so it lasts for one redraw.
	 */
	public static boolean busy = false;
	private static boolean headsetProfile = false;
	private static boolean powerOn = true;
	private static boolean a2dpProfile = false;
	private static boolean phoneConnected = false;

	private static String headName;
	/**
	 * Set false when power is switched off; the next updateWidgets sets it back to true and ends
	 * the process. While true, it also lets updateWidgets send its opening broadcast.
	 */
	private static boolean serviceRunning = true;
	private static String headAddress;

	/**
	 * True only when a default adapter exists and its state is STATE_ON; an adapter that is
	 * turning on or off counts as disabled.
	 */
	private boolean isBluetoothEnabled() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		} else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies the stored profile, power, device and connection settings into the static fields.
	 * Defaults apply when a key was never written: power counts as on and both connections as off.
	 */
	private static void loadPreferences(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		headsetProfile = pref.getBoolean("blPROFILE_HEADSET", false);
		a2dpProfile = pref.getBoolean("blPROFILE_A2DP", false);
		powerOn = pref.getBoolean("flagPower", true);
		headName = pref.getString("btHeadName", "...");
		headAddress = pref.getString("btHeadAddress", "00:11:67:12:08:3B");
		headsetConnected = pref.getBoolean("connectHeadset", false);
		phoneConnected = pref.getBoolean("connectPhone", false);
	}

	/**
	 * Reloads preferences, then builds the layout. Theme 1 picks the dark background with light
	 * text, and any other value picks the light background with dark text. Exceptions are printed
	 * and swallowed, and the closing broadcast is sent even when drawing failed.
	 */
	public static void updateWidgets(final Context context) {
		try {
			loadPreferences(context);
			// Sent on each redraw while the service counts as running.
			if (serviceRunning) {
				Intent ind = new Intent("BTNotificationReceiver");
				try {
					ind.putExtra("btMessage", 4546);
					ind.putExtra("progress", 1);
					context.sendBroadcast(ind);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ComponentName thisWidget = new ComponentName(context, InfoWidget.class);
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			final String packagemy = context.getPackageName();
			RemoteViews updateViews = new RemoteViews(packagemy, R.layout.widgetmain);
			updateViews.setTextViewText(R.id.textWidget, context.getString(R.string.widgwt1) + headName);
			int i;
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			i = defaultSharedPreferences.getInt("mywtheme", 0);
			int textColor;
			if (i == 1) {
				updateViews.setInt(R.id.textWidget, "setBackgroundResource", R.drawable.custom_dwidget);
				updateViews.setInt(R.id.imgphone, "setBackgroundResource", R.drawable.custom_dwidget);
				updateViews.setInt(R.id.imgheadset, "setBackgroundResource", R.drawable.custom_dwidget);
				updateViews.setInt(R.id.imagePow, "setBackgroundResource", R.drawable.custom_dwidget);
				textColor = Color.argb(250, 240, 240, 240);
			} else {
				updateViews.setInt(R.id.textWidget, "setBackgroundResource", R.drawable.custom_button_wd);
				updateViews.setInt(R.id.imgphone, "setBackgroundResource", R.drawable.custom_button_wd);
				updateViews.setInt(R.id.imgheadset, "setBackgroundResource", R.drawable.custom_button_wd);
				updateViews.setInt(R.id.imagePow, "setBackgroundResource", R.drawable.custom_button_wd);
				textColor = Color.argb(250, 50, 50, 50);
			}
			updateViews.setTextColor(R.id.textWidget, textColor);
			// busy was set by the tap that led here, and every branch below clears it, so the
			// spinner shows for this redraw only.
			if (busy)
				updateViews.setViewVisibility(R.id.progressBar1, View.VISIBLE);
			else
				updateViews.setViewVisibility(R.id.progressBar1, View.GONE);
			if (headsetProfile)
				updateViews.setViewVisibility(R.id.imgheadset, View.VISIBLE);
			else
				updateViews.setViewVisibility(R.id.imgheadset, View.GONE);
			if (a2dpProfile)
				updateViews.setViewVisibility(R.id.imgphone, View.VISIBLE);
			else
				updateViews.setViewVisibility(R.id.imgphone, View.GONE);
			if (headsetConnected) {
				busy = false;
				updateViews.setImageViewResource(R.id.imgheadset, R.drawable.headset_on);
			} else {
				busy = false;
				updateViews.setImageViewResource(R.id.imgheadset, R.drawable.headset_off);
			}
			if (phoneConnected) {
				busy = false;
				updateViews.setImageViewResource(R.id.imgphone, R.drawable.headphone_on);
			} else {
				busy = false;
				updateViews.setImageViewResource(R.id.imgphone, R.drawable.headphone_off);
			}
			// Checked after the profile visibility, so power off hides both icons even when their
			// profiles are enabled.
			if (powerOn) {
				updateViews.setImageViewResource(R.id.imagePow, R.drawable.power_on);
				updateViews.setViewVisibility(R.id.textWidget, View.VISIBLE);
			} else {
				updateViews.setViewVisibility(R.id.imgheadset, View.GONE);
				updateViews.setViewVisibility(R.id.imgphone, View.GONE);
				updateViews.setViewVisibility(R.id.progressBar1, View.GONE);
				updateViews.setViewVisibility(R.id.textWidget, View.GONE);
				updateViews.setImageViewResource(R.id.imagePow, R.drawable.power_off);
			}
			// These per-id pushes carry no click handlers yet; the update at the end resends the
			// same views with them.
			try {
				for (int appWidgetId : appWidgetIds) {
					try {
						appWidgetManager.updateAppWidget(appWidgetId, updateViews);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// All five PendingIntents use request code 0 and stay distinct only because each
			// intent has its own action.
			Intent ninent = new Intent(context, InfoWidget.class);
			ninent.setAction(actionPhone);
			updateViews.setOnClickPendingIntent(R.id.imgphone, PendingIntent.getBroadcast(context, 0, ninent, 0));
			Intent nintent = new Intent(context, InfoWidget.class);
			nintent.setAction(actionBarety);
			updateViews.setOnClickPendingIntent(R.id.txtNotifBat, PendingIntent.getBroadcast(context, 0, nintent, 0));
			Intent hintent = new Intent(context, InfoWidget.class);
			hintent.setAction(actionHeadset);
			updateViews.setOnClickPendingIntent(R.id.imgheadset, PendingIntent.getBroadcast(context, 0, hintent, 0));
			Intent pintent = new Intent(context, InfoWidget.class);
			pintent.setAction(actionPower);
			updateViews.setOnClickPendingIntent(R.id.imagePow, PendingIntent.getBroadcast(context, 0, pintent, 0));
			Intent intent = new Intent(context, InfoWidget.class);
			intent.setAction(actionSetting);
			updateViews.setOnClickPendingIntent(R.id.textWidget, PendingIntent.getBroadcast(context, 0, intent, 0));
			appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
			// After power was switched off, this redraw restores the flag and cancels scheduled
			// alarm work. It then ends the whole process 500 ms later through a Handler on this
			// thread's looper.
			if (!serviceRunning) {
				serviceRunning = true;
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						System.exit(0);
					}
				}, 500);
				AlarmScheduler.cancelWork(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent even when the drawing above threw.
		Intent ind = new Intent("mag.com.batt.message");
		try {
			ind.putExtra("btMessage", 7578);
			context.sendBroadcast(ind);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Persists the current powerOn value and marks both connections as down. commit writes
	 * synchronously, so a redraw right after reads the new values.
	 */
	protected void resetConnectState(final Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("flagPower", powerOn);
		editor.putBoolean("connectHeadset", false);
		editor.putBoolean("connectPhone", false);
		editor.commit();
	}

	protected void saveHeadsetStatus(final Context context, boolean status) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("headset_status", status);
		editor.commit();
	}

/**
 * Stores which tap started a connection: 1 for headset, 2 for phone.
 */
protected void saveProfileConnect(final Context context, int profile){
SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
SharedPreferences.Editor editor = pref.edit();
editor.putInt("profileConnect", profile);
editor.commit();
}
	/**
	 * Instance flag that makes a nested onReceive call on this object return at once; the end of
	 * onReceive clears it.
	 */
	boolean receiving = false;

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (receiving) return;
		receiving = true;
		SystemClock.sleep(100);
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Redraws first so the static flags reflect the stored connection state, then acts only
		// while the headset is not connected. For example, with connectHeadset true, a phone tap
		// only redraws twice.
		if (intent.getAction().equals(actionPhone)) {
			updateWidgets(context);
			if (isBluetoothEnabled()) {
				if (headsetConnected == false) {
					busy = true;
				saveProfileConnect(context, 2);
					phoneConnected = pref.getBoolean("connectPhone", false);
					ProfileConnector connector = new ProfileConnector(context);
					// Connects A2DP when it is not connected. Otherwise it disconnects A2DP,
					// headset and health with 200 ms gaps and cancels scheduled work.
					if (phoneConnected == false) {
						BluetoothMusic.ready = true;
						saveHeadsetStatus(context, true);
						connector.connect(BluetoothProfile.A2DP);
					} else {
						BluetoothMusic.ready = false;
						saveHeadsetStatus(context, false);
						connector.disconnect(BluetoothProfile.A2DP);
						SystemClock.sleep(200);
						connector.disconnect(BluetoothProfile.HEADSET);
						AlarmScheduler.cancelWork(context);
						SystemClock.sleep(200);
						connector.disconnect(BluetoothProfile.HEALTH);
					}
				}
			} else {
				// With Bluetooth off, the tap clears busy and shows a toast instead of connecting.
				busy = false;
				Toast.makeText(context, R.string.toast1, Toast.LENGTH_SHORT).show();
			}
			updateWidgets(context);
		}
		// Mirrors the phone branch. It acts only while A2DP is not connected and reads
		// connectHeadset to choose between connecting and disconnecting. A disconnect drops the
		// headset, then A2DP and health.
		if (intent.getAction().equals(actionHeadset)) {
			updateWidgets(context);
			if (isBluetoothEnabled()) {
				if (phoneConnected == false) {
					saveProfileConnect(context, 1);
					busy = true;
					headsetConnected = pref.getBoolean("connectHeadset", false);
					ProfileConnector connector = new ProfileConnector(context);
					if (headsetConnected == false) {
						saveHeadsetStatus(context, false);
						connector.connect(BluetoothProfile.HEADSET);
					} else {
						saveHeadsetStatus(context, true);
						connector.disconnect(BluetoothProfile.HEADSET);
						SystemClock.sleep(200);
						connector.disconnect(BluetoothProfile.A2DP);
						connector.disconnect(BluetoothProfile.HEALTH);
					}
				}
			} else {
				busy = false;
				Toast.makeText(context, R.string.toast1, Toast.LENGTH_SHORT).show();
			}
			updateWidgets(context);
		}
		
		// Toggles power from the stored flag, reloaded here, rather than from the static value
		// left by an earlier redraw.
		if (intent.getAction().equals(actionPower)) {
			loadPreferences(context);
			if (powerOn) {
				// Cleared before resetConnectState so that flagPower is persisted as false.
				powerOn = false;
				Log.wtf("BluetoothMusic", "InfoWidget Stop service BluetoothMusic l-359");
				resetConnectState(context);
				context.stopService(new Intent(context, BluetoothMusic.class));
				resetConnectState(context);
				ProfileConnector connector = new ProfileConnector(context);
				connector.disconnect(BluetoothProfile.HEADSET);
				SystemClock.sleep(200);
				connector.disconnect(BluetoothProfile.A2DP);
				SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = pref1.edit();
				editor.putBoolean("connectHeadset", false);
				editor.putBoolean("connectPhone", false);
				editor.apply();
				// Makes the redraw below cancel scheduled work and end the process.
				serviceRunning = false;
			} else {
				serviceRunning = true;
				powerOn = true;
				// From API 26, a service started from the background must be started as a
				// foreground service.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					context.startForegroundService(new Intent(context, BluetoothMusic.class));
				} else {
					context.startService(new Intent(context, BluetoothMusic.class));
				}
				// Both profiles are dropped after power on as well; then resetConnectState stores
				// flagPower true with both connections down.
				ProfileConnector connector = new ProfileConnector(context);
				connector.disconnect(BluetoothProfile.HEADSET);
				SystemClock.sleep(200);
				connector.disconnect(BluetoothProfile.A2DP);
				resetConnectState(context);
			}
			updateWidgets(context);
		}
		// Closes open system dialogs and resets TWSService.popupLaunched. It then opens
		// MainActivity with keystart 2 in a new task, which a start from a receiver requires.
		if (intent.getAction().equals(actionSetting)) {
			Intent myintent = null;
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			TWSService.popupLaunched = false;
			myintent = new Intent();
			myintent.setClass(context, MainActivity.class);
			myintent.putExtra("keystart", 2);
			myintent.setAction("mag.position");
			myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(myintent);
			updateWidgets(context);
		}
		// getRemoteDevice throws for a malformed stored address, and a missing adapter throws on
		// the call. Both cases are caught, and only the redraw follows.
		if (intent.getAction().equals(actionBarety)) {
			loadPreferences(context);
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice device = adapter.getRemoteDevice(headAddress);
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					public void run() {
						timer.cancel();
						Intent read = new Intent(context, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true);
						// by then the broadcast has ended: from API 26 only a foreground start is allowed
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
							context.startForegroundService(read);
						else
							context.startService(read);
					}
				};
				timer.schedule(task, 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateWidgets(context);
		}
		// Cleared before the base class dispatches standard widget broadcasts such as updates to
		// onUpdate.
		receiving = false;
		super.onReceive(context, intent);
	}

	/**
	 * A system refresh redraws all instances from the stored preferences.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
		super.onUpdate(context, mgr, appWidgetIds);
		updateWidgets(context);
	}

}
