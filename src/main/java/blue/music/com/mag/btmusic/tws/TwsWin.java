/*
 * Dialog-styled activity pinned near the bottom of the screen that shows battery levels for the
 * left and right earbuds and their case, plus a device name, from broadcasts with action
 * "mag.com.battery.tws". onCreate applies the saved theme, sets lock-screen and screen-on window
 * flags, wires the settings and close buttons, and registers the battery receiver, which onDestroy
 * unregisters. Each matching broadcast updates the case picture, may play one of two sounds, and
 * fills in the battery icons and percentages. It closes the window when the devices report as not
 * connected.
 */
package blue.music.com.mag.btmusic.tws;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import blue.music.com.mag.btmusic.MainActivity;
import blue.music.com.mag.btmusic.R;

public class TwsWin extends Activity {

    /**
     * Set true in onCreate and onStart and false only in onDestroy, so it stays true while the
     * activity is stopped but not yet destroyed.
     */
    public static boolean visible;
    String leDeviceName;
    private BroadcastReceiver batteryReceiver;
    boolean pairing;
    /**
     * Gates the case sounds so each plays once per transition. It starts true, is cleared when m1
     * plays and is set again when m2 plays, so the two sounds alternate instead of repeating on
     * every broadcast.
     */
    boolean caseSoundArmed = true;

    /**
     * Walks the chain of ContextWrapper base contexts until it reaches an Activity. Returns null
     * for null input, or for a chain that ends in a context that is neither a wrapper nor an
     * activity.
     */
    public static Activity getActivity(Context cont) {
        if (cont == null) {
            return null;
        } else if (cont instanceof Activity) {
            return (Activity) cont;
        } else if (cont instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) cont).getBaseContext());
        }
        return null;
    }

    // a level of 127 marks an unknown value
    private Drawable getBatteryDrawable(int lev, boolean charging) {
        // Levels are bucketed by integer division by 10, which truncates toward zero. 100 gives 10
        // and the full icon, 65 gives 6 and the 60 icon, 25 gives 2 and the 20 icon, and -5 gives
        // 0 and also the 20 icon. Values from 110 to 126, or -10 and below, fall to the default
        // unknown icon. The charging flag only picks the charging variant of the same bucket.
        if (lev != 127)
            switch (lev / 10) {
                default:
                    return getResources().getDrawable(R.drawable.ic_battery_unknown);
                case 10:
                    if (!charging) {
                        return getResources().getDrawable(R.drawable.ic_battery_100);
                    } else {
                        return getResources().getDrawable(R.drawable.ic_battery_charging_100);
                    }
                case 9:
                    if (!charging) {
                        return getResources().getDrawable(R.drawable.ic_battery_90);
                    } else {
                        return getResources().getDrawable(R.drawable.ic_battery_charging_90);
                    }
                case 8:
                    if (!charging) {
                        return getResources().getDrawable(R.drawable.ic_battery_80);
                    } else {
                        return getResources().getDrawable(R.drawable.ic_battery_charging_80);
                    }
                case 6:
                case 7:
                    if (!charging) {
                        return getResources().getDrawable(R.drawable.ic_battery_60);
                    } else {
                        return getResources().getDrawable(R.drawable.ic_battery_charging_60);
                    }
                case 5:
                    if (!charging) {
                        return getResources().getDrawable(R.drawable.ic_battery_50);
                    } else {
                        return getResources().getDrawable(R.drawable.ic_battery_charging_50);
                    }
                case 3:
                case 4:
                    if (!charging) {
                        return getResources().getDrawable(R.drawable.ic_battery_30);
                    } else {
                        return getResources().getDrawable(R.drawable.ic_battery_charging_30);
                    }
                case 0:
                case 1:
                case 2:
                    if (!charging) {
                        return getResources().getDrawable(R.drawable.ic_battery_20);
                    } else {
                        return getResources().getDrawable(R.drawable.ic_battery_charging_20);
                    }
            }
        else {
            return getResources().getDrawable(R.drawable.ic_battery_unknown);
        }
    }

    /**
     * Defaults to 0 when the preference is unset; onCreate treats only 0 and 1 as known themes.
     */
    private int getThemeIndex(Context c) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        return pref.getInt("myatheme", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any index other than 0 or 1 leaves the activity's manifest theme in place. The theme
        // must be set before setContentView to affect the inflated layout.
        switch (getThemeIndex(this)) {
            case 0:
                setTheme(R.style.FullHeightDialog);
                break;
            case 1:
                setTheme(R.style.FullHeightDialogDark);
                break;
        }

        setContentView(R.layout.tws_window);

        Window win = getWindow();
        // Anchoring to the bottom makes lp.y an offset upward from the bottom edge, here 60
        // pixels.
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.y = 60;
        win.setAttributes(lp);

        visible = true;

        // getActivity(this) returns this activity itself, so the flags go on this window: show
        // over the lock screen, dismiss the keyguard, turn the screen on and keep it on.
        TwsWin.getActivity(this).getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        try {
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
            batteryReceiver = null;
        }

        final Context twsWin = this;

        // The settings icon opens MainActivity in a new task with action "mag.position" and
        // "keystart" 3, then closes the popup.
        ImageView set = findViewById(R.id.imgSetting);
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(twsWin, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("mag.position");
                intent.putExtra("keystart", 3);
                startActivity(intent);
                finish();
            }
        });

        ImageView close = findViewById(R.id.imageClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing stores "pop_upWin" as false before finishing this instance.
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(twsWin);
                SharedPreferences.Editor e = pref.edit();
                e.putBoolean("pop_upWin", false);
                e.apply();
                Toast.makeText(TwsWin.this, getString(R.string.tws0), Toast.LENGTH_LONG).show();
                finish();
            }
        });

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts whose "btTWSMessage" extra is missing or differs from 4576 are
                // ignored. In a matching one, missing levels read as 0 and missing flags as false.
                final int message = intent.getIntExtra("btTWSMessage", 0);

                if (message == 4576) {
                    final int levelRight = intent.getIntExtra("levelR", 0);
                    final int levelLeft = intent.getIntExtra("levelL", 0);
                    final int levelCase = intent.getIntExtra("levelC", 0);
                    final boolean statRight = intent.getBooleanExtra("statR", false);
                    final boolean statLeft = intent.getBooleanExtra("statL", false);
                    final boolean statCase = intent.getBooleanExtra("statC", false);
                    final boolean connected = intent.getBooleanExtra("caseStat", false);
                    final int caseOpen = intent.getIntExtra("caseParam", 0x00);
                    pairing = intent.getBooleanExtra("pairDev",false);

                    // Below Android O_MR1 the lock-screen and screen-on flags are re-added on
                    // every update.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                        TwsWin.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    }

                    ImageView imageCase = findViewById(R.id.podCaseImg);
                    // Only bits 0 and 3 of "caseParam" are tested. 0x08 or 0x0A (bit 3 set, bit 0
                    // clear) picks a picture from the left and right status flags, 0x09 shows
                    // case0, and 0x00 or 0x01 leaves the picture unchanged.
                    if ((caseOpen & 0x9) == 0x8) {
                        // The four status combinations are exclusive, so exactly one of the case1
                        // to case4 pictures is set; only the both-true case plays a sound.
                        if (statLeft & statRight) {
                            imageCase.setImageResource(R.drawable.case1);
                            if (caseSoundArmed) {
                                caseSoundArmed = false;
                                // playSound runs on a separate thread, so MediaPlayer creation
                                // happens off the thread delivering the broadcast.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playSound(twsWin, R.raw.m1);
                                    }
                                }).start();
                            }
                        }
                        if (!statRight & statLeft) {
                            imageCase.setImageResource(R.drawable.case2);
                        }
                        if (!statLeft & statRight) {
                            imageCase.setImageResource(R.drawable.case3);
                        }
                        if (!statLeft & !statRight) {
                            imageCase.setImageResource(R.drawable.case4);
                        }
                    }
                    if ((caseOpen & 0x9) == 0x9) {
                        imageCase.setImageResource(R.drawable.case0);
                        if (!caseSoundArmed) {
                            caseSoundArmed = true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    playSound(twsWin, R.raw.m2);
                                }
                            }).start();
                        }
                    }



                    // The name is shown whether or not the devices report as connected.
                    leDeviceName = intent.getStringExtra("leName");

                    TextView podLeft = findViewById(R.id.leftPodText);
                    TextView podRight = findViewById(R.id.rightPodText);
                    TextView podCase = findViewById(R.id.podCaseText);
                    TextView textName = findViewById(R.id.textNameLE);
                    textName.setText(leDeviceName);
                    // When connected, each icon and percentage follows its own level, with 127
                    // shown as "?" and the unknown icon. For example, levelLeft 85 while charging
                    // gives the charging 80 icon and "85%".
                    if (connected) {
                        ImageView imageL = findViewById(R.id.imgBatL);
                        imageL.setImageDrawable(getBatteryDrawable(levelLeft, statLeft));

                        ImageView imageR = findViewById(R.id.imgBatR);
                        imageR.setImageDrawable(getBatteryDrawable(levelRight, statRight));

                        ImageView imageCas = findViewById(R.id.imgBatCas);
                        imageCas.setImageDrawable(getBatteryDrawable(levelCase, statCase));

                        if (levelLeft != 127) {
                            podLeft.setText("" + levelLeft + "%");
                        } else {
                            podLeft.setText("?");
                        }

                        if (levelRight != 127) {
                            podRight.setText("" + levelRight + "%");
                        } else {
                            podRight.setText("?");
                        }

                        if (levelCase != 127) {
                            podCase.setText("" + levelCase + "%");
                        } else {
                            podCase.setText("?");
                        }

                    } else {
                        // When not connected, all three icons are forced to unknown and the texts
                        // are blanked, then the window closes. The case picture chosen above is
                        // still applied first.
                        ImageView imageL = findViewById(R.id.imgBatL);
                        imageL.setImageDrawable(getBatteryDrawable(127, statLeft));

                        ImageView imageR = findViewById(R.id.imgBatR);
                        imageR.setImageDrawable(getBatteryDrawable(127, statRight));

                        ImageView imageCas = findViewById(R.id.imgBatCas);
                        imageCas.setImageDrawable(getBatteryDrawable(127, statCase));

                        podLeft.setText(" ");
                        podRight.setText(" ");
                        podCase.setText(" ");

                        finish();
                    }
                }
            }
        };
        // The receiver stays registered for the life of this instance, from onCreate until
        // onDestroy, so updates keep arriving while the activity is stopped.
        IntentFilter intF = new IntentFilter();
        intF.addAction("mag.com.battery.tws");
        registerReceiver(batteryReceiver, intF);
    }

    @Override
    protected void onDestroy() {
        // Cleared before unregistering. A failure to unregister is printed and does not stop
        // super.onDestroy from running.
        visible = false;
        try {
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Plays a short sound and releases its player when it ends.
     */
    public static void playSound(Context context, int sound) {
        // MediaPlayer.create returns a player that is already prepared, so start can follow
        // directly. The completion listener is the only place this player is released.
        MediaPlayer player = MediaPlayer.create(context, sound);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
