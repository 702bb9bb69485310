/*
 * Draws the small battery widget and runs battery readings for the stored headset address. A
 * battery tap registers the static batteryReceiver for mag.com.battery.level on the application
 * context and sets canRegister false and the startwidget preference true. It then starts
 * BatteryBTService with the device a second later. batteryReceiver redraws the level or a progress
 * bar, and when a reading ends it frees canRegister and clears startwidget. updateWidgets redraws
 * from the stored level and reattaches the click handlers, and the other taps open MainActivity.
 */
package blue.music.com.mag.btmusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import blue.music.com.mag.btmusic.batt.service.BatteryBTService;

import java.util.Timer;
import java.util.TimerTask;

public class InfoWidgetBatsmall extends AppWidgetProvider {
	/**
	 * Actions bound to the layout's click targets as broadcasts back to this provider and compared
	 * in onReceive.
	 */
	private static String actionSmSetting = "ActionReceiversmSetting";
	private static String actionSmTimer = "ActionReceiversmTimer";
	private static String actionSmBarety = "ActionReceiversmBarety";
	private static String headName;
	protected static String headAddress;
	/**
	 * Last known level in percent. loadPreferences sets it to 110 when levelBT was never stored,
	 * and batteryReceiver overwrites it directly.
	 */
	protected static int batteryLevel = 0;
	/**
	 * While nonzero, the next updateWidgets leaves the level text untouched and resets this to 0.
	 */
	protected static int refreshCountdown = 0;
	/**
	 * While false, battery taps return early; the end of a reading sets it back.
	 */
	public static boolean canRegister = true;

	/**
	 * Reads the name, the address and the stored level; the level default 110 renders as "??".
	 */
	private static void loadPreferences(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		headName = pref.getString("btHeadName", "...");
		headAddress = pref.getString("btHeadAddress", "00:11:67:12:08:3B");
		batteryLevel = pref.getInt("levelBT", 110);
	}

	/**
	 * For example, levelBT 85 shows "85%" with the bar at 85 of 100, while 110 or -1 shows "??"
	 * with an empty bar. Theme 1 picks the dark background with light text.
	 */
	public static void updateWidgets(Context context) {
		try {
			loadPreferences(context);
			ComponentName thisWidget = new ComponentName(context, InfoWidgetBatsmall.class);
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			final String packagemy = context.getPackageName();
			RemoteViews updateViews = new RemoteViews(packagemy, R.layout.widgetsmall);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			int i = pref.getInt("mywtheme", 0);
			int textColor;
			if (i == 1) {
				updateViews.setInt(R.id.relativclick, "setBackgroundResource", R.drawable.custom_dwidget);
				textColor = Color.argb(250, 240, 240, 240);
			} else {
				updateViews.setInt(R.id.relativclick, "setBackgroundResource", R.drawable.custom_button_wd);
				textColor = Color.argb(250, 50, 50, 50);
			}
			updateViews.setTextColor(R.id.textProcent, textColor);
			// Worked trace: a battery tap sets 120, so the redraw at the end of that tap keeps the
			// previous text and resets this to 0, and the next redraw shows the level.
			if (refreshCountdown == 0) {
				// 110 and -1 mean that no battery level is known
				if ((batteryLevel != 110) & (batteryLevel != -1)) {
					updateViews.setTextViewText(R.id.textProcent, batteryLevel + "%");
					updateViews.setProgressBar(R.id.progressBarToday, 100, batteryLevel, false);
				} else {
					updateViews.setTextViewText(R.id.textProcent, "??");
					updateViews.setProgressBar(R.id.progressBarToday, 100, 0, false);
				}
			} else {
				// skip this refresh once after a battery request
				refreshCountdown = 0;
			}
			// These per-id pushes happen before the click handlers are set; the final update
			// resends the views with them.
			try {
				for (int appWidgetId : appWidgetIds) {
					try {
						appWidgetManager.updateAppWidget(appWidgetId, updateViews);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {}
			// All three PendingIntents use request code 0, and their distinct actions keep them
			// separate.
			Intent nintent = new Intent(context, InfoWidgetBatsmall.class);
			nintent.setAction(InfoWidgetBatsmall.actionSmBarety);
			updateViews.setOnClickPendingIntent(R.id.txtNotifBat, PendingIntent.getBroadcast(context, 0, nintent, 0));
			Intent sintent = new Intent(context, InfoWidgetBatsmall.class);
			sintent.setAction(actionSmSetting);
			updateViews.setOnClickPendingIntent(R.id.relativclick, PendingIntent.getBroadcast(context, 0, sintent, 0));
			Intent qintent = new Intent(context, InfoWidgetBatsmall.class);
			qintent.setAction(actionSmTimer);
			updateViews.setOnClickPendingIntent(R.id.textTimer, PendingIntent.getBroadcast(context, 0, qintent, 0));
			appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replies carry btMessage 7576 with a "level" extra, or 7577 with a "progress" extra. Static,
	 * so any instance of the provider unregisters the one that an earlier instance registered.
	 */
	private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		// Builds a fresh RemoteViews of the small layout and fills in only the views that this
		// reply touches.
		final public void onReceive(Context context, Intent intent) {
			RemoteViews updateViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widgetsmall);
			updateViews.setTextViewText(R.id.textWidget, headName);
			int btt = intent.getIntExtra("btMessage", 0);
			// A level reply ends the reading. The tap targets come back and the spinner hides
			// whether or not a level is known.
			if (btt == 7576) {
				batteryLevel = intent.getIntExtra("level", 0);
				try {
					if ((batteryLevel != 110) & (batteryLevel != -1)) {
						updateViews.setViewVisibility(R.id.txtNotifBat, RelativeLayout.VISIBLE);
						updateViews.setViewVisibility(R.id.textTimer, RelativeLayout.VISIBLE);
						updateViews.setViewVisibility(R.id.progressBattNotif, RelativeLayout.GONE);
						updateViews.setTextViewText(R.id.textProcent, batteryLevel + "%");
						updateViews.setProgressBar(R.id.progressBarToday, 100, batteryLevel, false);
					} else {
						updateViews.setViewVisibility(R.id.txtNotifBat, RelativeLayout.VISIBLE);
						updateViews.setViewVisibility(R.id.textTimer, RelativeLayout.VISIBLE);
						updateViews.setViewVisibility(R.id.progressBattNotif, RelativeLayout.GONE);
						updateViews.setTextViewText(R.id.textProcent, "??");
						updateViews.setProgressBar(R.id.progressBarToday, 100, 0, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This full update by ComponentName carries no click handlers; the updateWidgets
				// call below pushes views that have them.
				AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, InfoWidgetBatsmall.class), updateViews);
				// The reading has ended: a later tap reads again. Clears startwidget, then redraws
				// from the static batteryLevel just set.
				canRegister = true;
				saveStartWidget(context, false);
				updateWidgets(context.getApplicationContext());
			}
			// A progress value of -1 ends the reading the same way as an unknown level. Any other
			// value hides the tap targets and shows that value out of 100 on progressBattNotif.
			if (btt == 7577) {
				progress = intent.getIntExtra("progress", 0);
				try {
					if (progress == -1) {
						updateViews.setViewVisibility(R.id.txtNotifBat, RelativeLayout.VISIBLE);
						updateViews.setViewVisibility(R.id.textTimer, RelativeLayout.VISIBLE);
						updateViews.setViewVisibility(R.id.progressBattNotif, RelativeLayout.GONE);
						updateViews.setTextViewText(R.id.textProcent, "??");
						updateViews.setProgressBar(R.id.progressBarToday, 100, 0, false);
						canRegister = true;
						saveStartWidget(context, false);
						updateWidgets(context.getApplicationContext());
					} else {
						updateViews.setViewVisibility(R.id.txtNotifBat, RelativeLayout.GONE);
						updateViews.setViewVisibility(R.id.textTimer, RelativeLayout.GONE);
						updateViews.setViewVisibility(R.id.progressBattNotif, RelativeLayout.VISIBLE);
						updateViews.setTextViewText(R.id.textProcent, "??");
						updateViews.setProgressBar(R.id.progressBattNotif, 100, progress, false);
						updateViews.setProgressBar(R.id.progressBarToday, 100, 0, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ComponentName thisWidget = new ComponentName(context, InfoWidgetBatsmall.class);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// Applied on top of every widget's views, which keep their click handlers and theme.
				appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), updateViews);
			}
		}
	};

	/**
	 * Written by batteryReceiver.
	 */
	protected static int progress = 0;

	/**
	 * Persists startwidget synchronously: true while a reading started from this widget runs,
	 * false once it ends.
	 */
	protected static void saveStartWidget(final Context context, boolean status) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("startwidget", status);
		editor.commit();
	}

	/**
	 * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
	 * caught here and in onDisabled.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		try {
			if (batteryReceiver != null) {
				context.getApplicationContext().unregisterReceiver(batteryReceiver);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		try {
			if (batteryReceiver != null) {
				context.getApplicationContext().unregisterReceiver(batteryReceiver);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onDisabled(context);
	}

	/**
	 * Unregisters first so that a repeated enable never registers the same receiver twice. It then
	 * listens on the application context, which outlives this provider instance.
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		try {
			if (batteryReceiver != null) {
				context.getApplicationContext().unregisterReceiver(batteryReceiver);
			}
		} catch (IllegalArgumentException e) {
		}
		IntentFilter ifilter = new IntentFilter("mag.com.battery.level");
		context.getApplicationContext().registerReceiver(batteryReceiver, ifilter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast, including system updates, starts device discovery first; a missing
		// adapter throws here and shows the turnbt toast.
		try {
			BluetoothAdapter.getDefaultAdapter().startDiscovery();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.turnbt, Toast.LENGTH_SHORT).show();
		}
		// The timer text opens MainActivity with keystart 2 and the widget background with
		// keystart 0; both need a new task because they start from a receiver.
		if (actionSmTimer.equals(intent.getAction())) {
			Intent myintent = null;
			myintent = new Intent();
			myintent.setClass(context, MainActivity.class);
			myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myintent.putExtra("keystart", 2);
			context.startActivity(myintent);
			updateWidgets(context);
		}
		if (actionSmSetting.equals(intent.getAction())) {
			Intent myintent = null;
			myintent = new Intent();
			myintent.setClass(context, MainActivity.class);
			myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myintent.putExtra("keystart", 0);
			context.startActivity(myintent);
			updateWidgets(context);
		}
		if (actionSmBarety.equals(intent.getAction())) {
			// A reading is already running, so further taps are ignored until batteryReceiver
			// frees the flag.
			if (canRegister == false) return;
			// Unregisters before registering so that the receiver is never registered twice.
			// Registering on the application context lets replies arrive after this provider
			// instance is gone.
			try {
				if (batteryReceiver != null) {
					context.getApplicationContext().unregisterReceiver(batteryReceiver);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			IntentFilter ifilter = new IntentFilter("mag.com.battery.level");
			context.getApplicationContext().registerReceiver(batteryReceiver, ifilter);
			canRegister = false;
			saveStartWidget(context, true);
			loadPreferences(context);
			// Any nonzero value works, since it only makes the redraw at the end of this branch
			// skip the level.
			refreshCountdown = 120;
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice device = adapter.getRemoteDevice(headAddress);
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					public void run() {
						timer.cancel();
						Intent intent = new Intent();
						// by then the broadcast has ended, and from API 26 only a foreground start
						// is allowed in the background; the service calls startForeground for a device
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
							intent.putExtra("device.extra", device);
							intent.putExtra("device.new", true);
							context.startForegroundService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device)
									.putExtra("device.new", true));
						} else {
							context.startService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device)
									.putExtra("device.new", true));
						}
					}
				};
				timer.schedule(task, 1000);
				// Starts the service at once without extras; the timed task delivers the device a
				// second later.
				context.startService(new Intent(context, BatteryBTService.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateWidgets(context);
		}
		super.onReceive(context, intent);
	}

	/**
	 * Reloads preferences and redraws; updateWidgets also reloads them itself.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
		super.onUpdate(context, mgr, appWidgetIds);
		loadPreferences(context);
		updateWidgets(context);
	}

}
