/*
 * Reads the battery level of Bluetooth devices and reports it as broadcasts, a stored preference
 * and optional speech. onCreate builds a shared list of device states from bonded devices, asks
 * for a headset profile proxy, queries devices already connected on the GATT server, and may
 * schedule a periodic poll. Each onStartCommand with a device extra posts a notification, goes
 * foreground and queries that device. queryBattery picks a reader by profile and marks the state
 * pending; the reader reports through BatteryCallbackImpl, which broadcasts progress and level,
 * clears pending and dismisses the notification. The device list and the pending flags are shared
 * between the poll thread, Bluetooth callbacks and the main thread, guarded by deviceLock.
 */
package blue.music.com.mag.btmusic.batt.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import blue.music.com.mag.btmusic.BluetoothMusic;
import blue.music.com.mag.btmusic.BluetoothReceiver;
import blue.music.com.mag.btmusic.MainActivity;
import blue.music.com.mag.btmusic.R;
import blue.music.com.mag.btmusic.batt.speak.SpeakTask;
import blue.music.com.mag.btmusic.model.device.BtDeviceState;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Service that reads the battery level of bonded Bluetooth devices and schedules a periodic
 * poll of connected devices.
 *
 *
 * On Android 8.0+ this service runs in the foreground and shows a notification while the
 * battery level is being read.
 */
public final class BatteryBTService extends Service {
    public static final UUID HEADSET_UUID = UUID.fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final UUID HANDSFREE_UUID = UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB");
    public static final UUID AUDIO_SINK_UUID = UUID.fromString("0000110B-0000-1000-8000-00805F9B34FB");

    // profile UUIDs are parsed at class load; the results are not kept
    static {
        ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001112-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000111F-0000-1000-8000-00805F9B34FB");
    }


    /**
     * Built in onStartCommand on API 26 and later and reused there for startForeground under the
     * same ID 154 that dismissNotification cancels.
     */
    Notification.Builder notificationBuilder = null;

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
    }


    /**
     * Created in initDevices; supplies the ignored and LESM address sets and the poll frequency in
     * minutes.
     */
    private SyncSettings batteryPrefs;
    /**
     * volatile so the poll thread sees the list assigned in initDevices. Changes to the list are
     * made under deviceLock's write lock; it copies on write, so the poll thread iterates it
     * without the lock.
     */
    private volatile List<BtDeviceState> devices;
    /**
     * Single-threaded; replaced by schedulePeriodicPoll and shut down in onDestroy.
     */
    private ScheduledThreadPoolExecutor pollExecutor;
    /**
     * Reentrant, so a thread holding the write lock can take the read or write lock again, as
     * happens when initDevices calls findOrAddDevice and queryBattery, and when onError
     * re-queries.
     */
    private ReadWriteLock deviceLock = new ReentrantReadWriteLock();


    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance before any onStartCommand, so the device list exists when
        // the first query arrives.
        initDevices();

    }

    /**
     * Creates a state for the device and adds it to the device list if no equal state is listed.
     *
     * @param device bluetooth device
     * @return the listed device state, or the newly created one
     */
    private BtDeviceState findOrAddDevice (BluetoothDevice device) {
        deviceLock.readLock().lock();
        // scans the list under the read lock; the position found is not used
        Iterator<BtDeviceState> iterator = devices.iterator();
        while (iterator.hasNext() && !device.equals(iterator.next().getDevice())) {
        }
        deviceLock.readLock().unlock();

        deviceLock.writeLock().lock();
        // A fresh state is built on every call and compared with BtDeviceState.equals; when an
        // equal one is listed, that listed instance is returned instead, so pending and other
        // flags are shared by all callers for the same device.
        BtDeviceState deviceState = new BtDeviceState(device);
        try {
            if (!devices.contains(deviceState)) {
                devices.add(deviceState);

                // The ignored flag is applied only when the state is first added; LESM marking
                // happens only in initDevices.
                if (batteryPrefs.getIgnoredDevices().contains(device.getAddress())) {
                    deviceState.setIgnored(true);
                }
            } else {
                deviceState = devices.get(devices.indexOf(deviceState));
            }
        } catch (Throwable ignored) {
        } finally {
            deviceLock.writeLock().unlock();
        }
        return deviceState;
    }

    private BatteryReader createGattReader(BtDeviceState deviceState) {
        // Each call builds a new reader with its own callback bound to this service.
        return new GattBatteryReader(getApplicationContext(), new BatteryCallbackImpl(this));
    }

    private BatteryReader createRfcommReader(BtDeviceState deviceState) {
        return new HeadsetBatteryReader(getApplicationContext(), new BatteryCallbackImpl(this), false);
    }



    /**
     * Connects to the device over GATT and queries its battery once services are discovered.
     *
     * @param device device to query
     */
    private void readGattBattery (final BluetoothDevice device) {
        // Called from onStartCommand only when device.new is true. After discovery succeeds, the
        // device is marked available and connected before queryBattery, so the poll task also
        // picks it up.
        device.connectGatt(this, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // On a non-success status the connection is closed unused.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        gatt.close();
                    }
                } else {
                    gatt.close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BtDeviceState deviceState = findOrAddDevice (device);
                    deviceState.setAvailable(true);
                    deviceState.setConnected(true);
                    queryBattery(device);
                }
                // the discovery is done; the query reads over a connection of its own
                gatt.close();
            }
        });
    }

    /**
     * Called from onCreate to initialize device state, scheduler task for battery level monitoring
     * and listening to device state changes (connect / disconnect).
     */
    private void initDevices () {
        batteryPrefs = new SyncSettings(getApplicationContext());
            // Double-checked: the outer test skips locking once the list exists, and the inner
            // test under the write lock keeps a second caller from rebuilding it.
            if (devices == null) {
                deviceLock.writeLock().lock();

                try {
                    if (devices == null) {
                        BluetoothManager manager = getBluetoothManager();
                        // set first, so a failing enable or bonded lookup leaves an empty list
                        devices = new CopyOnWriteArrayList<BtDeviceState>();
                        // Asks the adapter to turn on before the bonded devices are read.
                        manager.getAdapter().enable();


                        Set<String> ignored = batteryPrefs.getIgnoredDevices();
                        Set<String> lesm = batteryPrefs.getLesmDevices();
                        // Bonded devices go straight into the new list without findOrAddDevice,
                        // since the list starts empty; each is checked against the ignored and
                        // LESM address sets.
                        for (BluetoothDevice device : manager.getAdapter().getBondedDevices()) {
                            BtDeviceState deviceState = new BtDeviceState(device);
                            devices.add(deviceState);
                            if (ignored.contains(device.getAddress())) {
                                deviceState.setIgnored(true);
                            }
                            if (lesm.contains(device.getAddress())) {
                                deviceState.markLesm();
                            }
                        }

                        // Still under the write lock: the proxy arrives later through
                        // ProfileListener, while GATT-connected devices are queried now, and the
                        // poll starts last.
                        requestProfileProxy(manager);
                        addConnectedDevices(manager);
                         schedulePeriodicPoll();

                    }
                } catch (Throwable ignored) {
                } finally {
                    deviceLock.writeLock().unlock();
                }
            }

    }

    /**
     * Asks for a bluetooth headset profile proxy.
     *
     * @param manager bluetooth manager
     */
    private void requestProfileProxy(BluetoothManager manager) {
        try {
            // An earlier proxy is closed before a new one is requested, so only one headset proxy
            // is held at a time.
            if (headsetProfile != null) {
                manager.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            }
            manager.getAdapter().getProfileProxy(this, new ProfileListener(this),
                    BluetoothProfile.HEADSET);
        } catch (Exception e ) {e.printStackTrace();}
    }

    /**
     * Creates queries for devices connected on the GATT server profile.
     *
     * @param manager bluetooth manager
     */
    private void addConnectedDevices(BluetoothManager manager) {
        // Each device connected on the GATT server is marked connected and available, then
        // queried.
        for (BluetoothDevice device : manager.getConnectedDevices(BluetoothProfile.GATT_SERVER)) {
            BtDeviceState deviceState = findOrAddDevice (device);
            deviceState.setConnected(true);
            deviceState.setAvailable(true);
            queryBattery(device);
        }
    }

    /**
     * Sets up a periodic job that checks the battery level periodically on connected devices.
     */
    private void schedulePeriodicPoll() {
        // The old executor is shut down first so only one poll schedule runs.
        if (pollExecutor != null) {
            pollExecutor.shutdown();
        }
        // The frequency is in minutes, and zero or less disables polling; for example, 15 gives a
        // first run after 15 minutes and then one every 15 minutes.
        if (batteryPrefs.getSyncFrequency() > 0) {
            pollExecutor = new ScheduledThreadPoolExecutor(1);
            pollExecutor.scheduleAtFixedRate(new PollTask(this),
                    batteryPrefs.getSyncFrequency(),
                    batteryPrefs.getSyncFrequency(),
                    TimeUnit.MINUTES);
        }
    }

    class PollTask implements Runnable
    {
        final BatteryBTService service;
        PollTask(BatteryBTService s) {service = s;}
        @Override
        public void run() {
            // Iterates the copy-on-write list without the lock, over a snapshot taken when the
            // loop starts, and queries each device whose isConnected or isReachable is true.
            for (BtDeviceState deviceState : service.devices) {

                    if (deviceState.isConnected() || deviceState.isReachable()) {
                        service.queryBattery(deviceState.getDevice());
                    }
                }
            }
    }


    /**
     * Asks for latest battery level information if conditions are met.
     *
     * @param device device
     */
    private void queryBattery(BluetoothDevice device) {
        // The state comes from the shared list, so the pending check sees flags set by other
        // threads for the same device.
        BtDeviceState deviceState = findOrAddDevice(device);

        // A cheap unlocked check; the pending test is repeated under the write lock so two threads
        // cannot start readers for one device.
        if (!deviceState.isPending() && !deviceState.isFinished()) {

            deviceLock.writeLock().lock();
            try {
                // instantiate a battery reader for the device if it has one of the supported profiles

                if (!deviceState.isPending()) {
                    // The level is reset to -1 before a read, the same value onError writes.
                    deviceState.setState(5);
                    deviceState.setLevel(-1);
                    deviceState.setPending(true);
                    BatteryReader reader = null;
                    // Headset, handsfree and audio sink profiles take the RFCOMM reader ahead of
                    // GATT; a device with none of these and no GATT battery gets no reader.
                    if (deviceState.hasHeadset() || deviceState.hasHandsfree() || deviceState.hasAudioSink()) {
                        reader = createRfcommReader(deviceState);

                    } else if (deviceState.hasGattBattery()) {
                        reader = createGattReader(deviceState);
                    }
                    if (reader != null) {
                        // Any timer from an earlier attempt is cancelled and replaced by a new,
                        // unscheduled Timer on the state.
                        cancelTimer(deviceState);
                        deviceState.setTimer(new Timer());
                        // With pending just set, the reader's stop runs for this device before
                        // readBattery; the nested lock is a second hold by the same thread.
                        if (deviceState.isPending()) {
                            deviceLock.writeLock().lock();

                            try {
                                if (deviceState.isPending()) {

                                reader.stop(deviceState);
                            }
                            } catch (Throwable ignored) {
                            } finally {
                                deviceLock.writeLock().unlock();
                                }
                        }

                        reader.readBattery(deviceState);
                    } else {
                        // Without a supported profile the state is reset and pending cleared, so a
                        // later query can try again.
                        deviceState.setState(0);
                        deviceState.setPending(false);
                    }
                }
            } catch (Throwable ignored) {
                // a reader that failed to start leaves the device free for a later query
                deviceState.setPending(false);
            } finally {
                deviceLock.writeLock().unlock();
            }
        }
    }

    /**
     * Cancels timer created when a battery job was scheduled.
     *
     * @param deviceState device state holding the timer.
     */
    private void cancelTimer(BtDeviceState deviceState) {
        // A state that never had a timer is skipped.
        Timer timer = deviceState.getTimer();
        if (timer != null ) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Routes reader results back to this service. Only onFinished and onError clear pending, so a
     * reader must end each attempt with one of them for the device to be queried again.
     */
    class BatteryCallbackImpl implements BatteryCallback {
        BatteryCallbackImpl (BatteryBTService owner){
            // Raises the priority of whichever thread constructs the callback, which is the thread
            // running queryBattery.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Writes the outer owner field that onError uses for the lock and the re-query.
            BatteryBTService.this.owner = owner;}
        @Override
        public void onProgress(BtDeviceState deviceState, int progress) {

            // The first progress report while isPaused is false sets it and posts a 20-second
            // fallback on the main thread. If onLevelRead has not cleared isPaused by then, both
            // actions receive progress -1 and RfcommHeadsetClient.enabled is set. Every report is
            // broadcast with btMessage 7577 on both actions; for example, progress 3 gives two
            // broadcasts carrying progress 3.
            deviceState.setState(progress);
            if(!MainActivity.isPaused) {

                MainActivity.isPaused = true;
                Looper looper =  Looper.getMainLooper();
                final Handler handler = new Handler(looper);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (MainActivity.isPaused) {
                            MainActivity.isPaused = false;
                            RfcommHeadsetClient.enabled = true;
                            try {
                                Intent messiniP = new Intent("mag.com.batt.message");
                                messiniP.putExtra("btMessage", 7577);
                                messiniP.putExtra("progress", -1);
                                sendBroadcast(messiniP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Intent batteryL = new Intent("mag.com.battery.level");
                                batteryL.putExtra("btMessage", 7577);
                                batteryL.putExtra("progress", -1);
                                sendBroadcast(batteryL);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 20000);
            }
            try {
                Intent messiniP = new Intent("mag.com.batt.message");
                messiniP.putExtra("btMessage", 7577);
                messiniP.putExtra("progress", progress);
                sendBroadcast(messiniP);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Blocks the calling thread for 50 ms between the two progress broadcasts.
            SystemClock.sleep(50);
            try {
                Intent batteryL = new Intent("mag.com.battery.level");
                batteryL.putExtra("btMessage", 7577);
                batteryL.putExtra("progress", progress);
                sendBroadcast(batteryL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished(BtDeviceState deviceState) {
            // the read has ended; a client's first close comes before it has a device
            if (deviceState != null)
                deviceState.setPending(false);
        }

        @Override
        public void onLevelRead(BtDeviceState deviceState, int device_battery_level) {
            // Stores the level as levelBT and clears isPaused, so a pending 20-second fallback
            // from onProgress does nothing. The level is broadcast with btMessage 7576 on both
            // actions.
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("levelBT", device_battery_level);
            editor.apply();
            BluetoothMusic.audioFree = false;
                MainActivity.isPaused = false;


                try {
                    Intent battM = new Intent("mag.com.batt.message");
                    battM.putExtra("btMessage", 7576);
                    battM.putExtra("level", device_battery_level);
                    sendBroadcast(battM);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Intent battM = new Intent("mag.com.battery.level");
                    battM.putExtra("btMessage", 7576);
                    battM.putExtra("level", device_battery_level);
                    sendBroadcast(battM);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                SpeakTask.enabled = true;
                // Speech needs switchspeak on and a level at or below speakLevel (default 100). A
                // set connectionChanging flag is cleared and lifts the threshold to 100 once: with
                // speakLevel 30, a level of 45 is spoken only then. BluetoothMusic.canTreak must
                // also return true.
                boolean sp = sharedPref.getBoolean("switchspeak", false);

                int percent = sharedPref.getInt("speakLevel", 100);

                if (BluetoothReceiver.connectionChanging) {
            BluetoothReceiver.connectionChanging = false;
            percent = 100;
        }

                if ((device_battery_level <= percent) & (sp)) {
                    if (BluetoothMusic.canTreak(getApplicationContext(), 0)) {
                    BluetoothMusic.recordTreak(getApplicationContext(), -1);

                        SpeakTask speakTask = new SpeakTask();
                    speakTask.prepare(getApplicationContext (), device_battery_level);
                    speakTask.execute();

                    }

                }

        // Ends the foreground state started in onStartCommand once a level arrives, after a 500 ms
        // pause.
        dismissNotification(BatteryBTService.this.getApplicationContext (), 154);
        }

        @Override
        public void onError(BtDeviceState deviceState, int error) {

            // Pending is cleared so that queryBattery can start again. For errors 3, 4 and 5 the
            // device is marked unavailable and re-queried at once, still under the write lock, if
            // it was available: a device already marked unavailable is not tried again.
            owner.deviceLock.writeLock().lock();

            try {

                deviceState.setLevel(-1);
                deviceState.setState(0);
                deviceState.setPending(false);
                if (error == 3 ||
                        error == 5 ||
                        error == 4) {
                    boolean retry = deviceState.isReachable();
                    deviceState.setAvailable(false);
                    if (retry)
                        owner.queryBattery(deviceState.getDevice());
                }
            } catch (Throwable ignored) {
            } finally {
                owner.deviceLock.writeLock().unlock();
            }

        }
    }

    @Override
    public int onStartCommand(Intent Intent, int flags, int startId) {
        // Cleared so the next progress report in this start arms a fresh 20-second fallback.
        MainActivity.isPaused = false;

        BluetoothAdapter b = BluetoothAdapter.getDefaultAdapter();
        b.cancelDiscovery();

        // The channel is created on every start; recreating an existing channel with the same ID
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                String CHANNEL_ID = "btbattery";

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Bluetooth Battery",
                        NotificationManager.IMPORTANCE_LOW);

                notificationManager.createNotificationChannel(channel);


                notificationBuilder =
                        new Notification.Builder(this, CHANNEL_ID)
                                .setOngoing(false)
                                .setSmallIcon(R.drawable.notifspeak)
                                .setContentTitle("Bluetooth Battery level")
                                .setContentText("Check battery");
                notificationManager.notify(154, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Without a device extra the service neither goes foreground nor queries anything.
        final BluetoothDevice device = Intent.getParcelableExtra("device.extra");

        if (device != null) {
            BluetoothDevice dev = device;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // A service started with startForegroundService, as TimerWorker does on API 26 and
                // later, must call startForeground soon after starting.
                startForeground(154, notificationBuilder.build());
            }

            // TimerWorker always sends true, so its starts run a GATT discovery as well as the
            // direct query below; the pending flag keeps the two from starting a second reader for
            // the same device.
            boolean connectCount = Intent.getBooleanExtra ("device.new", false);

            if (connectCount) {
                readGattBattery(dev);
            }

        queryBattery(dev);

        }
        // The system does not restart the service with a null intent after killing it.
        return Service.START_NOT_STICKY;
    }


    @Override
    public ComponentName startForegroundService(Intent i) {

        return super.startForegroundService(i);
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the poll and releases the headset proxy; the device list and its timers are left
        // as they are.
        if (pollExecutor != null)
            pollExecutor.shutdown();
        try {
            if (headsetProfile != null) {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        stopSelf();
        System.gc();
    }

    /**
     * Does nothing below API 26. The 500 ms sleep blocks the calling thread before leaving the
     * foreground and cancelling the notification with the given ID.
     */
    public void dismissNotification(Context mContext, int notifID) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            SystemClock.sleep(500);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            stopForeground(true);
            notificationManager.cancel(notifID);

        }

    }

    class ProfileListener implements BluetoothProfile.ServiceListener {
        final BatteryBTService service;

        ProfileListener(BatteryBTService s) {
            service = s;
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The proxy is stored so requestProfileProxy and onDestroy can close it. Each
                // connected headset device is marked connected and queried.
                headsetProfile = proxy;
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                for (BluetoothDevice device : devices) {
                    BtDeviceState deviceState = service.findOrAddDevice(device);
                    deviceState.setConnected(true);
                    service.queryBattery(device);
                }

        }

        @Override
        public void onServiceDisconnected(int profile) {
                // Closes the stored proxy but keeps the field set, so later close calls still see
                // it.
                if (headsetProfile != null) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
                }

        }


    }

    /**
     * Set by ProfileListener when the headset proxy connects; null until then.
     */
    public BluetoothProfile headsetProfile;
    /**
     * Set to this service by each BatteryCallbackImpl constructor; onError locks and re-queries
     * through it.
     */
    BatteryBTService owner;


}
