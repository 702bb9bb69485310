/*
 * Runs as a long-lived Android service that tracks a Bluetooth headset's battery level and
 * connection state and shows them in one ongoing custom notification, always posted under id 101.
 * onCreate posts a first notification and registers batteryReceiver. Each onStartCommand
 * re-registers the ping, music-event, message, notification and SCO receivers. A battery level
 * taken from system or vendor headset broadcasts is stored in preferences under "levelBT" and
 * rebroadcast on "mag.com.batt.message", where messageReceiver redraws the notification and
 * widgets; it may also be spoken by SpeakTask, rate-limited by canTreak and recordTreak through a
 * timestamp in preferences. Most state sits in static fields that loadSettings refreshes from
 * preferences before each use.
 */
package blue.music.com.mag.btmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import blue.music.com.mag.btmusic.alarm.AlarmScheduler;
import blue.music.com.mag.btmusic.batt.service.BatteryBTService;
import blue.music.com.mag.btmusic.batt.speak.SpeakTask;

import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothMusic extends Service {
    /**
     * Shared by onCreate, buildNotification and updateNotification; each one replaces it with a
     * new builder before posting, so no settings carry over from one notification to the next.
     */
    Notification.Builder builder = null;
    private static String head_name;
    private static String head_address;
    private static boolean conect_sound;
    /**
     * Index 0 is the empty outline, index n for n from 1 to 10 covers levels that round to n*10
     * percent, and index 11 is the unknown icon. All three tables share this layout, so
     * getPreferredIcon can swap one for another with the same index math.
     */
    public static final int[] batteryIcons = { //batt_ic 0
            R.drawable.battery_outline, //0
            R.drawable.battery_10,R.drawable.battery_20,R.drawable.battery_30,R.drawable.battery_40,
            R.drawable.battery_50,R.drawable.battery_60,R.drawable.battery_70,R.drawable.battery_80,
            R.drawable.battery_90,R.drawable.battery,
            R.drawable.battery_unknown
    };
    /**
     * Same twelve-slot layout as batteryIcons, chosen when the batt_icon preference is 1.
     */
    public static final int[] iqIcons = { //batt_ic 1
            R.drawable.battery_outline, //0
            R.drawable.iq10,R.drawable.iq20,R.drawable.iq30,R.drawable.iq40,
            R.drawable.iq50,R.drawable.iq60,R.drawable.iq70,R.drawable.iq80,
            R.drawable.iq90,R.drawable.iq100,
            R.drawable.battery_unknown
    };
    /**
     * Same twelve-slot layout again, chosen when batt_icon is 2, which is also the default when
     * the preference is missing.
     */
    public static final int[] iwIcons = { //batt_ic 2
            R.drawable.battery_outline, //0
            R.drawable.iw10,R.drawable.iw20,R.drawable.iw30,R.drawable.iw40,
            R.drawable.iw50,R.drawable.iw60,R.drawable.iw70,R.drawable.iw80,
            R.drawable.iw90,R.drawable.iw100,
            R.drawable.battery_unknown
    };
    /**
     * Overwritten from the "connectHeadset" preference on every loadSettings call, so assigning it
     * elsewhere lasts only until the next reload.
     */
    public static boolean headsetConected = false;
    public static boolean ready = false;
    /**
     * Reset to true on each start command and set to false when SCO audio reports connected.
     */
    public static boolean audioFree = true;
    /**
     * True once onStartCommand has registered all its receivers, and false after onDestroy.
     */
    public static boolean running = false;
    /**
     * Loaded from the "speakTrek" preference; while it is false, musicReceiver ignores every
     * player event.
     */
    public static boolean speakEnabled = false;
    private static boolean headsset_profile = false;
    private static boolean power_on = true;
    private static boolean a2dp_profile = false;
    private static boolean phone_conected = false;
    /**
     * A value of -1 means unknown: the notification then shows the unknown icon and the time text
     * instead of a percentage.
     */
    private static int battery_level = -1;
    /**
     * Last value from a 7577 message; -1 switches the notification to text mode, and any other
     * value shows it as a bar out of 100.
     */
    private static int progress = -1;
    /**
     * Music events left before an announcement may be attempted; this is a copy of the
     * "countTreak" preference that musicReceiver decrements.
     */
    private static int treak_countc;
    /**
     * Count written back after an announcement is scheduled, mapped from the "eventtreak"
     * preference: 0, 1, 2, 3 become 0, 4, 10, 20.
     */
    private static int treak_interval;
    @Override
    public void onCreate() {
        super.onCreate();
        // Service callbacks run on the main thread, so this raises that thread's priority to the
        // urgent audio level.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            NotificationManager mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            int icon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // getBatteryIcon returns the same result for either flag. On a fresh process
                // battery_level is still -1, which selects the unknown icon.
                icon = getBatteryIcon(battery_level,true);
            }else{
                icon = getBatteryIcon(battery_level,false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a channel must exist before the notification is posted, and a
                // started service must call startForeground; the channel is created again in
                // buildNotification under the same id.
                NotificationChannel ch = new NotificationChannel("btmusic","Bluetooth Music",NotificationManager.IMPORTANCE_LOW);
                mNotifyMgr.createNotificationChannel(ch);
                try {
                    builder = new Notification.Builder(this, "btmusic")
                            .setOngoing(true)
                            .setSmallIcon(icon);
                }catch (Exception e){
                    // If building with the computed icon throws, a builder with the unknown icon
                    // is used so startForeground still gets a notification.
                    e.printStackTrace();
                    builder = new Notification.Builder(this,"btmusic")
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.battery_unknown);
                }
                mNotifyMgr.notify(101, builder.build());
                // Every later notify uses id 101 as well, so later notifications replace this
                // foreground one instead of adding new ones.
                startForeground(101,builder.build());
            }else {
                builder = new Notification.Builder(this)
                        .setOngoing(true)
                        .setSmallIcon(icon);
            }
            // showMainNotification passes its second argument on as the title and its third as the
            // text, so this posts the full custom layout with title "Bluetooth Music" and text
            // "stating".
            showMainNotification("Bluetooth Music", "Bluetooth Music","stating");
        }catch (Exception e){
            e.printStackTrace();
        }
        // Kept outside the try, so the receiver is registered even when building the notification
        // fails.
        registerBatteryReceiver();
    }
    /**
     * Handles BATTERY_LEVEL_CHANGED and vendor-specific headset events: it finds a level, stores
     * it, rebroadcasts it, and may speak it.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing below Android N.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                return;
            }
            String action = intent.getAction();
            if (action==null){
                return;
            }
            int level = -1;
            // With a device extra the level comes from the battery-level extra, defaulting to -1.
            // Without a device extra the level is set to 1, so such a broadcast is stored, and
            // possibly spoken, as 1 percent.
            if (intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!=null){
                level = intent.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1);
            }else{
                level = 1;
            }
            if (action.equals(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)){
                // A vendor event usually has no battery-level extra, so the level is still -1 here
                // and is read from the event arguments instead.
                if (level==-1){
                    level = parseBatteryLevel(intent);
                }
            }
            // -1 means no level was found; nothing is then stored, sent or spoken.
            if (level!=-1){
                final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor e = mPref.edit();
                e.putInt("levelBT", level);
                e.apply();
                // Two broadcasts carry the same extras: "mag.com.batt.message" reaches this
                // service's messageReceiver as code 7576, and "mag.com.battery.level" goes to any
                // other listener.
                Intent mess = new Intent("mag.com.batt.message");
                try {
                    mess.putExtra("btMessage", 7576);
                    mess.putExtra("level", level);
                    sendBroadcast(mess);
                }catch (Exception e2){
                    e2.printStackTrace();
                }
                Intent action_level = new Intent("mag.com.battery.level");
                try {
                    action_level.putExtra("btMessage", 7576);
                    action_level.putExtra("level", level);
                    sendBroadcast(action_level);
                }catch (Exception e2){
                    e2.printStackTrace();
                }
                // musicReceiver clears this flag while it schedules BatteryBTService; its timer
                // sets it back.
                SpeakTask.enabled=true;
                boolean speak = mPref.getBoolean("switchspeak", false);
                int speakLevel = mPref.getInt("speakLevel", 100);
                // a pending connection change speaks at any level, once
                if (BluetoothReceiver.connectionChanging){
                    BluetoothReceiver.connectionChanging = false;
                    speakLevel = 100;
                }
                // The non-short-circuit & gives the same result as && for two booleans. Example:
                // speakLevel 30 and level 40 means no speech, while level 20 is spoken if the time
                // check passes.
                if (speak&level<=speakLevel){
                    if(BluetoothMusic.canTreak(getApplicationContext(),1)){
                        // The time is stamped before the task starts, so a second event inside the
                        // canTreak window is dropped even while the first is still speaking.
                        BluetoothMusic.recordTreak(getApplicationContext(),-1);
                        SpeakTask task = new SpeakTask();
                        task.prepare(getApplicationContext(),level);
                        task.execute();
                    }
                }
            }
        }
    };
    /**
     * Returns true when more time has passed since "timeTreakRepit" than the "treak_time" setting
     * allows: 0 is 5 s, 1 is 10 s, 2 is 60 s, 3 is 180 s, 4 is 600 s, 5 is 20 s. Type 1 raises
     * settings 0 and 1 to 20 s. Any other setting gives false. A missing stamp reads as 0, so the
     * first call passes. Example: setting 3, last stamp two minutes ago, t is 120000, which is not
     * above 180000, so false.
     */
    public static boolean canTreak(Context context,int treak_type){
        boolean c = false;
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        long time = mPref.getLong("timeTreakRepit",0);
        int interval = mPref.getInt("treak_time",0);
        if (treak_type==1&interval<2){
            interval = 5;
        }
        Date nowDate = new Date();
        long t = nowDate.getTime()-time;
        switch (interval){
            case 0://5 sec
                if (t>5000)
                    c = true;
                break;
            case 1://10 sec
                if (t>10000)
                    c = true;
                break;
            case 2://1 min
                if (t>60000)
                    c = true;
                break;
            case 3://3 min
                if (t>180000)
                    c = true;
                break;
            case 4://10 min
                if (t>600000)
                    c = true;
                break;
            case 5://20 sec
                if (t>20000)
                    c = true;
                break;
        }
        return c;
    }
    /**
     * Copies preferences into the static fields; receivers and buildNotification call it first so
     * they work from current settings.
     */
    private static void loadSettings(Context context) {
        final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        headsset_profile = mPref.getBoolean("blPROFILE_HEADSET",false);
        a2dp_profile = mPref.getBoolean("blPROFILE_A2DP",false);
        power_on = mPref.getBoolean("flagPower",true);
        head_name = mPref.getString("btHeadName", "...");
        head_address = mPref.getString("btHeadAddress", "");
        headsetConected = mPref.getBoolean("connectHeadset", false);
        phone_conected = mPref.getBoolean("connectPhone",false);
        battery_level = mPref.getInt("levelBT",-1);
        int event_treak = mPref.getInt("eventtreak",0);
        // An "eventtreak" value outside 0 to 3 leaves treak_interval at whatever it held before.
        switch (event_treak){
            case 0:
                treak_interval = 0;
                break;
            case 1:
                treak_interval = 4;
                break;
            case 2:
                treak_interval = 10;
                break;
            case 3:
                treak_interval = 20;
                break;
        }
        treak_countc = mPref.getInt("countTreak",0);
        conect_sound = mPref.getBoolean("conectsound",true);
        speakEnabled = mPref.getBoolean("speakTrek",false);
    }
    /**
     * Writes the same "countTreak" key that recordTreak writes when given a count other than -1.
     */
    private void saveTreakCount(Context context,int count) {
        final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = mPref.edit();
        e.putInt("countTreak", count);
        e.apply();
    }
    /**
     * At 0 or below the outline is used, at 100 or above the full icon, and otherwise index
     * round(level/10). Example: 47 gives 4.7, which rounds to 5 and gives battery_50, and 95 gives
     * 9.5, which rounds to 10. Negative levels are then replaced by the unknown icon. The color
     * argument is not read.
     */
    public static int getBatteryIcon(int level,boolean color){
        int ret = 0;
        int[] p = batteryIcons;
        if (level<=0)
            ret = p[0];
        else if (level>=100)
            ret = p[10];
        else
            ret = p[Math.round((float)level/10)];
        if (level < 0)
            ret = R.drawable.battery_unknown;
        return ret;
    }
    /**
     * Uses the same indexing as getBatteryIcon, but the table comes from the "batt_icon"
     * preference, and a negative level gives ic_notbt_a2dp. For a type outside 0 to 2 the table
     * stays null, the index throws, and the catch returns 0.
     */
    public static int getPreferredIcon(Context context,int level,boolean color){
        try {
            final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
            int type = mPref.getInt("batt_icon", 2);
            int ret = 0;
            int[] p = null;
            switch (type) {
                case 0:
                    p = batteryIcons;
                    break;
                case 1:
                    p = iqIcons;
                    break;
                case 2:
                    p = iwIcons;
                    break;
            }
            if (level <= 0)
                ret = p[0];
            else if (level >= 100)
                ret = p[10];
            else
                ret = p[Math.round((float) level / 10)];
            if (level < 0)
                ret = R.drawable.ic_notbt_a2dp;
            return ret;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;

    }
    private void registerBatteryReceiver(){
        // An intent matches only if each of its categories is among the three added here; intents
        // with no category match on their action alone.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED");
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.76");
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.224");
        try {
            // Called from onCreate and from every onStartCommand, so the earlier registration is
            // removed first to avoid a duplicate. On the first call nothing is registered, and the
            // exception is only printed.
            getApplicationContext().unregisterReceiver(batteryReceiver);
        }catch (Exception e){
            try {
                e.printStackTrace();
            }catch (Exception e2){
                e2.printStackTrace();
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // From Android O the call also passes the instant-apps visibility flag.
                getApplicationContext().registerReceiver(batteryReceiver,filter, Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
            }else {
                getApplicationContext().registerReceiver(batteryReceiver, filter);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * -1 stamps the current time as the last announcement. Any other value is stored as the
     * remaining event count. The parameter hides the static field of the same name, and only the
     * preference is written.
     */
    public static void recordTreak(Context context, int treak_countc) {
        Date nowDate = new Date();
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = mPref.edit();
        if (treak_countc ==-1) { //save time treak oper.
            e.putLong("timeTreakRepit", nowDate.getTime());
        }else{//save treak count
            e.putInt("countTreak", treak_countc);
        }
        e.apply();
    }
    /**
     * Scans every extra. The vendor argument array gives (args[2]+1)*10, so "6" becomes 70. A key
     * containing BATTERY_LEVEL after its first character gives value*20, so 3 becomes 60, but only
     * when found is still -1. The vendor arguments always overwrite found, so they win in either
     * key order. If anything in the loop throws, such as a non-numeric value, the result stays -1,
     * since found is copied only after the loop.
     */
    public int parseBatteryLevel(Intent intent)
    {
        final String EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS = "android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS";
        int lvl = -1;
        int i = 0;

        ExtrasDump ed = new ExtrasDump();
        Bundle bundle =intent.getExtras();
        if (bundle == null) {
            return lvl;
        }
        try {
            // the level is only taken once all extras were read
            int found = -1;
            Iterator<String> iterator = bundle.keySet().iterator();
            while (iterator.hasNext()) {
                String s = iterator.next();
                ed.keys[i] = s;

                if (s.contentEquals(EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS)) {
                    Object aobj[] = (Object[]) bundle.get(
                            EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                    // Only arrays with at least three elements carry the level in slot 2.
                    if (aobj.length > 2) {
                        found = (Integer.parseInt(aobj[2].toString()) + 1) * 10;
                    }
                }
                if (s.indexOf("BATTERY_LEVEL") > 0) {
                    if (found == -1)
                        found = Integer.parseInt(bundle.get(s).toString()) * 20;
                }
                ed.values[i] = bundle.get(s).toString();
                i++;
            }
            lvl = found;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return lvl;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }
    /**
     * Listens for player metadata and play-state changes and counts them down; when the count runs
     * out and the canTreak window has passed, it asks BatteryBTService to query the headset.
     */
    BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadSettings(getApplicationContext());
            if (!speakEnabled)
                return;
            // Requires at least one of the two connection flags loaded from preferences.
            if (! (headsetConected | phone_conected))
                return;

            // Example with treak_interval 4: after a reset the saved count is 4, and the next
            // events give 3, 2 and 1, each saved before returning. The fourth gives 0, which is
            // not saved, so every later event reloads 1 and retries the time check until it
            // passes.
            treak_countc--;
            boolean doTreak = false;
            if (treak_countc > 0) { //if not cycle end
                doTreak = true; //do not perform operations of time
                saveTreakCount(context,treak_countc);//save counter
            }
            doTreak = doTreak | !canTreak(context,1);
            if (doTreak){
                return;
            }
            //restart the treak counter
            recordTreak(context,treak_interval);

            if (SpeakTask.enabled){
                // Clearing the flag blocks a second schedule until the timer has run; the timer
                // sets it back.
                SpeakTask.enabled = false;
                Toast.makeText(getApplicationContext(), getString(R.string.battreak),Toast.LENGTH_SHORT).show();
                try
                {
                    final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    // getRemoteDevice throws for an invalid address, such as the empty default of
                    // "btHeadAddress", and that is caught below, skipping the request.
                    final BluetoothDevice device = defaultAdapter.getRemoteDevice(head_address);
                    final Timer time = new Timer();
                    time.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            startService(new Intent(getApplicationContext(), BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
                            SpeakTask.enabled = true;
                            // Cancelling ends the Timer thread after its single run.
                            time.cancel();
                        }
                    },500);

                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
            }
            return;
        }
    };
    /**
     * Each receiver is removed in its own try, so one that was never registered does not stop the
     * rest. scoReceiver and batteryReceiver were registered on the application context, so they
     * are removed there.
     */
    @Override
    public void onDestroy() {
        try {
            AlarmScheduler.cancelWork(BluetoothMusic.this);

            try {
                if (scoReceiver != null) {
                    getApplicationContext().unregisterReceiver(scoReceiver);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                if (notifReceiver!=null) {
                    unregisterReceiver(notifReceiver);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                if (messageReceiver!=null) {
                    unregisterReceiver(messageReceiver);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            loadSettings(getApplicationContext());

            try {
                if (musicReceiver != null) {
                    unregisterReceiver(musicReceiver);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                if (pingReceiver != null) {
                    unregisterReceiver(pingReceiver);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                getApplicationContext().unregisterReceiver(batteryReceiver);
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes notification 101 and resets the audio mode set in onStartCommand.
            mNotifyMgr.cancel(101);
            AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }catch (Exception e){
            e.printStackTrace();
        }
        running= false;
        super.onDestroy();
        stopSelf();
    }
    /**
     * Stays null until the first onStartCommand, which is why onDestroy checks it before
     * unregistering.
     */
    BroadcastReceiver scoReceiver;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            // On the first start nothing is registered yet, and the exception is ignored; this
            // keeps a single ping registration across repeated start commands.
            unregisterReceiver(pingReceiver);
        }catch (Exception e){

        }
        registerReceiver(pingReceiver, new IntentFilter("blue.music.com.mag.btmusic.PING"));

        // Marks audio as free on each start; scoReceiver sets it to false once SCO connects.
        audioFree = true;
        showMainNotification("Bluetooth Music", "Bluetooth Music","stating");
        loadSettings(getApplicationContext());
        registerBatteryReceiver();
        // Player broadcast actions from a range of music apps, all routed to musicReceiver.
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged");
        iF.addAction("cn.zte.music.metachanged");
        iF.addAction("com.android.mediacenter.metachanged");
        iF.addAction("com.android.mediacenter.playstatechanged");
        iF.addAction("com.htc.music.metachanged");
        iF.addAction("fm.last.android.metachanged");
        iF.addAction("com.sec.android.app.music.metachanged");
        iF.addAction("com.nullsoft.winamp.metachanged");
        iF.addAction("com.amazon.mp3.metachanged");
        iF.addAction("com.miui.player.metachanged");
        iF.addAction("com.real.IMP.metachanged");
        iF.addAction("com.sonyericsson.music.metachanged");
        iF.addAction("com.rdio.android.metachanged");
        iF.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
        iF.addAction("com.andrew.apollo.metachanged");
        iF.addAction("com.jrtstudio.music.metachanged");
        try {
            if (musicReceiver != null) {
                unregisterReceiver(musicReceiver);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        registerReceiver(musicReceiver, iF);
        AudioManager mAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        // Resets the audio mode on each start; onDestroy does the same.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);


        // The receivers of an earlier start command are removed before new ones are registered.
        try {
            if (messageReceiver != null) {
                unregisterReceiver(messageReceiver);
                unregisterReceiver(notifReceiver);
                getApplicationContext().unregisterReceiver(scoReceiver);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Handles three codes: 7576 for a new level, 7577 for progress, and 7578 for a plain
        // refresh.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int action = intent.getIntExtra("btMessage", 0);
                if (action == 7576) {
                    // A missing level is read as 100.
                    battery_level = intent.getIntExtra("level", 100);
                    try {
                        InfoWidgetBatsmall.updateWidgets(context);
                    }catch (Exception e2){
                        e2.printStackTrace();
                    }
                    // The whole notification, with name, buttons and the new level, under id 101.
                    showMainNotification("Bluetooth Music", "Bluetooth Music","starting");
                }
                if(action == 7577){
                    // At -1 the text views come back with "???" and the current level is saved as
                    // "levelBT"; any other value hides the text and shows the bar. The layout
                    // built here is the whole notification content, and the received broadcast
                    // intent is passed on as the content intent.
                    int i = intent.getIntExtra("progress", 0);
                    progress = i;
                    RemoteViews remoteViews = null;
                    try {
                        if (progress==-1){
                            remoteViews = new RemoteViews(getPackageName(), R.layout.notif_layout);
                            remoteViews.setViewVisibility(R.id.ntextWidget,View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.txtNotifBat,View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.textTimer,View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.progressBattNotif,View.GONE);
                            remoteViews.setTextViewText(R.id.txtNotifBat, "???");
                            final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor e = mPref.edit();
                            e.putInt("levelBT", battery_level);
                            e.apply();
                        }else {
                            remoteViews = new RemoteViews(getPackageName(), R.layout.notif_layout);
                            remoteViews.setViewVisibility(R.id.txtNotifBat,View.GONE);
                            remoteViews.setViewVisibility(R.id.textTimer,View.GONE);
                            remoteViews.setViewVisibility(R.id.progressBattNotif,View.VISIBLE);
                            remoteViews.setProgressBar(R.id.progressBattNotif, 100, progress, false);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    updateNotification(intent,context,remoteViews);
                }
                if (action==7578){
                    try {
                        InfoWidgetBatsmall.updateWidgets(context);
                    }catch (Exception e2){
                        e2.printStackTrace();
                    }
                    // Redraws widgets and the notification with an empty content text.
                    showMainNotification("Bluetooth Music", "Bluetooth Music","");
                }
            }
        };
        // This filter is for the message action, not for the ping.
        IntentFilter iPing = new IntentFilter("mag.com.batt.message");
        registerReceiver(messageReceiver, iPing);
        IntentFilter iFNotif = new IntentFilter("BTNotificationReceiver");
        registerReceiver(notifReceiver,iFNotif);
        // When SCO audio connects, it marks audio as busy and, if "conectsound" is on, plays a
        // tone 1.5 s later; the player frees itself when playback completes.
        scoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,-1);
                if (state==AudioManager.SCO_AUDIO_STATE_CONNECTED){
                    audioFree = false;
                    if (conect_sound){
                        try {
                            // MediaPlayer.create returns null when it fails, and the exception
                            // from the next call is caught below.
                            final MediaPlayer tone = MediaPlayer.create(context, R.raw.plucky);
                            tone.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    tone.release();
                                }
                            });
                            // The Handler is bound to the thread running onReceive, the main
                            // thread for this registration, so the tone starts there.
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {
                                    tone.start();
                                }
                            };
                            handler.postDelayed(r, 1500);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        IntentFilter fSCO = new IntentFilter();
        fSCO.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        // Registered on the application context, so onDestroy and the next start command remove it
        // through that same context.
        getApplicationContext().registerReceiver(scoReceiver, fSCO);
        running= true;
        // The intent is not read, so a sticky restart with a null intent follows the same path.
        return START_STICKY;
    }
    private BroadcastReceiver messageReceiver;
    /**
     * On a "BTNotificationReceiver" broadcast it rebuilds the notification with title "1" and text
     * "2".
     */
    BroadcastReceiver notifReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent contentIntent = new Intent(getBaseContext(), MainActivity.class);
                contentIntent.setAction(Intent.ACTION_MAIN);
                contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                buildNotification(context,"1","2",contentIntent);
        }
    };
    /**
     * The title argument is not used: text becomes the notification title and inp becomes its
     * content text.
     */
    public void showMainNotification(String title, String text,String inp){
        Intent contentIntent = new Intent(this, MainActivity.class);
        contentIntent.setAction(Intent.ACTION_MAIN);
        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        buildNotification(this,text,inp,contentIntent);
    }
    /**
     * Answers a PING broadcast with module 1 by a PONG whose "pong.message" is 1; other module
     * values get no reply.
     */
    private BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("blue.music.com.mag.btmusic.PING")){
                int flag = intent.getIntExtra("module",0);
                if (flag==1) {
                    sendPong(1);
                }
            }
        }
    };
    public void sendPong(int flag) {
        Intent pong = new Intent();
        pong.setAction("blue.music.com.mag.btmusic.PONG");
        pong.putExtra("pong.message", flag);
        sendBroadcast(pong);
    }
    /**
     * Reloads settings, fills the custom layout with the headset name, battery icon and
     * percentage, profile icons, power state and timer label, attaches click actions, and posts
     * the result under id 101.
     */
    public void buildNotification(Context context,String title,String text,Intent i){
        loadSettings(context);
        final RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.notif_layout);
        remoteViews.setTextViewText(R.id.ntextWidget,head_name);
        remoteViews.setImageViewResource(R.id.imgNotifBat,R.drawable.battery_unknown);
        if (headsset_profile){
            remoteViews.setViewVisibility(R.id.nimgheadset,View.VISIBLE);
        }else{
            remoteViews.setViewVisibility(R.id.nimgheadset,View.GONE);
        }
        if (a2dp_profile){
            remoteViews.setViewVisibility(R.id.nimgphone,View.VISIBLE);
        }else{
            remoteViews.setViewVisibility(R.id.nimgphone,View.GONE);
        }
        if (battery_level>=0) {
            remoteViews.setTextViewText(R.id.txtNotifBat, battery_level + "%");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                remoteViews.setImageViewResource(R.id.imgNotifBat, getBatteryIcon(battery_level, true));
            } else {
                remoteViews.setImageViewResource(R.id.imgNotifBat, getBatteryIcon(battery_level, false));
            }
        }else{
            remoteViews.setImageViewResource(R.id.imgNotifBat, R.drawable.battery_unknown);
            remoteViews.setTextViewText(R.id.txtNotifBat,context.getString(R.string.time30));
        }
        if (headsetConected) {
            remoteViews.setImageViewResource(R.id.nimgheadset, R.drawable.headset_on);
            remoteViews.setViewVisibility(R.id.ntextWidget,View.VISIBLE);
        } else {
            remoteViews.setImageViewResource(R.id.nimgheadset, R.drawable.headset_off);
        }
        if (phone_conected){
            remoteViews.setImageViewResource(R.id.nimgphone, R.drawable.headphone_on);
            remoteViews.setViewVisibility(R.id.ntextWidget,View.VISIBLE);
        }else {
            remoteViews.setImageViewResource(R.id.nimgphone, R.drawable.headphone_off);
            remoteViews.setViewVisibility(R.id.ntextWidget,View.GONE);
        }
        // This block runs last, so ntextWidget ends up visible exactly when power_on is set,
        // whatever the connection blocks chose. With power off, both profile icons are hidden as
        // well.
        if (power_on){
            remoteViews.setImageViewResource(R.id.nimagePow,R.drawable.power_on);
            remoteViews.setViewVisibility(R.id.ntextWidget,View.VISIBLE);
        }else {
            remoteViews.setViewVisibility(R.id.nimgheadset, View.GONE);
            remoteViews.setViewVisibility(R.id.nimgphone, View.GONE);
            remoteViews.setViewVisibility(R.id.ntextWidget, View.GONE);
            remoteViews.setImageViewResource(R.id.nimagePow, R.drawable.power_off);
        }
        remoteViews.setTextViewText(R.id.textTimer,getTimeUpText(context));



        // All five click intents use request code 0 and target InfoWidget. Their actions differ,
        // and Android compares actions when matching pending intents, so each button keeps its own
        // PendingIntent.
        Intent ip = new Intent(context, InfoWidget.class);
        ip.setAction(InfoWidget.actionPhone);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, ip, 0);
        remoteViews.setOnClickPendingIntent(R.id.nimgphone,pendingIntent);

        Intent ih = new Intent(context, InfoWidget.class);
        ih.setAction(InfoWidget.actionHeadset);
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0, ih, 0);
        remoteViews.setOnClickPendingIntent(R.id.nimgheadset,pendingIntent1);

        Intent ib = new Intent(context, InfoWidget.class);
        ib.setAction(InfoWidget.actionBarety);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, ib, 0);
        remoteViews.setOnClickPendingIntent(R.id.txtNotifBat,pendingIntent2);

        Intent ip1 = new Intent(context, InfoWidget.class);
        ip1.setAction(InfoWidget.actionPower);
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 0, ip1, 0);
        remoteViews.setOnClickPendingIntent(R.id.nimagePow,pendingIntent3);

        Intent ip2 = new Intent(context, InfoWidget.class);
        ip2.setAction(InfoWidget.actionSetting);
        PendingIntent pendingIntent4 = PendingIntent.getBroadcast(context, 0, ip2, 0);
        remoteViews.setOnClickPendingIntent(R.id.ntextWidget,pendingIntent4);


        int ic = 0;
        final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The small icon comes from the user's preferred table; if the builder throws,
            // ic_notbt_a2dp is used instead.
            ic = getPreferredIcon(context,battery_level,true);
        } else {
            ic = getPreferredIcon(context,battery_level,false);
        }
        if(Build.VERSION.SDK_INT <Build.VERSION_CODES.O) {
            try {
                builder = new Notification.Builder(context)
                        .setOngoing(true)
                        .setSmallIcon(ic)
                        .setContentTitle(title)
                        .setContentText(text);
            }catch (Exception e){
                e.printStackTrace();
                builder = new Notification.Builder(context)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_notbt_a2dp)
                        .setContentTitle(title)
                        .setContentText(text);
            }
        }else{
            NotificationChannel ch = new NotificationChannel("btmusic","Bluetooth Music",NotificationManager.IMPORTANCE_LOW);
            mNotifyMgr.createNotificationChannel(ch);
            try {
                builder = new Notification.Builder(context, "btmusic")
                        .setOngoing(true)
                        .setSmallIcon(ic)
                        .setContentTitle(title)
                        .setContentText(text);
            }catch (Exception e){
                e.printStackTrace();
                builder = new Notification.Builder(context,"btmusic")
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_notbt_a2dp)
                        .setContentTitle(title)
                        .setContentText(text);
            }
        }
        Intent resultIntent = i;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT with request code 0 makes each build reuse one pending intent and
        // replace its extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        // From Android O the layout goes in through setCustomContentView; older versions use
        // setContent.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O) {
            builder.setCustomContentView(remoteViews);

        }else{
            try {
                builder.setContent(remoteViews);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        mNotifyMgr.notify(101, builder.build());
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }
    /**
     * Twelve fixed slots; parseBatteryLevel writes one key and value per extra, in iteration
     * order.
     */
    public class ExtrasDump {
        String keys[];
        String values[];
        ExtrasDump() {
            keys   = new String[12];
            values = new String[12];
        }
    }
    /**
     * Maps "batt_time_up" values 0 to 5 to a display label; any other value gives an empty string.
     */
    public String getTimeUpText(Context context){
        int i = PreferenceManager.getDefaultSharedPreferences(context).getInt("batt_time_up",0);
        String time = "";
        switch (i){
            case 0:
                time = "OFF";
                break;
            case 1:
                time = "3 min.";
                break;
            case 2:
                time = "5 min.";
                break;
            case 3:
                time = "10 min.";
                break;
            case 4:
                time = "20 min.";
                break;
            case 5:
                time = "30 min.";
                break;
        }
        return time;
    }

    /**
     * Like buildNotification, but with a fixed title and text and the caller's layout used as it
     * is. It does not reload settings, so the small icon follows the current static battery_level.
     * From Android O a failed builder falls back to battery_outline; below O there is no fallback.
     */
    public void updateNotification(Intent i, Context context, RemoteViews remoteViews) {
        int ic = 0;
        final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ic = getPreferredIcon(context,battery_level,true);
        } else {
            ic = getPreferredIcon(context,battery_level,false);
        }
        if(Build.VERSION.SDK_INT <Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context)
                    .setOngoing(true)
                    .setSmallIcon(ic)
                    .setContentTitle("Bluetooth Music")
                    .setContentText("Battery level");
        }else{
            NotificationChannel ch = new NotificationChannel("btmusic","Bluetooth Music",NotificationManager.IMPORTANCE_LOW);
            mNotifyMgr.createNotificationChannel(ch);
            try {
                builder = new Notification.Builder(context, "btmusic")
                        .setOngoing(true)
                        .setSmallIcon(ic)
                        .setContentTitle("Bluetooth Music")
                        .setContentText("Battery level");
            }catch (Exception e){
                e.printStackTrace();
                builder = new Notification.Builder(context,"btmusic")
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.battery_outline)
                        .setContentTitle("Bluetooth Music")
                        .setContentText("Battery level");
            }
        }
        Intent resultIntent = i;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        if(Build.VERSION.SDK_INT <Build.VERSION_CODES.O) {
            builder.setContent(remoteViews);
        }else{
            builder.setCustomContentView(remoteViews);
        }
        mNotifyMgr.notify(101, builder.build());
    }
}
