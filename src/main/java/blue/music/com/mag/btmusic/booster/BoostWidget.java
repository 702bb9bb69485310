/*
 * Home-screen widget provider that shows a single boost button whose icon reflects whether
 * BoosterService currently has a live instance and whose tint follows the "mywtheme" preference.
 * updateBoostWidget is the one refresh path: onUpdate, the tap handler and the service all call
 * it, and it redraws every placed instance of this provider at once. A tap comes back to this same
 * provider as a private broadcast, and onReceive turns it into a launch of MainActivity.
 */
package blue.music.com.mag.btmusic.booster;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import blue.music.com.mag.btmusic.MainActivity;
import blue.music.com.mag.btmusic.R;

public class BoostWidget extends AppWidgetProvider {

    /**
     * Action of the explicit broadcast that a tap on the widget sends; onReceive matches it to
     * tell taps apart from the standard widget broadcasts.
     */
    private static String actionShowBooster = "ActionShowBooster";


    /**
     * Builds one RemoteViews and pushes it to all ids of this provider, so the passed context only
     * has to reach the package, not a particular widget. Any exception is printed and swallowed.
     */
    public static void updateBoostWidget(Context context) {

        try {

            ComponentName thisWidget = new ComponentName(context, BoostWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_boost);

            // Theme 1 picks the light background and a near-white tint; every other value,
            // including the default 0, keeps the dark background and grey tint.
            int mytheme = PreferenceManager.getDefaultSharedPreferences(context).getInt("mywtheme", 0);

            int defColor = Color.argb(250, 80, 80, 80);

            if (mytheme == 1) {

                remoteViews.setInt(R.id.img_boost_widget, "setBackgroundResource", R.drawable.custom_dwidget);
                defColor = Color.argb(250, 240, 240, 240);

            } else {
                remoteViews.setInt(R.id.img_boost_widget, "setBackgroundResource", R.drawable.custom_button_wd);
            }

            remoteViews.setInt(R.id.img_boost_widget, "setColorFilter", defColor);

            // The icon is the only place the on/off state shows, and it is read at refresh time,
            // so the service calls this again when it starts and when it is destroyed.
            if (BoosterService.hasInstance()) {
                remoteViews.setImageViewResource(R.id.img_boost_widget, R.mipmap.ic_boost_on_widget_round);
            } else {
                remoteViews.setImageViewResource(R.id.img_boost_widget, R.mipmap.ic_boost_widget_round);
            }

            try {
                // Each id is updated separately so one failing widget does not stop the rest;
                // these views do not yet carry the click handler, which the bulk update below
                // adds.
                for (int widgetId : allWidgetIds) {

                    try {
                        appWidgetManager.updateAppWidget(widgetId, remoteViews);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ignored) {

            }

            // Explicit intent to this class, so the tap broadcast reaches only this provider's
            // onReceive.
            Intent intent = new Intent(context, BoostWidget.class);
            intent.setAction(actionShowBooster);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.img_boost_widget, pendingIntent);
            appWidgetManager.updateAppWidget(allWidgetIds, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK; the
        // "mag.position" action with keystart 4 matches what the notification's open button sends.
        // The widget is refreshed afterwards.
        if (actionShowBooster.equals(intent.getAction())) {


            Intent myStartIntent = new Intent();
            myStartIntent.setClass(context, MainActivity.class);
            myStartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myStartIntent.putExtra("keystart", 4);

            myStartIntent.setAction("mag.position");

            context.startActivity(myStartIntent);

            updateBoostWidget(context);


        }

        // Passing every intent on lets the base class dispatch the standard widget broadcasts to
        // onUpdate and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Refreshes all ids of this provider, not only those in appWidgetIds.
        updateBoostWidget(context);
    }
}
