/*
 * Shows the state of nearby wireless earbuds that TWSService broadcasts, and lets the user change
 * the settings that service reads. onCreateView loads the saved settings, starts or stops the
 * service to match them and wires every switch and button. onStart registers a receiver that
 * redraws battery icons, case image, name, address and signal level from each broadcast, and
 * gathers raw advertisement bytes for an e-mail report. Settings are kept in the default
 * SharedPreferences, written by saveSettings and by the scan switch. setMode highlights the chosen
 * mode, and showHelp keeps at most one help popup at a time.
 */
package blue.music.com.mag.btmusic;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import blue.music.com.mag.btmusic.tws.TWSService;
import blue.music.com.mag.btmusic.tws.TwsWin;
import blue.music.com.mag.btmusic.tws.TwsServiceStarter;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Fragment showing the battery and connection state of TWS earbuds reported by TWSService
 */

public class TwsFragment extends Fragment implements View.OnClickListener {

    /**
     * Created anew on each onStart; onDestroyView unregisters it.
     */
    private BroadcastReceiver statusReceiver;
    /**
     * Copy of the "startLEService" preference; only loadSettings sets it.
     */
    public boolean leServiceEnabled;
    public View rootView;
    /**
     * Hex dump of every distinct advertisement received since the view was created, one line per
     * frame; null until the first frame arrives.
     */
    private String reportText;
    /**
     * Last paired flag from a broadcast; decides whether the unpair button is shown.
     */
    boolean devicePaired = false;
    String deviceName;
    /**
     * Last non-empty address from a broadcast; the unpair button looks the device up by it, and an
     * empty address leaves it unchanged.
     */
    String deviceAddress = null;
    /**
     * Shared by showHelp and onDestroyView; set back to null whenever the popup is dismissed so
     * the next call builds a new one.
     */
    private PopupWindow helpPopup;
    private byte[] bleData = null;
    /**
     * Previous frame, compared with each new one so a repeated advertisement is not added to the
     * report twice.
     */
    private byte[] lastBleData = null;
    private boolean autoPair = false;
    private boolean popupWindowEnabled = true;
    private boolean notificationEnabled = true;
    /**
     * Selected mode, 0 to 2, saved under "modeAir".
     */
    private int mode = 0;
    TextView reportButton;
    TextView pairRemoveButton;

    /**
     * Each byte becomes two lowercase hex digits plus "h, ", so {0x07, 0x19} gives "07h, 19h, ".
     * Formatter treats a negative byte as unsigned, so -1 prints as "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte aByte : bytes) {
            result.append(String.format("%02x", aByte)).append("h, ");
        }
        return result.toString();
    }

    /**
     * Upper-cases only the first character, so "maker" becomes "Maker"; null or empty input gives
     * "".
     */
    private String capitalize(String string) {
        if (string == null || string.length() == 0) {
            return "";
        }
        char first = string.charAt(0);
        if (Character.isUpperCase(first)) {
            return string;
        } else {
            return Character.toUpperCase(first) + string.substring(1);
        }
    }

    /**
     * Picks a battery icon from a percentage: integer division by ten gives the bucket, so 57
     * gives 5 and the 50 icon, and 0 to 29 all give the 20 icon. Levels of 110 and above match no
     * case and fall through to the unknown icon, as does 127 in either charging state.
     */
    private Drawable batteryDrawable(int value, final boolean charging) {

        // 127 means the level is unknown
        if (value != 127) {
            value = value / 10;
        } else {
            return getResources().getDrawable(R.drawable.ic_battery_unknown);
        }
        if (!charging)
            switch (value) {
                case 0:
                case 1:
                case 2:
                    return getResources().getDrawable(R.drawable.ic_battery_20);
                case 3:
                case 4:
                    return getResources().getDrawable(R.drawable.ic_battery_30);
                case 5:
                    return getResources().getDrawable(R.drawable.ic_battery_50);
                case 6:
                case 7:
                    return getResources().getDrawable(R.drawable.ic_battery_60);
                case 8:
                    return getResources().getDrawable(R.drawable.ic_battery_80);
                case 9:
                    return getResources().getDrawable(R.drawable.ic_battery_90);
                case 10:
                    return getResources().getDrawable(R.drawable.ic_battery_100);
            }
        else
            switch (value) {
                case 0:
                case 1:
                case 2:
                    return getResources().getDrawable(R.drawable.ic_battery_charging_20);
                case 3:
                case 4:
                    return getResources().getDrawable(R.drawable.ic_battery_charging_30);
                case 5:
                    return getResources().getDrawable(R.drawable.ic_battery_charging_50);
                case 6:
                case 7:
                    return getResources().getDrawable(R.drawable.ic_battery_charging_60);
                case 8:
                    return getResources().getDrawable(R.drawable.ic_battery_charging_80);
                case 9:
                    return getResources().getDrawable(R.drawable.ic_battery_charging_90);
                case 10:
                    return getResources().getDrawable(R.drawable.ic_battery_charging_100);
            }

        return getResources().getDrawable(R.drawable.ic_battery_unknown);
    }

    /**
     * Needs rootView already inflated, since it looks up the scan switch. Uses the same keys and
     * defaults as saveSettings.
     */
    private void loadSettings(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        mode = settings.getInt("modeAir", 0);
        autoPair = settings.getBoolean("auto_Pair", false);
        popupWindowEnabled = settings.getBoolean("pop_upWin", true);
        notificationEnabled = settings.getBoolean("notifShow", true);
        leServiceEnabled = settings.getBoolean("startLEService", false);
        Switch startScan = (Switch) rootView.findViewById(R.id.switStartScan);
        // When enabled, the service is stopped and started again so it re-reads the settings;
        // Android O and later need startForegroundService, and any exception there is only logged.
        if (leServiceEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    getActivity().stopService(new Intent(getActivity().getApplicationContext(), TWSService.class));
                    getActivity().startForegroundService(new Intent(getActivity(), TWSService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                getActivity().stopService(new Intent(getActivity().getApplicationContext(), TWSService.class));
                getActivity().startService(new Intent(getActivity(), TWSService.class));
            }

        } else
            getActivity().stopService(new Intent(getActivity(), TWSService.class));
        // Runs before onCreateView attaches the switch listener, so this setChecked does not
        // restart the service or rewrite the preference a second time.
        startScan.setChecked(leServiceEnabled);
    }

    private void stopDiscovery() {
        BluetoothManager btManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();
        if (btAdapter != null && btAdapter.isDiscovering())
            btAdapter.cancelDiscovery();

    }

    /**
     * Any failure of the reflective lookup or call is only logged, so the caller gets no sign of
     * whether the bond was removed.
     */
    private void removeBond(BluetoothDevice remoteDevice) {
        try {
            // removeBond is a hidden API, so it is called via reflection
            Method m = remoteDevice.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(remoteDevice, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Avoids repeating the maker when the model string already begins with it, ignoring case:
     * maker "maker" and model "X1" give "Maker X1", while model "maker x1" gives just "Maker x1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    @Override
    public void onClick(View view) {

        // One listener serves every clickable view here; the id decides the action, and the id
        // checks do not overlap.
        int id = view.getId();

        if (id == R.id.imageHelp0) {
            // Each help icon first calls showHelp with show false to close any open popup, then
            // opens a new one with its own text.
            showHelp(getActivity(), "", false);
            showHelp(getActivity(), getActivity().getString(R.string.mode_tws), true);
        }

        if (id == R.id.imgHelpStart) {
            showHelp(getActivity(), "", false);
            showHelp(getActivity(), getActivity().getString(R.string.tws6), true);
        }

        if (id == R.id.imageHelp1) {
            showHelp(getActivity(), "", false);
            showHelp(getActivity(), getActivity().getString(R.string.fastpair), true);
        }

        if (id == R.id.imageHelp2) {
            showHelp(getActivity(), "", false);
            showHelp(getActivity(), getActivity().getString(R.string.tws8), true);
        }

        if (id == R.id.imageHelp3) {
            showHelp(getActivity(), "", false);
            showHelp(getActivity(), getActivity().getString(R.string.tws9), true);
        }

        if (id == R.id.imageHelp4) {
            showHelp(getActivity(), "", false);
            showHelp(getActivity(), getActivity().getString(R.string.tws7), true);
        }

        if (id == R.id.imageHelp5) {
            showHelp(getActivity(), "", false);
            showHelp(getActivity(), getActivity().getString(R.string.tws10), true);
        }

        if (id == R.id.textCheck1) {
            // The mode buttons change this.mode through setMode, then saveSettings persists it.
            setMode(getActivity(), 0);
            saveSettings(getActivity());
        }

        if (id == R.id.textCheck2) {
            setMode(getActivity(), 1);
            saveSettings(getActivity());
        }

        if (id == R.id.textCheck3) {
            setMode(getActivity(), 2);
            saveSettings(getActivity());
        }

        if (id == R.id.btnStop) {
            stopDiscovery();
        }

        if (id == R.id.btnPair_remov) {
            // The button is hidden first; the next broadcast shows it again if the device is still
            // reported as paired.
            pairRemoveButton.setVisibility(View.GONE);
            try {
                BluetoothManager btManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter btAdapter = btManager.getAdapter();
                // deviceAddress comes from the receiver; any exception from the lookup or from
                // removeBond is caught below and only logged.
                BluetoothDevice btDevice = btAdapter.getRemoteDevice(deviceAddress);
                if (btDevice != null)
                    removeBond(btDevice);
                else
                    Toast.makeText(getActivity(), getActivity().getString(R.string.tws12), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (id == R.id.btnReport) {
            // The report joins the phone's name, the SDK level, the last device name and every hex
            // line gathered in reportText.
            String report = getDeviceName() + "\r\n Android SDK - " + Build.VERSION.SDK_INT + "\r\n BT device - " + deviceName + "\r\n" + reportText + getActivity().getString(R.string.tws13);
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "\"Report TWS Airpod BT Music v4.3\"");
                emailIntent.putExtra(Intent.EXTRA_TEXT, report);
                // The message/rfc822 type limits the chooser to mail apps.
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // BLE support is checked before anything else; if it is missing, or the check throws, the
        // fallback layout is returned and none of the listeners below are attached.
        BluetoothManager btManager = (BluetoothManager) getActivity().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        btManager.getAdapter();
        try {
            if (!isBleSupported()) {
                rootView = inflater.inflate(R.layout.tws_no_le, container, false);
                return rootView;
            }
        } catch (Exception e) {
            e.printStackTrace();
            rootView = inflater.inflate(R.layout.tws_no_le, container, false);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.frg_tws, container, false);
        // Static flag shared with MainActivity; set again in onStart and cleared in onDestroyView.
        MainActivity.isActive = true;
        final Context context = getActivity();

        // Must follow the inflate above, because loadSettings reads the scan switch from rootView.
        loadSettings(context);
        // Warns the user when scanning is off.
        if (!leServiceEnabled) {
            Toast toast = Toast.makeText(context,
                    getString(R.string.permis9) + "  " + getString(R.string.tws17),
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, -100);
            toast.show();
        }

        Switch startScan = (Switch) rootView.findViewById(R.id.switStartScan);
        // Turning the switch on restarts the service the same way loadSettings does; turning it
        // off stops it and cancels any discovery in progress. Either way the new state is saved
        // under "startLEService", a key saveSettings never writes.
        startScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            getActivity().stopService(new Intent(getActivity().getApplicationContext(), TWSService.class));
                            getActivity().startForegroundService(new Intent(getActivity(), TWSService.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), TWSService.class));
                        getActivity().startService(new Intent(getActivity(), TWSService.class));
                    }
                } else {
                    try {
                        getActivity().stopService(new Intent(getActivity(), TWSService.class));
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        bluetoothAdapter.cancelDiscovery();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putBoolean("startLEService", isChecked);
                editor.apply();
            }
        });

        ImageView helpAir = (ImageView) rootView.findViewById(R.id.imageHelp0);
        helpAir.setOnClickListener(this);
        ImageView helpPair = (ImageView) rootView.findViewById(R.id.imageHelp1);
        helpPair.setOnClickListener(this);
        ImageView helpPodPod = (ImageView) rootView.findViewById(R.id.imageHelp2);
        helpPodPod.setOnClickListener(this);
        ImageView helpPopup = (ImageView) rootView.findViewById(R.id.imageHelp3);
        helpPopup.setOnClickListener(this);
        ImageView helpNot = (ImageView) rootView.findViewById(R.id.imageHelp4);
        helpNot.setOnClickListener(this);
        ImageView helpFastScan = (ImageView) rootView.findViewById(R.id.imageHelp5);
        helpFastScan.setOnClickListener(this);
        ImageView helpStart = (ImageView) rootView.findViewById(R.id.imgHelpStart);
        helpStart.setOnClickListener(this);

        // Applies the loaded mode to the three mode buttons; this also plays the sound in setMode.
        setMode(context, mode);

        Switch pairEnable = (Switch) rootView.findViewById(R.id.switchPair);
        // Each switch is set to its saved value before its listener is attached, so the setup does
        // not trigger a save.
        pairEnable.setChecked(autoPair);
        pairEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                autoPair = isChecked;
                saveSettings(context);
            }
        });

        Switch pop_up_win = (Switch) rootView.findViewById(R.id.switchPopup);
        pop_up_win.setChecked(popupWindowEnabled);
        pop_up_win.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                popupWindowEnabled = isChecked;
                saveSettings(context);
            }
        });

        Switch notificationShow = (Switch) rootView.findViewById(R.id.switchNotif);
        notificationShow.setChecked(notificationEnabled);
        notificationShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                notificationEnabled = isChecked;
                saveSettings(context);
            }
        });

        TextView textMode1 = (TextView) rootView.findViewById(R.id.textCheck1);
        textMode1.setOnClickListener(this);
        TextView textMode2 = (TextView) rootView.findViewById(R.id.textCheck2);
        textMode2.setOnClickListener(this);
        TextView textMode3 = (TextView) rootView.findViewById(R.id.textCheck3);
        textMode3.setOnClickListener(this);


        // Only on Android M and later, and only once coarse location is granted, is
        // TwsServiceStarter asked to start the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                TwsServiceStarter.startTwsServiceIfEnabled(getActivity().getApplicationContext());
            }
        }

        reportButton = (TextView) rootView.findViewById(R.id.btnReport);
        // The report button stays hidden and reportText starts empty until the receiver gets raw
        // advertisement bytes.
        reportButton.setVisibility(View.GONE);
        reportText = null;
        reportButton.setOnClickListener(this);

        pairRemoveButton = (TextView) rootView.findViewById(R.id.btnPair_remov);
        // Hidden until a broadcast says the device is paired.
        pairRemoveButton.setVisibility(View.GONE);
        pairRemoveButton.setOnClickListener(this);

        Button btnStop = (Button) rootView.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        MainActivity.isActive = false;
        if (helpPopup != null)
            helpPopup.dismiss();
        // Unregisters the receiver from onStart; that receiver looks up views in rootView.
        if (statusReceiver != null)
            getActivity().unregisterReceiver(statusReceiver);
        try {
            // "keystart" is reset to 0; commit writes it synchronously before the view is torn
            // down.
            SharedPreferences.Editor editorC = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editorC.putInt("keystart", 0);
            editorC.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.isActive = true;
        // Without BLE the fallback layout has none of the views the receiver updates, so no
        // receiver is registered.
        if (!isBleSupported())
            return;
        try {
            // Drops a receiver left from an earlier onStart so two never stay registered; if
            // unregistering throws, the field is only cleared.
            if (statusReceiver != null)
                getActivity().unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            statusReceiver = null;
        }
        statusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {
                int action;
                // A missing "btTWSMessage" extra reads as 0, so only broadcasts carrying 4576 are
                // handled and all others are ignored.
                action = intent.getIntExtra("btTWSMessage", 0);
                if (action == 4576) {
                    int levelR = intent.getIntExtra("levelR", 0);
                    int levelL = intent.getIntExtra("levelL", 0);
                    int levelC = intent.getIntExtra("levelC", 0);
                    boolean statR = intent.getBooleanExtra("statR", false);
                    boolean statL = intent.getBooleanExtra("statL", false);
                    boolean statC = intent.getBooleanExtra("statC", false);
                    boolean caseStat = intent.getBooleanExtra("caseStat", false);
                    int caseParam = intent.getIntExtra("caseParam", 0);
                    boolean isAirPodsText = intent.getBooleanExtra("isAirPods", false);
                    devicePaired = intent.getBooleanExtra("pairDev", false);
                    bleData = intent.getByteArrayExtra("ble_data");
                    if (bleData != null) {
                        reportButton.setVisibility(View.VISIBLE);
                        // A frame is added to the report only when it differs from the previous
                        // one; a frame that returns later after a different one is added again.
                        if (!Arrays.equals(bleData, lastBleData)) {
                            lastBleData = bleData;
                            reportText = reportText != null ? reportText + bytesToHex(bleData) + " |\r\n" : bytesToHex(bleData) + " |\r\n";
                        }
                    }

                    if (devicePaired) {
                        pairRemoveButton.setVisibility(View.VISIBLE);
                    } else {
                        pairRemoveButton.setVisibility(View.GONE);
                    }

                    ImageView podCaseImg = (ImageView) rootView.findViewById(R.id.podCaseImg);
                    // Only bits 0 and 3 are kept, so 0x0B becomes 0x09 and 0x0A becomes 0x08.
                    // Results 0x00 and 0x01 leave the case image as it was.
                    caseParam = caseParam & 0x09;
                    if (caseParam == 0x08) {
                        // With 0x08 the image is chosen from the four combinations of statL and
                        // statR; the & on booleans gives the same results as &&.
                        if (statL & statR)
                            podCaseImg.setImageResource(R.drawable.case1);
                        if (!statR & statL)
                            podCaseImg.setImageResource(R.drawable.case2);
                        if (!statL & statR)
                            podCaseImg.setImageResource(R.drawable.case3);
                        if (!statL & !statR)
                            podCaseImg.setImageResource(R.drawable.case4);
                    }
                    if (caseParam == 0x09)
                        podCaseImg.setImageResource(R.drawable.case0);

                    deviceName = intent.getStringExtra("leName");
                    String deviceMac = intent.getStringExtra("leAddress");
                    int levelrssi = intent.getIntExtra("levelRssi", 0);
                    // An empty address shows a placeholder and leaves deviceAddress at its
                    // previous value.
                    if (deviceMac.contentEquals(""))
                        deviceMac = "Address";
                    else
                        deviceAddress = deviceMac;

                    TextView leftPodText = (TextView) rootView.findViewById(R.id.leftPodText);
                    TextView rightPodText = (TextView) rootView.findViewById(R.id.rightPodText);
                    TextView podCaseText = (TextView) rootView.findViewById(R.id.podCaseText);
                    TextView textNameLE = (TextView) rootView.findViewById(R.id.textNameLE);
                    TextView textMac = (TextView) rootView.findViewById(R.id.textMac);
                    TextView textLevel = (TextView) rootView.findViewById(R.id.textLevel);
                    TextView textModeTWSWin7 = (TextView) rootView.findViewById(R.id.textMode);
                    if (isAirPodsText)
                        textModeTWSWin7.setText("Mode = TwsWin");
                    else
                        textModeTWSWin7.setText("Mode = TWS");
                    // With caseStat set, each icon and percentage comes from its level and a level
                    // of 127 shows "?"; without it all three icons show unknown and the texts are
                    // blanked.
                    if (caseStat) {
                        ImageView imgBatL = (ImageView) rootView.findViewById(R.id.imgBatL);
                        imgBatL.setImageDrawable(batteryDrawable(levelL, statL));
                        ImageView imgBatR = (ImageView) rootView.findViewById(R.id.imgBatR);
                        imgBatR.setImageDrawable(batteryDrawable(levelR, statR));
                        ImageView imgBatCas = (ImageView) rootView.findViewById(R.id.imgBatCas);
                        imgBatCas.setImageDrawable(batteryDrawable(levelC, statC));

                        if (levelL != 127)
                            leftPodText.setText(levelL + "%");
                        else
                            leftPodText.setText("?");
                        if (levelR != 127)
                            rightPodText.setText(levelR + "%");
                        else
                            rightPodText.setText("?");
                        if (levelC != 127)
                            podCaseText.setText(levelC + "%");
                        else
                            podCaseText.setText("?");
                    } else {
                        ImageView imgBatL = (ImageView) rootView.findViewById(R.id.imgBatL);
                        imgBatL.setImageDrawable(batteryDrawable(127, statL));
                        ImageView imgBatR = (ImageView) rootView.findViewById(R.id.imgBatR);
                        imgBatR.setImageDrawable(batteryDrawable(127, statR));
                        ImageView imgBatCas = (ImageView) rootView.findViewById(R.id.imgBatCas);
                        imgBatCas.setImageDrawable(batteryDrawable(127, statC));
                        leftPodText.setText(" ");
                        rightPodText.setText(" ");
                        podCaseText.setText(" ");
                    }
                    textNameLE.setText(deviceName);
                    textMac.setText(deviceMac);
                    // An RSSI of 0 is shown as the label text rather than a number.
                    textLevel.setText(levelrssi == 0 ? "Signal level" : String.valueOf(levelrssi));

                }
            }
        };
        IntentFilter f = new IntentFilter("mag.com.battery.tws");
        // From Android 13, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(statusReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(statusReceiver, f);
    }

    public boolean isBleSupported() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Does not write "startLEService"; only the scan switch saves that key. apply writes in the
     * background.
     */
    protected void saveSettings(Context context) {
        SharedPreferences.Editor editorC = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editorC.putInt("modeAir", mode);
        editorC.putBoolean("auto_Pair", autoPair);
        editorC.putBoolean("pop_upWin", popupWindowEnabled);
        editorC.putBoolean("notifShow", notificationEnabled);
        editorC.apply();
    }

    /**
     * All three buttons are first reset to the plain style, so exactly one is highlighted
     * afterwards for modes 0 to 2. Any other value leaves all three plain and this.mode unchanged.
     */
    public void setMode(Context context, int mode) {

        TextView textMode1 = (TextView) rootView.findViewById(R.id.textCheck1);
        TextView textMode2 = (TextView) rootView.findViewById(R.id.textCheck2);
        TextView textMode3 = (TextView) rootView.findViewById(R.id.textCheck3);

        textMode1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_buttons));
        textMode1.setTextColor(getResources().getColor(R.color.airtext));
        textMode2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_buttons));
        textMode2.setTextColor(getResources().getColor(R.color.airtext));
        textMode3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_buttons));
        textMode3.setTextColor(getResources().getColor(R.color.airtext));

        switch (mode) {
            case 0:
                textMode1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_mode));
                textMode1.setTextColor(getResources().getColor(R.color.colorAccent));
                this.mode = 0;
                break;
            case 1:
                textMode2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_mode));
                textMode2.setTextColor(getResources().getColor(R.color.colorAccent));
                this.mode = 1;
                break;
            case 2:
                textMode3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_mode));
                textMode3.setTextColor(getResources().getColor(R.color.colorAccent));
                this.mode = 2;
                break;
        }
        try {
            // MediaPlayer.create returns null when it cannot create a player, and the catch
            // absorbs the resulting exception. This sound plays on every setMode call, including
            // the one made while the view is created; the player is released when it ends.
            //  воспроизведение
            TwsWin.playSound(context, R.raw.m1); //создание плеера выбранного
        } catch (Exception e) {
            e.printStackTrace();
        }
        //  если воспроизведение не удалось, читаем ошибку
    }

    public void showHelp(Context context, String message, boolean show) {
        // An existing window is reused; its content view is rebuilt on each call.
        if (helpPopup == null)
            helpPopup = new PopupWindow(context);
        helpPopup.setBackgroundDrawable(context.getDrawable(R.drawable.tws_shape));
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.tws_help, null);
        TextView text = (TextView) popupView.findViewById(R.id.textPopup);
        text.setText(message);
        helpPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        helpPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        helpPopup.setContentView(popupView);
        // Tapping the text closes the popup and clears the field, so a later help click opens a
        // new window.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpPopup.dismiss();
                helpPopup = null;
            }
        });
        // The popup is centred and shifted 30 pixels down. With show false it is closed and
        // cleared at once, which can mean a window is created here only to be dismissed.
        if (show)
            helpPopup.showAtLocation(popupView, Gravity.CENTER, 0, 30);
        else {
            helpPopup.dismiss();
            helpPopup = null;
        }
    }
}
