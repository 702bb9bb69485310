/*
 * Builds the booster screen: a rotary control whose percentage is saved through BoosterService and
 * announced by broadcast, an on/off switch that stops and restarts BoosterService, a mixer/player
 * mode switch on Android P and later, an equalizer shortcut when the device has one, and two seek
 * bars bound to the Bluetooth SCO and music stream volumes. onCreateView wires all of this and
 * registers two receivers that move the rotor to the "boost" value kept in default shared
 * preferences. onDestroyView unregisters those receivers. onResume restores the switches from
 * preferences and rereads both volumes. The keys "boost", "bstart", "bboost" and "bmixser" carry
 * state between this fragment and other components.
 */
package blue.music.com.mag.btmusic;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import blue.music.com.mag.btmusic.booster.BoostWidget;
import blue.music.com.mag.btmusic.booster.BoosterService;
import blue.music.com.mag.btmusic.booster.RotorView;
import blue.music.com.mag.btmusic.tws.TWSService;

public class BoostFragment extends Fragment {


    /**
     * Both receivers are created in onCreateView and read "boost" to reposition the rotor, one on
     * InfoWidget.actionBoosterM and the other on actionBoosterP. They are kept in fields so
     * onDestroyView can unregister them.
     */
    BroadcastReceiver auxBoostReceiver;
    BroadcastReceiver boostChangeReceiver;
    App app = App.getInstance();

    /**
     * Set only by detectEqualizer, and never reset to false. It decides whether the equalizer row
     * is shown.
     */
    boolean equalizerAvailable = false;
    /**
     * Mirrors the "bstart" preference and becomes true once the user accepts the warning. While it
     * is false, every switch-on shows the warning again.
     */
    boolean boosterStarted = false;
    private int boostStep = 0;
    /**
     * Passed together with boostStep to BoosterService.saveBoost. The rotor listener sets it to
     * the rotor's percentage.
     */
    private int boostPercent = 0;
     private Vibrator vibrator = null;
    /**
     * Cached stream levels are filled by readVolumes and by user seek bar moves. applyBtVolume and
     * applyVolume push them to AudioManager.
     */
    private int btVolume = 0;
    private int btMaxVolume = 0;
    private int volumeMax = 0;
    private int systemVolume = 0;

    /**
     * Asks the user to confirm boosting. OK stores "bstart" with a synchronous commit and sets
     * boosterStarted, so later switch-ons skip the dialog. Cancel unchecks the boost switch, and
     * that switch's listener then stops the service and saves "bboost" as false.
     */
    private void showBoostWarning(final Context context) {

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefs.putBoolean("bstart", true);
                prefs.commit();
                boosterStarted = true;
                // Turning the switch off and back on runs its listener twice. The off path stops
                // the service, and the on path restarts it, this time without another warning
                // because boosterStarted is now true.
                Switch switch3 = (Switch) getActivity().findViewById(R.id.switch_boost);
                switch3.setChecked(false);
                SystemClock.sleep(200);
                switch3.setChecked(true);
            }
        };

        final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Switch switch3 = (Switch) getActivity().findViewById(R.id.switch_boost);
                switch3.setChecked(false);
            }
        };

        AlertDialog.Builder builder;
        // Tries the app's full dialog theme first. On any exception it falls back to a
        // default-themed builder.
        try {
            builder = new AlertDialog.Builder(getActivity(), R.style.BoosterFulltDialog);
        }
        catch(Exception e){
            e.printStackTrace();
            builder = new AlertDialog.Builder(getActivity());
        }

        getString(R.string.messag1);


        // The second setTitle replaces the blank title with the system alert title.
        builder.setTitle("  ")
                .setMessage(R.string.warning)
                .setTitle(android.R.string.dialog_alert_title)
                .setNegativeButton(android.R.string.cancel,
                        negativeListener)
                .setPositiveButton(android.R.string.ok,
                        positiveListener)
                // the back key declines the warning as Cancel does
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                })
                .create();
        builder.show();

    }



    /**
     * Called for every rotor change. It persists the current step and percent through
     * BoosterService.saveBoost, then broadcasts InfoWidget.actionBoosterUpdate so listeners can
     * refresh.
     */
    private void notifyBoostChanged() {
        BoosterService.saveBoost(boostStep, boostPercent, getActivity());
        Intent refresh = new Intent(InfoWidget.actionBoosterUpdate);
        getActivity().sendBroadcast(refresh);
    }


    TextView percentText;
    RotorView rotorView;

    /**
     * Asks the system for an audio effect control panel for this package's music content. If
     * launching throws, for example when no activity handles the action, it opens sound settings,
     * shows a toast and hides the equalizer row for this view.
     */
    private void openEqualizer() {

        try {
            Intent effects = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            effects.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getActivity().getPackageName());
            effects.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            getActivity().startActivityForResult(effects, 0);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_SOUND_SETTINGS);
            startActivity(intent);
            Toast.makeText(getActivity(), "No system equalizer found", Toast.LENGTH_SHORT).show();
            LinearLayout eQ_lay = (LinearLayout) rootView.findViewById(R.id.eQ_lay);
            eQ_lay.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the current and maximum levels of the SCO stream and the music stream. Callers must
     * run it before sizing the seek bars, since the bars use these values as max and progress.
     */
    public void readVolumes() {
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // stream 6 is the Bluetooth SCO stream
        btVolume = am.getStreamVolume(6);
        btMaxVolume = am.getStreamMaxVolume(6);

        volumeMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        systemVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

    }

    /**
     * Restores the switches from preferences: the mixer switch (default true) with its matching
     * label, the boost switch from "bboost" (default false), and boosterStarted from "bstart".
     * Views are looked up through the activity, so the fragment's layout must already be attached.
     * setChecked fires a switch listener when the state changes, so restoring "bboost" as true
     * onto an unchecked switch restarts the service. Returns the stored boost, default 0.
     */
    protected int loadSettings(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int localBoost = prefs.getInt("boost", 0);
        boosterStarted = prefs.getBoolean("bstart", false);
        boolean mixserOn = prefs.getBoolean("bmixser", true);

        Switch switch3 = null;
        switch3 = (Switch) getActivity().findViewById(R.id.switchfrgMix);
        switch3.setChecked(mixserOn);
        String strboost = context.getString(R.string.strboost2);
        if(!mixserOn){
            strboost = context.getString(R.string.strboost1);
        }
        switch3.setText(strboost);

        boolean localBoostOn = prefs.getBoolean("bboost", false);
        switch3 = (Switch) getActivity().findViewById(R.id.switch_boost);
        switch3.setChecked(localBoostOn);

        return localBoost;
    }

    /**
     * Uses apply, so the write to "bboost" is asynchronous. loadSettings reads it on the next
     * resume.
     */
    protected void saveBoostState(Context context, boolean change){
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("bboost",change );
        prefs.apply();
    }

    /**
     * Moves the BT bar to btVolume and sets stream 6 to that level. Flags 5 combine FLAG_SHOW_UI
     * (1) and FLAG_PLAY_SOUND (4). The ADJUST_SAME call then shows the volume panel without
     * changing the level. Any exception is logged and ignored.
     */
    public void applyBtVolume(){
        try {
            AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            SeekBar sbar = (SeekBar) rootView.findViewById(R.id.seekBarBT);
            sbar.setProgress(btVolume);
            am.setStreamVolume(6, btVolume, 5);
            am.adjustStreamVolume(6,
                    AudioManager.ADJUST_SAME,
                    AudioManager.FLAG_SHOW_UI);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does the same as applyBtVolume for STREAM_MUSIC, using systemVolume and the media seek bar.
     */
    public void applyVolume(){
        try {
            AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            SeekBar sbar = (SeekBar) rootView.findViewById(R.id.seekBarVolume);
            sbar.setProgress(systemVolume);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, 5);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_SAME,
                    AudioManager.FLAG_SHOW_UI);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Assigned in onCreateView. onResume, openEqualizer, applyVolume, applyBtVolume and the mixer
     * listener look up views through it.
     */
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Raises the priority of the calling thread, which is the one running onCreateView, to
        // urgent audio.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        App.btmusicFlagD = false;
        rootView = inflater.inflate(R.layout.frg_boost, container, false);
        // enable the audio effect receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ComponentName component = new ComponentName(getActivity(), AudioEffectReceiver.class);
            getActivity().getPackageManager().setComponentEnabledSetting(
                    component,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            );
        }
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        percentText = (TextView) rootView.findViewById(R.id.textprocent);
        // If detection throws, equalizerAvailable stays false and the row below is hidden.
        try {
            detectEqualizer();
        }catch(Exception mE){
            mE.printStackTrace();
        }


        LinearLayout eQ_lay = (LinearLayout)rootView.findViewById(R.id.eQ_lay);
        if (equalizerAvailable) {
            eQ_lay.setVisibility(View.VISIBLE);
            eQ_lay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openEqualizer();
                }
            });
        } else {
            eQ_lay.setVisibility(View.GONE);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored boost, default 0, sets the rotor's starting position further down.
        int localBoost = prefs.getInt("boost", 0);



        // Screen metrics must be initialised before app.scaleToPixels sizes the rotor.
        app.initScreenMetrics(getActivity());
        final RelativeLayout top1 = (RelativeLayout) rootView.findViewById(R.id.top1);

        final Switch switch3 = (Switch) rootView.findViewById(R.id.switch_boost);
        // When checked, it shows the warning if it was not yet accepted, enables rotor touch,
        // saves "bboost" as true, and stops then starts BoosterService so the service restarts
        // with current settings. When unchecked, it stops the boost and the service, saves false
        // and disables rotor touch. Exceptions are logged so a failing service call does not
        // escape the listener.
        switch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (isChecked) {
                        // The dialog is non-blocking, so the service starts right away. If the
                        // user cancels, the negative listener unchecks the switch and the else
                        // branch stops it again.
                        if (!boosterStarted) showBoostWarning(getActivity());
                        rotorView.setTouchEnabled(1);
                        switch3.setText(getString(R.string.onoff1));
                        saveBoostState( getActivity(), true);
                        BoosterService.stopBoost();
                        getActivity().stopService(new Intent(getActivity(), BoosterService.class));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getActivity().startService(new Intent(getActivity(), BoosterService.class));
                        } else {
                            getActivity().startService(new Intent(getActivity(), BoosterService.class));
                        }
                    } else {
                        BoosterService.stopBoost();
                        saveBoostState( getActivity(), false);
                        getActivity().stopService(new Intent(getActivity(), BoosterService.class));
                        rotorView.setTouchEnabled(0);
                        switch3.setText(getString(R.string.onoff2));
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Below P the mix layout keeps its layout-defined visibility and gets no listener. On P
        // and later, checking the switch stores "bmixser" as true with the player icon and the
        // strboost2 label. Unchecking stores false with the mixer icon and the strboost1 label.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){LinearLayout layoutMix = (LinearLayout) rootView.findViewById(R.id.layoutMix);
            layoutMix.setVisibility(View.VISIBLE);
            final Switch s1 = (Switch) rootView.findViewById(R.id.switchfrgMix);
            s1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        prefs.putBoolean("bmixser", true);
                        prefs.apply();
                        ImageView imageMixser = (ImageView) rootView.findViewById(R.id.imageMixser);
                        imageMixser.setImageResource(R.mipmap.ic_player);
                        s1.setText(getActivity().getString(R.string.strboost2) );
                    } else {
                        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        prefs.putBoolean("bmixser", false);
                        prefs.apply();

                        ImageView imageMixser = (ImageView) rootView.findViewById(R.id.imageMixser);
                        imageMixser.setImageResource(R.mipmap.ic_mixer);

                        s1.setText(getActivity().getString(R.string.strboost1));
                    }
                }
            });}



        // Refreshes the home screen boost widget whenever this view is created.
        BoostWidget.updateBoostWidget(getActivity());


        // The rotor is built in code from stator and rotor drawables, 400 scaled units square, and
        // centred in top1.
        rotorView = new RotorView(getActivity(), R.drawable.stator7, R.drawable.rotorn, app.scaleToPixels(400), app.scaleToPixels(400));


        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        top1.addView(rotorView, layoutParams);

        // At this point the switch shows its layout state, because loadSettings runs later in
        // onResume. Changes made there update rotor touch through the switch listener.
        if (switch3.isChecked()) {
            rotorView.setTouchEnabled(1);
        } else {
            rotorView.setTouchEnabled(0);
        }

        rotorView.setRotorPercentage(localBoost);

        // Both receivers do the same work: they reread "boost" and move the rotor. They differ
        // only in the action they listen for.
        boostChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int localBoost = prefs.getInt("boost", 0);
                rotorView.setRotorPercentage(localBoost);
            }
        };
        // Any exception from unregisterReceiver is logged and ignored before the receiver is
        // registered.
        if (boostChangeReceiver != null) {
            try {
                getActivity().unregisterReceiver(boostChangeReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(InfoWidget.actionBoosterP);
        getActivity().registerReceiver(boostChangeReceiver, filter);

        auxBoostReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int localBoost = prefs.getInt("boost", 0);
                rotorView.setRotorPercentage(localBoost);
            }
        };
        if (auxBoostReceiver != null) {
            try {
                getActivity().unregisterReceiver(auxBoostReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        filter = new IntentFilter();
        filter.addAction(InfoWidget.actionBoosterM);
        getActivity().registerReceiver(auxBoostReceiver, filter);
        // Posts the work to percentText's handler so it runs on the UI thread. Each change stores
        // the percent, saves and broadcasts it, and vibrates for 40 ms on multiples of five. For
        // example, 35 vibrates and 36 does not. Each update ends with a 50 ms sleep.
        rotorView.setRotorListener(new RotorView.RotorListener() {
            @Override
            synchronized public void onRotorChanged(final int percent) {

                percentText.post(new Runnable() {
                    public void run() {
                        boostPercent = percent;

                        notifyBoostChanged();
                        if(boostPercent % 5 == 0) {
                            vibrator.vibrate(40);
                        }

                        SystemClock.sleep(50);

                    }
                });
            }
        });

        // Clears TWSService.popupLaunched before opening the system sound settings. Failures are
        // only logged.
        ImageView imageVolume = (ImageView) rootView.findViewById(R.id.imageVolume);
        imageVolume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    TWSService.popupLaunched = false;
                    Intent popup = new Intent();
                    popup.setAction(Settings.ACTION_SOUND_SETTINGS);
                    startActivity(popup);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Applies the progress that the user set, by a tap or a drag; the bars' own updates from
        // applyBtVolume and applyVolume are not from the user.
        SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                if (seekBar.getId() == R.id.seekBarBT) {
                    btVolume = progress;
                    applyBtVolume();
                } else {
                    systemVolume = progress;
                    applyVolume();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        ((SeekBar) rootView.findViewById(R.id.seekBarBT)).setOnSeekBarChangeListener(volumeListener);
        ((SeekBar) rootView.findViewById(R.id.seekBarVolume)).setOnSeekBarChangeListener(volumeListener);


        // Sizes both bars from the freshly read volumes. These setProgress calls are not from the
        // user, so the shared listener returns early and writes no volume.
        readVolumes();

        SeekBar sbar = (SeekBar) rootView.findViewById(R.id.seekBarBT);
        sbar.setMax(btMaxVolume);
        sbar.setProgress(btVolume);

        SeekBar sbarmedia = (SeekBar) rootView.findViewById(R.id.seekBarVolume);
        sbarmedia.setMax(volumeMax);
        sbarmedia.setProgress(systemVolume);

        return rootView;
    }

    /**
     * Unregisters both receivers separately, logging any exception, such as one for a receiver
     * that is not registered, so that super.onDestroyView always runs.
     */
    @Override
    public void onDestroyView() {
        try{
            if (auxBoostReceiver != null) {
                getActivity().unregisterReceiver(auxBoostReceiver);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            if (boostChangeReceiver != null) {
                getActivity().unregisterReceiver(boostChangeReceiver);
            }
        }catch(Exception e){
                e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Restores the switch states, then resizes both bars to the current stream maxima and levels,
     * which may have changed while the screen was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadSettings(getActivity());
        readVolumes();
        SeekBar sbar = (SeekBar) rootView.findViewById(R.id.seekBarBT);
        sbar.setMax(btMaxVolume);
        sbar.setProgress(btVolume);

        SeekBar sbarVol = (SeekBar) rootView.findViewById(R.id.seekBarVolume);
        sbarVol.setMax(volumeMax);
        sbarVol.setProgress(systemVolume);
    }


    /**
     * Scans every effect the platform reports and sets equalizerAvailable if any type equals the
     * equalizer type UUID. An empty array leaves the flag unchanged.
     */
    public void detectEqualizer() {

        AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
        for (int i = 0; i < effects.length; i++) {
            if ( effects[i].type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                equalizerAvailable = true;
            }
            // the other effect types are checked but not used
            if (!effects[i].type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)
                    && !effects[i].type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                effects[i].type.equals(AudioEffect.EFFECT_TYPE_ENV_REVERB);
            }
        }
    }
}
