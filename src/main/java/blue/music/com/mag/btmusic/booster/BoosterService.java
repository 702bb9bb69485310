/*
 * Foreground service that raises playback loudness with a LoudnessEnhancer whose gain follows the
 * integer "boost" stored in default preferences. The effect objects live in static fields, so the
 * static methods applyBoost, resetBoost, saveBoost and initEffects work on them whether or not a
 * service instance exists, while instance and running tell other code whether the service is up.
 * onCreate posts the ongoing notification and registers receivers for its plus, minus and open
 * buttons and for an update broadcast; onStartCommand then rebuilds the effects and applies the
 * stored level. Each button press moves the level by a step of 5, reapplies it, stores it and
 * redraws the notification.
 */
package blue.music.com.mag.btmusic.booster;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import blue.music.com.mag.btmusic.App;
import blue.music.com.mag.btmusic.InfoWidget;
import blue.music.com.mag.btmusic.MainActivity;
import blue.music.com.mag.btmusic.R;
import blue.music.com.mag.btmusic.tws.TWSService;

public class BoosterService extends Service {

    /**
     * Last level read from or written to "boost"; the notification's level text shows it.
     */
    public static int boostLevel = 0;

    public Notification.Builder notificationBuilder = null;

    /**
     * Shared by every static method; it is null before creation and after releaseLoudnessEnhancer
     * or a rebuild in resetBoost, so callers check it before use.
     */
    public static LoudnessEnhancer loudnessEnhancer;
    /**
     * Created only by initEffects when "bmixser" is false, and released in onDestroy.
     */
    private static BassBoost bassBoost;

    /**
     * Set by initEffects; createLoudnessEnhancer reads "bmixser" through it.
     */
    private static SharedPreferences preferences;

    /**
     * Last enabled state reported by enableStatusListener; resetBoost rebuilds the enhancer only
     * while it is false.
     */
    public static boolean loudnessEnabled = false;

    /**
     * Disables, releases and nulls the enhancer, so the next applyBoost creates a new one.
     */
    @SuppressLint("NewApi")
    public static void stopBoost() {
        releaseLoudnessEnhancer();
    }

    /**
     * Creates the enhancer lazily with the re-enable listener attached, then sets the gain to
     * level × 80 millibels and enables it; level 50 gives 4000 mB and 0 gives no gain. Nothing
     * happens when creation yields null, and any exception is printed and dropped.
     */
    @SuppressLint("NewApi")
    public static void applyBoost(int level) {
        try {

            if (loudnessEnhancer == null) {
                loudnessEnhancer = createLoudnessEnhancer();
                if (loudnessEnhancer != null) {
                    loudnessEnhancer.setEnableStatusListener(enableStatusListener);
                }
            }
            if (loudnessEnhancer != null) {
                try {
                    loudnessEnhancer.setTargetGain(level * 80);
                    loudnessEnhancer.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A level of 0 sets the gain to 0; a negative level leaves the current enhancer and gain
     * untouched.
     */
    @SuppressLint("NewApi")
    private static void resetBoost(int level) {

        try {

            if (level >= 0) {
                // An enhancer last reported as disabled is switched on and off once, released and
                // dropped, so applyBoost below builds a fresh one; while loudnessEnabled is true
                // the existing enhancer is kept and only its gain changes.
                if (loudnessEnhancer != null & loudnessEnabled == false) {
                    loudnessEnhancer.setEnabled(true);
                    loudnessEnhancer.setEnabled(false);
                    loudnessEnhancer.release();
                    loudnessEnhancer = null;
                }
                applyBoost(level);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Re-enables the enhancer whenever it gets disabled from outside
    static AudioEffect.OnEnableStatusChangeListener enableStatusListener = new AudioEffect.OnEnableStatusChangeListener() {

        @Override
        public void onEnableStatusChange(AudioEffect effect, boolean enabled) {

            try {
                // The flag is cleared before re-enabling, so if setEnabled(true) throws it stays
                // false and the next resetBoost rebuilds the enhancer.
                if (!enabled) {
                    loudnessEnabled = false;
                    loudnessEnhancer.setEnabled(true);
                } else {
                    loudnessEnabled = true;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    };

    /**
     * Returns a new enhancer, leaving its enabled state to the caller, or null if anything in here
     * throws. On API 28 and above it attaches to the session id stored under "audioSession"
     * (default 0) when "bmixser" is true, and to session 0 otherwise; older versions use session
     * 0. The "bmixser" check goes through the static preferences, so on those versions initEffects
     * has to have run first.
     */
    public static LoudnessEnhancer createLoudnessEnhancer() {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                appContext = App.getInstance();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);

                int _defSession = sp.getInt("audioSession", 0);

                if (preferences.getBoolean("bmixser", true)) {
                    return new LoudnessEnhancer(_defSession);
                } else {
                    loudnessEnabled = false;
                    return new LoudnessEnhancer(0);
                }

            } else {
                return new LoudnessEnhancer(0);
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return null;
    }


    /**
     * Application context used for preferences and strings; several methods reassign it from
     * App.getInstance() right before use.
     */
    private static Context appContext;

    /**
     * Sets appContext and preferences, which createLoudnessEnhancer depends on, then builds a
     * fresh enhancer with the re-enable listener attached in place of the earlier one.
     */
    public static void initEffects(Context context) {

        try {

            appContext = App.getInstance() != null ? App.getInstance() : context;

            preferences = PreferenceManager.getDefaultSharedPreferences(appContext);


            // With "bmixser" false a BassBoost with priority 3 is put on session 0, replacing any
            // earlier one; with it true an existing bass boost is left as it is.
            boolean _sets = preferences.getBoolean("bmixser", true);

            if (!_sets) {

                if (bassBoost != null) {

                    bassBoost.setEnabled(false);

                    bassBoost.release();
                    bassBoost = null;

                }

                bassBoost = new BassBoost(3, 0);
                bassBoost.setEnabled(true);

            }

            // Cleared so the new enhancer counts as not confirmed enabled until the listener
            // reports otherwise.
            loudnessEnabled = false;

            // the enhancer of an earlier call is let go before a new one takes its place
            releaseLoudnessEnhancer();
            loudnessEnhancer = createLoudnessEnhancer();

            if (loudnessEnhancer != null) {

                loudnessEnhancer.setEnableStatusListener(enableStatusListener);
                loudnessEnhancer.setEnabled(true);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True from onCreate or onStartCommand until onDestroy; BoostWidget picks its on icon from it.
     */
    public static boolean hasInstance() {
        return (instance != null);
    }

    private static void releaseLoudnessEnhancer() {

        try {

            if (loudnessEnhancer != null) {

                loudnessEnhancer.setEnabled(false);
                loudnessEnhancer.release();
                loudnessEnhancer = null;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Applies volume to the effect through resetBoost, then stores it under "boost". A negative
     * volume leaves the effect untouched but is still stored.
     */
    public static void saveBoost(int flag, int volume, Context context) {

        resetBoost(volume);

        appContext = App.getInstance();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor;
        editor = sp.edit();
        editor.putInt("boost", volume);
        editor.apply();

    }

    /**
     * Set in onCreate and onStartCommand, cleared in onDestroy; hasInstance reads it.
     */
    public static BoosterService instance = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets instance first so the widget refresh at the end shows the on icon, builds and posts the
     * notification, registers the four receivers, then builds the effects.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate() {

        super.onCreate();

        instance = this;
        // the notification's intents and texts below are built with it
        appContext = App.getInstance();

        // Read before the notification is built so its level text starts at the stored value.
        boostLevel = PreferenceManager.getDefaultSharedPreferences(this).getInt("boost", 0);

        RemoteViews notificationView = null;

        try {

            notificationView = new RemoteViews(this.getPackageName(), R.layout.notif_boost_layout);
            // The three buttons send broadcasts that the receivers registered below handle; they
            // share request code 0 but differ in action, so each gets its own PendingIntent.
            Intent intentM = new Intent();
            intentM.setAction(InfoWidget.actionBoosterM);
            PendingIntent pendingIntentM = PendingIntent.getBroadcast(appContext, 0, intentM, 0);
            notificationView.setOnClickPendingIntent(R.id.buttonBoostM, pendingIntentM);

            Intent intentP = new Intent();
            intentP.setAction(InfoWidget.actionBoosterP);
            PendingIntent pendingIntentP = PendingIntent.getBroadcast(appContext, 0, intentP, 0);
            notificationView.setOnClickPendingIntent(R.id.buttonBoostP, pendingIntentP);


            Intent intent12 = new Intent();
            intent12.setAction(InfoWidget.actionBoosterOpen);
            PendingIntent pendingIntent12 = PendingIntent.getBroadcast(appContext, 0, intent12, 0);
            notificationView.setOnClickPendingIntent(R.id.img12ty, pendingIntent12);

            notificationView.setTextViewText(R.id.textBoosterVol, String.valueOf(boostLevel));

            NotificationManager m_noti_manage = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            String idCast;
            String nameCast;
            String messageCast;
            // From Android O a channel is required, and the notification is posted and promoted
            // with startForeground under id 131; every later notify with 131 replaces it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                idCast = "boostmusic";

                NotificationChannel channel = new NotificationChannel(idCast, "Booster sound", NotificationManager.IMPORTANCE_LOW);

                m_noti_manage.createNotificationChannel(channel);

                notificationBuilder = new Notification.Builder(this, idCast).setOngoing(true).setSmallIcon(R.drawable.ic_booster);
                Notification not = notificationBuilder.build();
                m_noti_manage.notify(131, not);
                startForeground(131, notificationBuilder.build());

                nameCast = appContext.getString(R.string.booster1);
                messageCast = appContext.getString(R.string.booster2);
            } else {
                notificationBuilder = new Notification.Builder(this).setOngoing(true).setSmallIcon(R.drawable.ic_booster);

                nameCast = appContext.getString(R.string.booster1);
                messageCast = appContext.getString(R.string.booster2);
            }

            // Replaces the plain foreground notification with the full one from buildNotification,
            // including the buttons and level text.
            showBoostNotification(nameCast, nameCast, messageCast);

            // Attaches notificationView to the builder that buildNotification has just replaced,
            // without posting again; the receivers' updateNotification calls are what post this
            // view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setCustomContentView(notificationView);
            } else {
                try {
                    notificationBuilder.setContent(notificationView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (plusReceiver != null) {
            unregisterReceiver(plusReceiver);
        }

        SystemClock.sleep(100);

        // The receivers below capture this one view and change its level text in place before
        // reposting it.
        final RemoteViews finalNotificationView = notificationView;

        plusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                boostLevel = sp.getInt("boost", 0);

                // Example: 12 has remain 2 and becomes 12 - (2 - 5) = 15; 10 has remain 0 and
                // becomes 15; 98 becomes 100. At 100 or above the level is kept.
                if (boostLevel < 100) {

                    // step up to the next multiple of 5
                    int remain = boostLevel % 5;

                    boostLevel = boostLevel - (remain - 5);
                }


                // saveBoost applies the level and already stores it; the write below stores the
                // same value again through the receiver's context.
                saveBoost(boostLevel, boostLevel, context);

                SharedPreferences.Editor editor;
                editor = sp.edit();
                editor.putInt("boost", boostLevel);
                editor.apply();

                finalNotificationView.setTextViewText(R.id.textBoosterVol, String.valueOf(boostLevel));

                if (finalNotificationView != null) {
                    updateNotification(new Intent(context, MainActivity.class), context, finalNotificationView);
                }
            }
        };

        IntentFilter PlusIntentFilter = new IntentFilter();
        PlusIntentFilter.addAction(InfoWidget.actionBoosterP);

        this.registerReceiver(plusReceiver, PlusIntentFilter);


        if (minusReceiver != null) {
            unregisterReceiver(minusReceiver);

        }

        SystemClock.sleep(100);

        minusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                boostLevel = sp.getInt("boost", 0);

                // Example: 12 drops to 10, 10 drops to 5, and 0 or below stays unchanged.
                if (boostLevel > 0) {
                    // step down to the previous multiple of 5
                    int remain = boostLevel % 5;

                    if (remain > 0) {

                        boostLevel = boostLevel - remain;

                    } else {

                        boostLevel = boostLevel - 5;

                    }

                }

                saveBoost(boostLevel, boostLevel, context);

                SharedPreferences.Editor editor;
                editor = sp.edit();

                editor.putInt("boost", boostLevel);
                editor.apply();

                finalNotificationView.setTextViewText(R.id.textBoosterVol, String.valueOf(boostLevel));

                if (finalNotificationView != null) {
                    updateNotification(new Intent(context, MainActivity.class), context, finalNotificationView);
                }
            }
        };
        IntentFilter MinusIntentFilter = new IntentFilter();
        MinusIntentFilter.addAction(InfoWidget.actionBoosterM);

        this.registerReceiver(minusReceiver, MinusIntentFilter);

        // Handles the notification's open area: collapses the shade with
        // ACTION_CLOSE_SYSTEM_DIALOGS and launches MainActivity with the same action and keystart
        // extra as a widget tap, clearing TWSService.popupLaunched before and after.
        openReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                TWSService.popupLaunched = false;

                Intent myStartIntent = new Intent();
                myStartIntent.setClass(context, MainActivity.class);
                myStartIntent.setAction("mag.position");
                myStartIntent.putExtra("keystart", 4);

                myStartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myStartIntent);

                TWSService.popupLaunched = false;

            }
        };

        IntentFilter OpenIntentFilter = new IntentFilter();
        OpenIntentFilter.addAction(InfoWidget.actionBoosterOpen);

        registerReceiver(openReceiver, OpenIntentFilter);

        // Lets other code push a changed level to the notification: it rereads "boost" and redraws
        // the text without touching the effect.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                boostLevel = sp.getInt("boost", 0);

                finalNotificationView.setTextViewText(R.id.textBoosterVol, String.valueOf(boostLevel));

                if (finalNotificationView != null) {
                    updateNotification(new Intent(context, MainActivity.class), context, finalNotificationView);
                }
            }
        };

        IntentFilter UpdateIntentFilter = new IntentFilter();
        UpdateIntentFilter.addAction(InfoWidget.actionBoosterUpdate);

        registerReceiver(updateReceiver, UpdateIntentFilter);

        // Builds the effects now that instance is set, then refreshes the widget so it shows the
        // on icon.
        initEffects(this);

        BoostWidget.updateBoostWidget(this);
    }

    /**
     * Makes a launcher-style intent to MainActivity the tap target of the notification body and
     * hands title and message to buildNotification.
     */
    public void showBoostNotification(String ticker, String title, String message) {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        buildNotification(BoosterService.this, title, message, notifyIntent);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver plusReceiver, minusReceiver, openReceiver, updateReceiver;

    /**
     * instance is cleared before the widget refresh so the widget shows the off icon; the enhancer
     * and bass boost are released, the receivers unregistered, notification 131 cancelled and
     * running reset.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        instance = null;

        try {
            if (loudnessEnhancer != null) loudnessEnhancer.release();
            // the bass boost that the mixer switch's off position put on the output mix
            if (bassBoost != null) bassBoost.release();
            bassBoost = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if (pingReceiver != null) {

                unregisterReceiver(pingReceiver);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        unregisterReceiver(minusReceiver);
        unregisterReceiver(plusReceiver);
        unregisterReceiver(openReceiver);
        unregisterReceiver(updateReceiver);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(131);

        notificationBuilder = null;

        BoostWidget.updateBoostWidget(this);

        running = false;

        stopSelf();

        System.gc();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BoostWidget.updateBoostWidget(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {

        appContext = App.getInstance();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);

        int outBoost = sp.getInt("boost", 0);

        resetBoost(outBoost);

    }

    public static boolean running = false;

    /**
     * Raises the calling thread to urgent-audio priority, unregisters the ping receiver (ignoring
     * the failure when it was not registered) so repeated starts keep a single registration, then
     * rebuilds the effects and applies the stored level. START_STICKY asks the system to recreate
     * the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            unregisterReceiver(pingReceiver);
        } catch (Exception ignored) {
        }
        registerReceiver(pingReceiver, new IntentFilter("blue.music.com.mag.btmusic.PING"));

        BoosterService.instance = this;

        initEffects(this.getApplicationContext());

        appContext = App.getInstance();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);

        int outBoost = sp.getInt("boost", 0);

        // Runs after initEffects cleared loudnessEnabled, so unless the listener has reported the
        // effect enabled in between, the new enhancer is rebuilt once more before the gain is set.
        resetBoost(outBoost);

        running = true;

        return START_STICKY;
    }

    /**
     * Broadcasts a PONG carrying module under "pong.message"; pingReceiver calls it with 2.
     */
    public void sendPong(int module) {
        Intent intent = new Intent();
        intent.setAction("blue.music.com.mag.btmusic.PONG");
        intent.putExtra("pong.message", module);
        sendBroadcast(intent);
    }

    /**
     * Builds a fresh RemoteViews with the current boostLevel and the three button intents,
     * replaces notificationBuilder and posts the result under id 131. The content intent goes
     * through a TaskStackBuilder with request code 0 and FLAG_UPDATE_CURRENT, so each call updates
     * the same PendingIntent with notifyIntentOld's extras. An exception before notify is printed
     * and the previous notification stays shown.
     */
    public void buildNotification(Context context, String title, String text, Intent notifyIntentOld) {

        try {

            NotificationManager m_noti_manage = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String idCast;

            RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.notif_boost_layout);

            notificationView.setTextViewText(R.id.textBoosterVol, String.valueOf(boostLevel));

            Intent intentM = new Intent();
            intentM.setAction(InfoWidget.actionBoosterM);
            PendingIntent pendingIntentM = PendingIntent.getBroadcast(context, 0, intentM, 0);
            notificationView.setOnClickPendingIntent(R.id.buttonBoostM, pendingIntentM);

            Intent intentP = new Intent();
            intentP.setAction(InfoWidget.actionBoosterP);
            PendingIntent pendingIntentP = PendingIntent.getBroadcast(context, 0, intentP, 0);
            notificationView.setOnClickPendingIntent(R.id.buttonBoostP, pendingIntentP);


            Intent intent12 = new Intent();
            intent12.setAction(InfoWidget.actionBoosterOpen);
            PendingIntent pendingIntent12 = PendingIntent.getBroadcast(context, 0, intent12, 0);
            notificationView.setOnClickPendingIntent(R.id.img12ty, pendingIntent12);

            idCast = "boostmusic";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(idCast, "Booster sound", NotificationManager.IMPORTANCE_LOW);
                m_noti_manage.createNotificationChannel(channel);
                notificationBuilder = new Notification.Builder(context, idCast).setOngoing(true).setSmallIcon(R.drawable.ic_booster).setContentTitle(title).setContentText(text);
            } else {
                notificationBuilder = new Notification.Builder(context).setOngoing(true).setSmallIcon(R.drawable.ic_booster).setContentTitle(title).setContentText(text);
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(notifyIntentOld);
            PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setCustomContentView(notificationView);
            } else {
                try {
                    notificationBuilder.setContent(notificationView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            Notification notyfication = notificationBuilder.build();
            m_noti_manage.notify(131, notyfication);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same posting path as buildNotification, but reuses the caller's view, which already carries
     * the new level text, and uses fixed title and text strings instead of passed ones.
     */
    public void updateNotification(Intent notifyIntentOld, Context context, RemoteViews finalNotificationView) {

        try {
            NotificationManager m_noti_manage = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String idCast;

            idCast = "boostmusic";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(idCast, "Booster sound", NotificationManager.IMPORTANCE_LOW);
                m_noti_manage.createNotificationChannel(channel);
                notificationBuilder = new Notification.Builder(context, idCast).setOngoing(true).setSmallIcon(R.drawable.ic_booster).setContentTitle("Booster Music").setContentText("Boostar level");
            } else {
                notificationBuilder = new Notification.Builder(context).setOngoing(true).setSmallIcon(R.drawable.ic_booster).setContentTitle("Booster Music").setContentText("Boostar level");
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(notifyIntentOld);
            PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setCustomContentView(finalNotificationView);
            } else {
                try {
                    notificationBuilder.setContent(finalNotificationView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            Notification not = notificationBuilder.build();

            m_noti_manage.notify(131, not);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Answers a PING broadcast only when its "module" extra is 2 (an absent extra reads as 0),
     * replying through sendPong(2).
     */
    private BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("blue.music.com.mag.btmusic.PING")) {
                int module = intent.getIntExtra("module", 0);
                if (module == 2) {
                    sendPong(2);
                }
            }
        }
    };
}
