/*
 * Robolectric tests of reading a headset's battery level. They cover BatteryBTService talking over
 * a hands-free RFCOMM socket that the test feeds, and BluetoothMusic's level broadcasts, receivers
 * and notification. They also cover the buttons, the voice command and the widgets, which must
 * start BatteryBTService with the device in the device.extra extra. Two shadows make the device
 * and the widget host behave as the tests need. waitFor and assertStartsBatteryServiceFor poll
 * because the service works asynchronously. readConnectedHeadset starts a read, and reply plays
 * the service's answers to the small widget.
 */
package blue.music.com.mag.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import blue.music.com.mag.btmusic.batt.service.BatteryBTService;
import blue.music.com.mag.btmusic.model.device.BtDeviceState;
import blue.music.com.mag.btmusic.tws.NoBTActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BatteryTest.RfcommDevice.class, BatteryTest.WidgetHost.class})
public class BatteryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The default preferences: the tests set switches and levels here and read back levelBT, which
    // the code under test is expected to write to the same store.
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Robolectric's device hands out one shared RFCOMM socket, the insecure one too. */
    @Implements(BluetoothDevice.class)
    public static class RfcommDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws java.io.IOException {
            // This makes the socket that the hands-free test takes from the device for
            // HANDSFREE_UUID the same one the service connects, whichever factory the service
            // calls.
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /** The home screen applies an update for a provider to each of its widgets, as Android does. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends a provider-wide update to every widget id of that provider, so getViewFor
            // returns the updated view.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /** Robolectric applies an update on top of the widget's views, as this call does. */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            updateAppWidget(ids, views);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds, and each round idles the main looper so
        // posted results are handled. It returns quietly when time runs out, leaving the assert
        // that follows to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent lastBroadcast(String action) {
        // Scans every broadcast sent so far and keeps the last one with this action, or null when
        // there is none.
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()))
                last = i;
        return last;
    }

    /** The headset connected over hands-free, and BatteryBTService started to read its level. */
    private BluetoothHeadset readConnectedHeadset(BluetoothDevice device) {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        // The proxy the adapter hands out for HEADSET now lists the device as connected.
        shadowOf(Bt.adapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // Created and started once, with startId 1 and the device in device.extra.
        Robolectric.buildService(BatteryBTService.class,
                new Intent(app, BatteryBTService.class).putExtra("device.extra", device)).create().startCommand(0, 1);
        return headset;
    }

    @Test
    public void serviceReadsTheLevelOverTheHandsFreeDialogue() throws Exception {
        BluetoothDevice device = Bt.savedHeadset(app);
        // Speech is switched on, so a spoken level is expected after the read.
        prefs.edit().putBoolean("switchspeak", true).commit();
        BluetoothHeadset headset = readConnectedHeadset(device);
        // Because of RfcommDevice this is the socket the service uses: bytes written to its feeder
        // are what the service reads, and its sink collects what the service writes.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BatteryBTService.HANDSFREE_UUID);
        OutputStream headsetSays = shadowOf(socket).getInputStreamFeeder();
        BufferedReader phoneSays = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
        // The service connects asynchronously, and waiting keeps the first command from being
        // written before it listens.
        waitFor(() -> socket.isConnected());

        headsetSays.write("AT+BRSF=191\r\n".getBytes());
        headsetSays.flush();
        String answer = phoneSays.readLine();
        // Blank lines from the CR LF framing of AT replies are skipped.
        while (answer.isEmpty())
            answer = phoneSays.readLine();
        // The phone answers the headset's feature request with features 0.
        assertEquals("+BRSF: 0", answer);

        // The count 2 is followed by two key-value pairs, 1,5 and 2,0; the checks below expect the
        // pair with key 1 and value 5 to yield level 60.
        headsetSays.write("AT+IPHONEACCEV=2,1,5,2,0\r\n".getBytes());
        headsetSays.flush();
        // Waits for both the stored level and a level broadcast carrying 7576, the code that reply
        // pairs with a level.
        waitFor(() -> prefs.getInt("levelBT", -1) == 60 && lastBroadcast("mag.com.battery.level") != null
                && lastBroadcast("mag.com.battery.level").getIntExtra("btMessage", 0) == 7576);
        assertEquals(60, prefs.getInt("levelBT", -1));
        Intent level = lastBroadcast("mag.com.battery.level");
        assertEquals(7576, level.getIntExtra("btMessage", 0));
        assertEquals(60, level.getIntExtra("level", 0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(154) == null); // dismissed once the level is handled
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric runs no speech engine, so the test calls the saved init listener itself, and
        // the last TextToSpeech created must then have spoken a text containing 60.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertTrue(shadowOf(tts).getLastSpokenText().contains("60"));
        // the reader dropped the headset profile for its own channel, and restores it
        assertTrue(headset.getConnectedDevices().contains(device));
    }

    @Test
    public void theServiceMarksTheListedDevice() {
        BluetoothDevice device = Bt.device(Bt.HEADSET, "Buds"); // no profile to read, so no read starts
        // The adapter's bonded set holds just this device.
        shadowOf(Bt.adapter()).setBondedDevices(java.util.Collections.singleton(device));
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(Bt.adapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // Created but not started, so only what onCreate sets up is checked.
        org.robolectric.android.controller.ServiceController<BatteryBTService> service =
                Robolectric.buildService(BatteryBTService.class).create();
        // The private devices list, read by reflection, holds one state for the bonded device.
        java.util.List<BtDeviceState> listed = ReflectionHelpers.getField(service.get(), "devices");
        assertEquals(1, listed.size());
        assertTrue(listed.get(0).isConnected()); // so the periodic poll reads it

        java.util.concurrent.ExecutorService poll = ReflectionHelpers.getField(service.get(), "pollExecutor");
        // Destroying the service must shut down its poll executor.
        service.destroy();
        assertTrue(poll.isShutdown());
    }

    @Test
    public void musicServiceTakesOneSetOfReceivers() {
        BluetoothDevice device = Bt.savedHeadset(app);
        prefs.edit().putInt("levelBT", 70).commit();
        // Started twice, with ids 1 and 2, yet only one receiver for SCO audio state updates may
        // be registered.
        org.robolectric.android.controller.ServiceController<BluetoothMusic> music =
                Robolectric.buildService(BluetoothMusic.class).create().startCommand(0, 1).startCommand(0, 2);
        int sco = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.getIntentFilter().hasAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"))
                sco++;
        assertEquals(1, sco);

        music.destroy();
        // After destroy, a level change to 30 must leave the stored 70 unchanged.
        app.sendBroadcast(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 30));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(70, prefs.getInt("levelBT", -1)); // no longer listened to
    }

    @Test
    public void refusedRfcommConnectReconnectsTheHeadset() throws Exception {
        BluetoothDevice device = Bt.savedHeadset(app);
        device.createRfcommSocketToServiceRecord(BatteryBTService.HANDSFREE_UUID).close(); // refuses
        BluetoothHeadset headset = readConnectedHeadset(device);
        // Passes once the headset proxy lists the device as connected again after the failed read.
        waitFor(() -> headset.getConnectedDevices().contains(device));
        assertTrue(headset.getConnectedDevices().contains(device));
    }

    @Test
    public void musicServiceStoresAndShowsTheHeadsetsLevel() {
        BluetoothDevice device = Bt.savedHeadset(app);
        Robolectric.buildService(BluetoothMusic.class).create().startCommand(0, 1);
        // The platform's battery-level broadcast for the device, at 70.
        app.sendBroadcast(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 70));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(70, prefs.getInt("levelBT", -1));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 101 is inflated into a throwaway parent, so its texts and click
        // handler can be checked.
        android.view.View shown = shadowOf(nm).getNotification(101).contentView.apply(app, new FrameLayout(app));
        assertEquals("70%", ((TextView) shown.findViewById(R.id.txtNotifBat)).getText().toString());
        // Beside the level, the notification shows the device name, which is expected to be Buds.
        assertEquals("Buds", ((TextView) shown.findViewById(R.id.ntextWidget)).getText().toString());
        assertTrue(shown.findViewById(R.id.txtNotifBat).hasOnClickListeners());
    }

    @Test
    public void vendorEventLevels() {
        // Only built, not created, since parseBatteryLevel is called directly.
        BluetoothMusic music = Robolectric.buildService(BluetoothMusic.class).get();
        String args = "android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS";
        String level = "android.bluetooth.device.extra.BATTERY_LEVEL";
        Intent vendor = new Intent().putExtra(level, 1).putExtra(args, new Object[]{1, 1, "6"});
        // With both extras, vendor arguments 1, 1, "6" and level 1 give 70; level 3 alone gives
        // 60; arguments {2} alone and an empty intent both give -1.
        assertEquals(70, music.parseBatteryLevel(vendor));
        assertEquals(60, music.parseBatteryLevel(new Intent().putExtra(level, 3)));
        assertEquals(-1, music.parseBatteryLevel(new Intent().putExtra(args, new Object[]{2})));
        assertEquals(-1, music.parseBatteryLevel(new Intent()));
    }

    private void assertStartsBatteryServiceFor(BluetoothDevice device) throws InterruptedException {
        Intent started = null;
        // Up to 120 rounds of 25 ms, about three seconds. Each round drains the started-service
        // queue and keeps the last intent with device.extra, so other started services are passed
        // over. If none arrives, started stays null and the test fails at the first assert.
        for (int i = 0; i < 120 && started == null; i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null)
                if (next.hasExtra("device.extra"))
                    started = next;
            Thread.sleep(25);
        }
        assertEquals(BatteryBTService.class.getName(), started.getComponent().getClassName());
        assertEquals(device, started.getParcelableExtra("device.extra"));
    }

    @Test
    public void headsetPanelBatteryButtonReadsAlsoAfterTheScreenCloses() throws Exception {
        BluetoothDevice device = Bt.savedHeadset(app);
        org.robolectric.android.controller.ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class).setup();
        // The screen is torn down right after the press, and the start must still arrive.
        screen.get().findViewById(R.id.bt_on_Batt).performClick();
        screen.pause().stop().destroy();
        assertStartsBatteryServiceFor(device);

        // A second screen checks the same through the gauge.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.progressBarToday).performClick(); // the gauge
        screen.pause().stop().destroy();
        assertStartsBatteryServiceFor(device);
    }

    @Test
    public void voiceCommandReadsTheSavedHeadset() throws Exception {
        BluetoothDevice device = Bt.savedHeadset(app);
        // Only created, with the VOICE_COMMAND action.
        Robolectric.buildActivity(NoBTActivity.class, new Intent("android.intent.action.VOICE_COMMAND")).create();
        assertStartsBatteryServiceFor(device);
    }

    @Test
    public void mainWidgetBatteryButtonReadsTheSavedHeadset() throws Exception {
        BluetoothDevice device = Bt.savedHeadset(app);
        // A main widget hosted with layout widgetmain; its battery button must be visible, read
        // Check battery and start a read when pressed.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(InfoWidget.class, R.layout.widgetmain);
        TextView button = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.txtNotifBat);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Check battery", button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStartsBatteryServiceFor(device);
    }

    /** What BatteryBTService sends to the widget: progress, or the level that it has stored. */
    private void reply(String extra, int value) {
        // A level uses 7576 and progress uses 7577; a level is stored first, so it is already in
        // the preferences when the broadcast is handled.
        int message = extra.equals("level") ? 7576 : 7577;
        if (message == 7576)
            prefs.edit().putInt("levelBT", value).commit();
        app.sendBroadcast(new Intent("mag.com.battery.level").putExtra("btMessage", message).putExtra(extra, value));
        // Lets the widget's receiver handle the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smallWidgetEndsEachReadingAndReadsAgain() throws Exception {
        BluetoothDevice device = Bt.savedHeadset(app);
        // The level stored before any read, which the new widget must show.
        prefs.edit().putInt("levelBT", 55).commit();
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(InfoWidgetBatsmall.class, R.layout.widgetsmall);
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals("55%", ((TextView) view.findViewById(R.id.textProcent)).getText().toString());
        // The widget's own tap action, sent straight to its provider.
        Intent tap = new Intent(app, InfoWidgetBatsmall.class).setAction("ActionReceiversmBarety");
        app.sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertStartsBatteryServiceFor(device);
        // While progress arrives the bar shows and the button hides; a level then shows 70% and
        // swaps them back.
        reply("progress", 40);
        assertEquals(View.VISIBLE, view.findViewById(R.id.progressBattNotif).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.txtNotifBat).getVisibility());
        reply("level", 70);
        assertEquals("70%", ((TextView) view.findViewById(R.id.textProcent)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.progressBattNotif).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.txtNotifBat).getVisibility());

        // A second tap after the level must start another read.
        app.sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertStartsBatteryServiceFor(device);
    }
}
