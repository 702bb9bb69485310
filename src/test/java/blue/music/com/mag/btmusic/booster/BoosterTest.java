/*
 * Tests the volume booster. It covers the boost switch and its one-time warning, the dial and
 * notification buttons that set the level, the LoudnessEnhancer that BoosterService keeps in a
 * static field, the media-volume bar, the home-screen widget and following a player's audio
 * session. Robolectric records startService calls without running the service, so tests that need
 * it build BoosterService directly. Levels are checked in the shared preferences and in the
 * enhancer's target gain.
 */
package blue.music.com.mag.btmusic.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import blue.music.com.mag.btmusic.InfoWidget;
import blue.music.com.mag.btmusic.MainActivity;
import blue.music.com.mag.btmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoosterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private MainActivity openBoosterPanel() {
        // The action mag.position with keystart 4 is the intent the widget test expects, and it
        // opens the booster panel.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent("mag.position").setClass(app, MainActivity.class).putExtra("keystart", 4)).setup().get();
    }

    private String notifiedLevel() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the level text from the notification posted under 131 by inflating its
        // RemoteViews.
        return ((TextView) shadowOf(nm).getNotification(131).contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.textBoosterVol)).getText().toString();
    }

    private String startedService() {
        Intent last = null;
        // Drains the queue of started services and returns the class of the last one, or null when
        // none was started.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            last = next;
        return last == null ? null : last.getComponent().getClassName();
    }

    @Test
    public void boostSwitchWarnsOnceAndTheDialSetsTheGain() {
        MainActivity activity = openBoosterPanel();
        startedService();
        Switch boost = activity.findViewById(R.id.switch_boost);
        boost.setChecked(true);
        assertEquals(BoosterService.class.getName(), startedService());
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // Accepting the warning must store bstart true. After switching off and on again, no
        // dialog may appear.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("bstart", false));
        ShadowDialog.reset();
        boost.setChecked(false);
        boost.setChecked(true);
        assertNull(ShadowDialog.getLatestDialog());

        // The switch only recorded a start request, so the service is built here to create the
        // enhancer the dial drives.
        Robolectric.buildService(BoosterService.class).create().startCommand(0, 1);
        ViewGroup top = activity.findViewById(R.id.top1);
        RotorView dial = (RotorView) top.getChildAt(top.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        float x = dial.getWidth() / 2f;
        // Scrolls with the pointer moving from y 20 to y 0 and a distance of 20 px. This must set
        // boost 50 and a target gain of 4000 millibels.
        dial.onScroll(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0),
                MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 0, 0), 0, 20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, prefs.getInt("boost", 0));
        assertEquals(4000f, BoosterService.loudnessEnhancer.getTargetGain(), 0f);
    }

    @Test
    public void backKeyOnTheFirstWarningTurnsTheBoostOff() {
        Switch boost = openBoosterPanel().findViewById(R.id.switch_boost);
        boost.setChecked(true);
        ShadowDialog.getLatestDialog().cancel(); // the back key
        shadowOf(Looper.getMainLooper()).idle();
        // Backing out of the first warning must undo everything: the switch unchecks, bboost is
        // stored false and BoosterService is stopped.
        assertFalse(boost.isChecked());
        assertFalse(prefs.getBoolean("bboost", true));
        assertEquals(BoosterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationButtonsStepTheLevel() {
        ReflectionHelpers.setStaticField(BoosterService.class, "appContext", null); // a new process
        // The service must read the level 37 from the preferences when it starts.
        prefs.edit().putInt("boost", 37).commit();
        Robolectric.buildService(BoosterService.class).create().startCommand(0, 1);
        assertEquals("37", notifiedLevel());

        // From 37 the plus action gives 40, and the minus action then gives 35. The notification
        // text follows each change.
        app.sendBroadcast(new Intent(InfoWidget.actionBoosterP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, prefs.getInt("boost", 0));
        assertEquals("40", notifiedLevel());

        app.sendBroadcast(new Intent(InfoWidget.actionBoosterM));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35, prefs.getInt("boost", 0));
        assertEquals("35", notifiedLevel());

        // From 5 the minus action must reach 0 and set the enhancer's gain to 0.
        prefs.edit().putInt("boost", 5).commit();
        app.sendBroadcast(new Intent(InfoWidget.actionBoosterM));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("boost", -1));
        assertEquals(0f, BoosterService.loudnessEnhancer.getTargetGain(), 0f);
    }

    @Test
    public void eachStartReleasesTheEnhancerItReplaces() {
        ServiceController<BoosterService> service = Robolectric.buildService(BoosterService.class).create();
        LoudnessEnhancer first = BoosterService.loudnessEnhancer;
        service.startCommand(0, 1);
        // Methods of a released AudioEffect throw IllegalStateException. This shows the enhancer
        // made by create was released when startCommand replaced it.
        assertThrows(IllegalStateException.class, first::hasControl); // released
    }

    @Test
    public void aTapOnTheMediaBarSetsTheMusicVolume() {
        SeekBar bar = openBoosterPanel().findViewById(R.id.seekBarVolume);
        // A point 80% along the track between the paddings. Down and up 50 ms apart make a tap.
        float x = bar.getPaddingLeft() + 0.8f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The music stream volume must land on the same fraction of its maximum, rounded.
        assertEquals(Math.round(0.8f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private int widgetIcon(int id) {
        ImageView icon = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.img_boost_widget);
        // Returns the resource id the widget's boost icon was loaded from, so the on and off icons
        // can be told apart.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetFollowsTheServiceAndOpensTheBoosterPanel() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BoostWidget.class, R.layout.widget_boost);
        ServiceController<BoosterService> service = Robolectric.buildService(BoosterService.class).create();
        // Creating the service must switch the widget to the on icon, and destroying it must
        // switch back to the off icon.
        assertEquals(R.mipmap.ic_boost_on_widget_round, widgetIcon(id));
        service.destroy();
        assertEquals(R.mipmap.ic_boost_widget_round, widgetIcon(id));

        // The widget's ActionShowBooster broadcast must open MainActivity with the booster panel's
        // intent.
        app.sendBroadcast(new Intent(app, BoostWidget.class).setAction("ActionShowBooster"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("mag.position", open.getAction());
        assertEquals(4, open.getIntExtra("keystart", 0));
    }

    /** Robolectric's audio: the session each loudness enhancer is made for. */
    @Implements(LoudnessEnhancer.class)
    public static class SessionRecorder {
        /**
         * Static, so entries pile up for as long as the class is loaded. Tests read only the
         * newest entry.
         */
        static final List<Integer> sessions = new ArrayList<>();

        @Implementation
        protected void __constructor__(int audioSession) {
            sessions.add(audioSession);
        }
    }

    @Test
    @Config(shadows = SessionRecorder.class)
    public void enhancerFollowsThePlayersSession() {
        openBoosterPanel();
        // With bmixser on, the service is expected to follow sessions that players announce.
        prefs.edit().putBoolean("bmixser", true).commit();
        Robolectric.buildService(BoosterService.class).create().startCommand(0, 1);
        // A player opening session 42 must be stored as audioSession and get a new enhancer on
        // that session.
        app.sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 42).putExtra(AudioEffect.EXTRA_PACKAGE_NAME, "player"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, prefs.getInt("audioSession", 0));
        assertEquals(Integer.valueOf(42), SessionRecorder.sessions.get(SessionRecorder.sessions.size() - 1));

        // Closing the session resets audioSession to 0 and builds the enhancer on session 0 again.
        app.sendBroadcast(new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 42));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("audioSession", -1));
        assertEquals(Integer.valueOf(0), SessionRecorder.sessions.get(SessionRecorder.sessions.size() - 1));
    }
}
