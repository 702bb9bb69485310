/*
 * Runs as a sticky Android service that scans Bluetooth LE advertisements, decodes earbud and case
 * battery data from them, broadcasts the result and shows it in an ongoing notification with id
 * 117. onStartCommand registers the ping receiver and calls initAdapter, which starts an
 * unfiltered low-power scan through setScanEnabled. For each matching result, the scan callback
 * writes levels and charge flags into shared fields, broadcasts them and redraws the notification.
 * Adapter state broadcasts stop scanning through resetState and restart it through initAdapter,
 * gated by the static btState flag. Results that get past decoding re-arm timeoutTask, which after
 * 3.5 s of silence runs a ResetTask that broadcasts zeroed levels.
 */
package blue.music.com.mag.btmusic.tws;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import blue.music.com.mag.btmusic.InfoWidget;
import blue.music.com.mag.btmusic.MainActivity;
import blue.music.com.mag.btmusic.R;
import blue.music.com.mag.btmusic.bluetooth.DeviceNames;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the decoded state of the most recent advertisement in instance fields shared by the scan
 * callback, the notification builders and ResetTask, which runs on its own thread.
 */
public final class TWSService extends Service {

  /**
   * Set true in onStartCommand and false in onDestroy.
   */
  public static boolean serviceRunning = false;

  private       BluetoothAdapter bluetoothAdapter;

  /**
   * Cleared just before the scan callback launches the TwsWin popup.
   */
  public   static boolean popupLaunched  = false;
  /**
   * Built with the default constructor, so it posts to the looper of the thread that loaded the
   * class; it schedules timeoutTask.
   */
  public   static Handler handler        = new Handler();
  /**
   * Static, so every instance shares it. STATE_ON restarts scanning only while it is false, so
   * repeated ON broadcasts do not start a second scan.
   */
  private  static boolean btState        = true;

  /**
   * Uppercase digits, so bytesToHex yields strings like "07A3" whose digits isSwapped and the scan
   * callback parse with radix 16.
   */
  private  final char[]   hexDigits    = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  /**
   * Written only by ResetTask, which runs on a separate thread.
   */
  volatile boolean        updatePending;

  public Context          pContext;
  /**
   * When true, the next new payload posts the start notification through notifyStart. The callback
   * clears it, and onStartCommand and ResetTask set it again.
   */
  public volatile boolean startNotif    = true;
  /**
   * Created once and reused, so stopScan receives the same instance that startScan registered;
   * pingReceiver treats null as "scanning never started".
   */
  public ScanCallback     scanCallback  = null;

  boolean                 leftChargeState;
  boolean                 rightChargeState;
  boolean                 caseChargeState;
  boolean                 caseWasOpen;
  boolean                 startNotifPair = true;
  /**
   * Levels are percentages from 0 to 100, or 127 when the AirPods-format digit was out of range.
   */
  int                     leftLevel;
  int                     rightLevel;
  int                     caseLevel;
  /**
   * Raw byte 15 of the payload, set only in the non-AirPods branch. Its bits 3 and 0 choose the
   * case image in both notification builders.
   */
  int                     caseParam;
  int                     ver;
  /**
   * Set for 2.5 s after a bond request so the callback drops results meanwhile.
   */
  private boolean         ignoreRescan;
  private boolean         devPaired;
  /**
   * Payload of the last result that redrew the notification; an identical payload is still
   * broadcast but not redrawn.
   */
  private byte[]          part;
  private boolean         airP;
  private boolean         autoPair;
  private boolean         pop   = true;
  private boolean         notif = true;
  /**
   * 0 detects the format by service UUIDs, 1 forces the byte-level format and 2 forces the
   * hex-digit format; it is reloaded from preferences on every result.
   */
  private int             modeAirPods;
  /**
   * Replaced on each showNotification call; it handles taps on the notification layout.
   */
  BroadcastReceiver       notifClick;
  private BluetoothAdapter.LeScanCallback leScanCallback = null;

  private BroadcastReceiver stateReceiver = null;

  /**
   * Answers a PING whose "module" extra is 3 with PONG 3. If no scan callback exists yet, it first
   * resets and restarts scanning, so a ping can revive a service whose scan never started.
   */
  private BroadcastReceiver pingReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive ( Context pContext, Intent pIntent ) {
      if ( pIntent.getAction().equals( "blue.music.com.mag.btmusic.PING" ) ) {
        int module = pIntent.getIntExtra( "module", 0 );
        if ( module == 3 ) {
          if ( scanCallback == null ) {
            resetState();
            initAdapter();
          }
          sendPong( 3 );
        }
      }
    }
  };

  /**
   * Clears the static btState so a new instance assumes Bluetooth is off until onCreate checks the
   * adapter.
   */
  public TWSService() {
    btState = false;
  }

  @Override
  public IBinder onBind ( Intent pIntent ) {
    return null;
  }

  /**
   * Cancels any leftover notification 117. On API 26 and above it creates the "bttws" channel and
   * enters the foreground with a title-only notification. It then registers stateReceiver for ACL
   * and adapter state changes and records whether the adapter is already on.
   */
  @Override
  public void onCreate () {
    super.onCreate();

    RemoteViews   bringUpView;
    final Intent  bringUpSwitcher;

    NotificationManager nM = ( NotificationManager ) getSystemService( NOTIFICATION_SERVICE );
    nM.cancel( 117 );

    Notification.Builder builder;

    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
      String NOTIFICATION_CHANNEL_ID = "bttws";
      NotificationChannel notificationChannel = new NotificationChannel( NOTIFICATION_CHANNEL_ID, "Bluetooth TWS", NotificationManager.IMPORTANCE_LOW);
      nM.createNotificationChannel( notificationChannel );

      builder = new Notification.Builder( this, NOTIFICATION_CHANNEL_ID ).setOngoing( true ).setPriority( 5 ).setContentTitle( "TWS - AirPods" );
      Notification notification = builder.build();
      // startForeground runs only on API 26 and above; on older releases the builder from the else
      // branch is never posted.
      startForeground( 117, notification );
    }
    else {
      builder = new Notification.Builder( this ).setOngoing( true ).setContentTitle( "TWS - AirPods" ).setPriority( Notification.PRIORITY_MAX );
    }

    try {
      bringUpView   = new RemoteViews( getPackageName(), R.layout.tws_notif );
      bringUpSwitcher = new Intent();
      bringUpSwitcher.setAction( InfoWidget.actionTws );
      PendingIntent pIntent = PendingIntent.getBroadcast( this, 0, bringUpSwitcher, 0 );
      bringUpView.setOnClickPendingIntent( R.id.laytws_notif, pIntent );
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }

    final IntentFilter pIntentF = new IntentFilter();
    pIntentF.addAction ( BluetoothDevice.ACTION_ACL_CONNECTED         );
    pIntentF.addAction ( BluetoothDevice.ACTION_ACL_DISCONNECTED      );
    pIntentF.addAction ( BluetoothAdapter.ACTION_STATE_CHANGED        );

    // Drops any receiver kept from an earlier onCreate. On a first create the field is null, and
    // any exception is caught so setup continues.
    try {
      unregisterReceiver( stateReceiver );
    }
    catch ( Throwable e ) {
      e.printStackTrace();
    }


    stateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive( Context pC, Intent pIntent ) {


        String action = pIntent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
          final int state = pIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR );
          // TURNING_OFF and OFF both stop scanning and zero the levels. STATE_ON calls initAdapter
          // only when btState was false, and other states such as TURNING_ON fall through
          // unchanged.
          switch ( state ) {
            case BluetoothAdapter.STATE_TURNING_OFF :
            case BluetoothAdapter.STATE_OFF:
              resetState();
              btState = false;
            break;

            case BluetoothAdapter.STATE_ON:
              if ( !btState ) {
                initAdapter();
              }
              btState = true;
            break;
          }
        }

        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {

        }

        if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {

        }

        if ( action.equals( BluetoothDevice.ACTION_ACL_DISCONNECTED) ) {

        }
      }
    };

    try {
      registerReceiver ( stateReceiver, pIntentF  );
    }
    catch ( Throwable e ) {
      e.printStackTrace();
    }

    try {
      BluetoothManager mgr  = ( BluetoothManager ) getSystemService( Context.BLUETOOTH_SERVICE );

      // Marks Bluetooth as already on, so a later STATE_ON broadcast does not call initAdapter
      // again; onStartCommand still starts the scan itself.
      if ( mgr.getAdapter().isEnabled() ) {
        btState = true;
      }
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }

  }

  /**
   * Unregisters the three receivers in separate try blocks, so one failure does not skip the
   * others. It then stops scanning through resetState, removes notification 117 and clears
   * serviceRunning.
   */
  @Override
  public void onDestroy () {
    try { if ( this.stateReceiver != null ) unregisterReceiver( stateReceiver ); } catch ( Exception e ) { e.printStackTrace(); }
    try { if ( notifClick != null ) unregisterReceiver( this.notifClick ); } catch ( Exception e ) { e.printStackTrace(); }
    try { if ( pingReceiver != null ) unregisterReceiver( pingReceiver ); } catch ( Exception e ) { e.printStackTrace(); }
    btState = true;
    resetState();
    NotificationManager nM = ( NotificationManager ) getSystemService( NOTIFICATION_SERVICE );
    nM.cancel( 117 );
    serviceRunning = false;
    stopSelf();

    super.onDestroy();
  }

  /**
   * pContext is set before initAdapter because the scan callback returns early while it is null.
   * START_STICKY asks the system to recreate the service after it is killed.
   */
  @Override
  public int onStartCommand ( Intent pIntent, int sFlags, int sId ) {

    registerReceiver( pingReceiver, new IntentFilter( "blue.music.com.mag.btmusic.PING" ) );

    startNotif    = true;
    pContext      = getApplicationContext();

    serviceRunning = true;
    initAdapter();

    return START_STICKY;
  }

  @Override
  public ComponentName startForegroundService ( Intent service ) {
    return super.startForegroundService( service );
  }

  // Clears the reported levels when no scan result arrived for a while
  Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {
      // Runs on the handler's thread and moves the zeroing broadcast to a new thread through
      // startDelayedReset.
      startDelayedReset( TWSService.this, 20 );
    }
  };


  /**
   * Throws inside its own try to skip scanning when there is no adapter or it is disabled; the
   * exception is only printed. On success it stores the default adapter, which setScanEnabled and
   * resetState use.
   */
  private void initAdapter () {

    try {
      final BluetoothManager  bluetoothManager  = ( BluetoothManager ) getSystemService( BLUETOOTH_SERVICE );

      final BluetoothAdapter  adapter           = bluetoothManager.getAdapter();

      if ( adapter == null )      throw ( new Exception( "No BT" ) );

      if ( !adapter.isEnabled() ) throw ( new Exception( "BT Off" ) );

      bluetoothAdapter        = BluetoothAdapter.getDefaultAdapter();

      setScanEnabled( true );
    }
    catch ( Throwable e    ) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the callback on first use. With enable true it flushes and stops any scan bound to that
   * callback before starting a new one, so at most one scan runs through it; with false it only
   * stops. bluetoothAdapter must already be set, and both callers wrap the call in a try that
   * catches Throwable.
   */
  private void setScanEnabled ( boolean enable ) {

    if ( scanCallback == null ) {
        scanCallback = new ScanCallback() {
          @Override
          public void onBatchScanResults ( List<ScanResult> l ) {
            super.onBatchScanResults( l );
          }

          @Override
          public void onScanFailed ( int i ) {
            super.onScanFailed( i );
          }

          @Override
          public void onScanResult ( int i, ScanResult result ) {
            super.onScanResult( i, result );

            byte tb[] = null;

            // Drops results while an auto-pair request is in its 2.5 s window.
            if( ignoreRescan )           return;

            if ( pContext == null )      return;

            // Reloaded per result so preference changes apply without restarting the service.
            loadPreferences( pContext );

            SystemClock.sleep( 50 );

            String name;
            String address;
            int    rssi;
            int    pType;

            name    = result.getScanRecord().getDeviceName();

            try {
              // Reads the manufacturer-specific block under id 76; advertisements without it are
              // ignored.
              tb    = result.getScanRecord().getManufacturerSpecificData( 76 );

              if ( tb == null ) return;

              // Keeps only nearby devices, for example -50 dBm passes and -60 dBm returns.
              if ( result.getRssi() < -56 ) return;

              // The first payload byte must equal 7, or the result is ignored.
              pType = tb[0];

              if ( pType != 7 ) return;

             // Opens the popup only when the preference allows it and neither TwsWin nor
             // MainActivity is showing. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from
             // a service context.
             if ( pop & !TwsWin.visible & !MainActivity.isActive ) {
               popupLaunched = false;
               Intent startI  = new Intent( pContext, TwsWin.class );
               startI.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
               startActivity( startI );
             }
            }
            catch ( Exception e ) {
              e.printStackTrace();
              return;
            }

            // Any mode other than 0, 1 or 2 keeps airP from the previous result.
            if ( modeAirPods == 0 ) {
              airP  = isAirPods( result.getDevice() );
            }
            else
            if ( modeAirPods == 1 ) {
              airP  = false;
            }
            else
            if ( modeAirPods == 2 ) {
              airP  = true;
            }

            if ( airP ) {
              airP      = true;

              try {
                // Each byte becomes two hex digits, so digits 12 and 13 are the high and low
                // nibbles of byte 6, digits 14 and 15 are those of byte 7, and digit 10 is the
                // high nibble of byte 5.
                byte    b[]    = result.getScanRecord().getManufacturerSpecificData( 76 );
                String hexStr  = bytesToHex( b );

                boolean swapped = isSwapped( hexStr );

                String leftPodChargeStatus;
                String rightPodChargeStatus;

                // isSwapped decides which nibble of byte 6 belongs to the left pod.
                if ( swapped ) {
                  leftPodChargeStatus = "" + hexStr.charAt( 12 );
                  rightPodChargeStatus= "" + hexStr.charAt( 13 );
                }
                else {
                  leftPodChargeStatus = "" + hexStr.charAt( 13 );
                  rightPodChargeStatus= "" + hexStr.charAt( 12 );
                }

                String caseChargeStatus   = "" + hexStr.charAt( 15 );

                String state              = "" + hexStr.charAt( 14 );
                int stateINT              = Integer.parseInt( state, 16 );

                // 127 marks an unknown level
                leftLevel           =  Integer.parseInt( leftPodChargeStatus, 16 )*10;
                // A digit of A gives 100, while B to F give 110 to 150 and are stored as 127.
                if ( leftLevel > 100 ) leftLevel = 127;
                rightLevel          =  Integer.parseInt( rightPodChargeStatus, 16 )*10;
                if ( rightLevel > 100 ) rightLevel = 127;
                caseLevel           =  Integer.parseInt( caseChargeStatus, 16 )*10;
                if ( caseLevel > 100 ) caseLevel = 127;

                // Bits 1, 2 and 4 of digit 14 flag left, right and case charging; for example 5
                // marks left and case charging and right not charging.
                leftChargeState   = ( stateINT & 1    ) != 0;
                rightChargeState  = ( stateINT & 2    ) != 0;
                caseChargeState   = ( stateINT & 4    ) != 0;
              }
              catch ( Throwable iee ) {
                iee.printStackTrace();
              }
            }
            else {
              airP      = false;

              try {
                // A version below 15 returns before the broadcast and before timeoutTask is
                // re-armed. Index 15 needs at least 16 bytes; a shorter array throws into the
                // catch, leaving the fields assigned before the throw.
                ver               = tb[1];
                if ( ver < 15 ) return;

                leftLevel         = tb[13];
                rightLevel        = tb[12];
                caseLevel         = tb[14];
                caseParam         = tb[15];

                // a negative byte means charging, the low seven bits hold the level
                if ( leftLevel < 0 ) {
                  leftChargeState = true;
                  // For example byte -28 gives 228, and 228 & 127 gives 100, so the level is 100
                  // and charging.
                  leftLevel = ( leftLevel + 256 ) & 127;
                }
                else
                  leftChargeState = false;

                if ( rightLevel < 0 ) {
                  rightChargeState = true;
                  rightLevel = ( rightLevel + 256 ) & 127;
                }
                else
                  rightChargeState = false;

                if ( caseLevel < 0 ) {
                  caseChargeState = true;
                  caseLevel = ( caseLevel + 256 ) & 127;
                }
                else
                  caseChargeState = false;

              }
              catch ( Throwable iee ) {
                iee.printStackTrace();
              }
            }

            // Removing before posting keeps a single pending timeout, so the reset fires only 3.5
            // s after the last decoded result.
            handler.removeCallbacks( timeoutTask );
            handler.postDelayed( timeoutTask, 3500 );

            try {
                  rssi = result.getRssi();

                  // A non-null name from DeviceNames replaces the name from the scan record.
                  String lName = DeviceNames.getName( result.getDevice() );

                  if ( lName != null ) name = lName;

                  address = result.getDevice().getAddress();

                  int pairState = result.getDevice().getBondState();

                  devPaired = pairState == BluetoothDevice.BOND_BONDED;

                  // Auto-pairing needs a signal above -45 dBm, the auto_Pair preference, an
                  // unbonded device and a known name. After requesting the bond it ignores results
                  // for 2.5 s.
                  if ( rssi > -45 & autoPair & result.getDevice().getBondState() == BluetoothDevice.BOND_NONE & name != null ) {
                    Toast.makeText( TWSService.this, "Pairing canceled  " + name, Toast.LENGTH_LONG ).show();
                    pairDevice( result.getDevice() );
                    devPaired = false;
                    ignoreRescan = true;

                    new Handler().postDelayed( new Runnable() {
                      @Override
                      public void run() {
                        ignoreRescan = false;
                      }
                    }
                      , 2500 );
                  }

                  if ( result.getDevice().getBondState() == BluetoothDevice.BOND_BONDING ) {
                    // startNotifPair allows one delayed pairing toast per 2.5 s while the device
                    // stays in the bonding state.
                    if ( startNotifPair ) {
                      startNotifPair = false;
                      final String tN = name;
                      new Handler().postDelayed( new Runnable() {
                        @Override
                        public void run() {
                          Toast.makeText( TWSService.this, "Pairing  " + tN, Toast.LENGTH_LONG ).show();
                          startNotifPair = true;
                        }
                      }
                        , 2500 );
                    }
                    devPaired = false;
                  }

                  caseWasOpen = true;


                  // ResetTask sends the same action with zeroed values; receivers get the raw
                  // payload under "ble_data".
                  Intent  mIntent = new Intent( "mag.com.battery.tws" );
                  mIntent.putExtra( "btTWSMessage", 4576 );
                  mIntent.putExtra( "levelR",       rightLevel  );
                  mIntent.putExtra( "levelL",       leftLevel   );
                  mIntent.putExtra( "levelC",       caseLevel   );
                  mIntent.putExtra( "statR",        rightChargeState );
                  mIntent.putExtra( "statL",        leftChargeState  );
                  mIntent.putExtra( "statC",        caseChargeState  );
                  mIntent.putExtra( "levelRssi",    rssi        );
                  mIntent.putExtra( "leName",       name        );
                  mIntent.putExtra( "leAddress",    address     );
                  mIntent.putExtra( "caseStat",     caseWasOpen );
                  mIntent.putExtra( "caseParam",    caseParam   );
                  mIntent.putExtra( "pairDev",      devPaired   );
                  mIntent.putExtra( "isAirPods",    airP        );
                  mIntent.putExtra( "ble_data",     tb          );
                  sendBroadcast( mIntent );

                // The broadcast above is sent even for a repeated payload; only the notification
                // redraw is skipped.
                if ( Arrays.equals( tb, part ) )
                  return;

                part = tb;

                // Posts the start notification once after service start or reset; the battery
                // notification below then replaces it under the same id 117.
                if ( startNotif ) {
                  startNotif = false;
                  notifyStart( TWSService.this, "TWS", "battery level", "starting" );
                }

                RemoteViews   bringUpView;

                Intent  bringUpIntent;
                bringUpIntent = new Intent( TWSService.this, MainActivity.class );
                bringUpIntent.setAction( "mag.position" ).putExtra( "keystart", 3 );
                bringUpIntent.addCategory( Intent.CATEGORY_LAUNCHER );

                bringUpView   = new RemoteViews( getPackageName(), R.layout.tws_notif );

                if ( leftLevel != 127 ) bringUpView.setTextViewText( R.id.leftPodText, leftLevel + "%"   );
                else                    bringUpView.setTextViewText( R.id.leftPodText, "?" );
                if ( rightLevel != 127 ) bringUpView.setTextViewText( R.id.rightPodText, rightLevel + "%"  );
                else                     bringUpView.setTextViewText( R.id.rightPodText, "?"  );
                if ( caseLevel != 127 ) bringUpView.setTextViewText( R.id.podCaseText, caseLevel + "%"   );
                else                    bringUpView.setTextViewText( R.id.podCaseText, "?"  );

              // caseParam & 9 tests bits 3 and 0. For example 0x48 gives 8 and picks case1 to
              // case4 by the pod charge flags, 0x49 gives 9 and picks case0, and any value with
              // bit 3 clear keeps the layout's default image.
              if ( ( caseParam & 9 ) == 8 ) {
                if ( leftChargeState & rightChargeState )   bringUpView.setImageViewResource( R.id.podCaseImg, R.drawable.case1 );
                if ( leftChargeState & !rightChargeState )  bringUpView.setImageViewResource( R.id.podCaseImg, R.drawable.case2 );
                if ( !leftChargeState & rightChargeState )  bringUpView.setImageViewResource( R.id.podCaseImg, R.drawable.case3 );
                if ( !leftChargeState & !rightChargeState ) bringUpView.setImageViewResource( R.id.podCaseImg, R.drawable.case4 );
              }
              if ( ( caseParam & 9 ) == 9 )                                                     bringUpView.setImageViewResource( R.id.podCaseImg, R.drawable.case0 );

                  showBatteryNotification( bringUpIntent, TWSService.this, bringUpView );

                  return;
            }
            catch ( Exception e ) {
              e.printStackTrace();
            }
            catch ( Throwable f ) {
              f.printStackTrace();
            }
          }
        };
    }

    // Scanning is driven through the LE scanner of the adapter stored by initAdapter.
    BluetoothLeScanner bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();

    if ( enable ) {
      try {
              bluetoothScanner.flushPendingScanResults( scanCallback );
              bluetoothScanner.stopScan( scanCallback );
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }

      try {
              // An empty filter list delivers every advertisement, and the callback itself does
              // the matching.
              ArrayList<ScanFilter> filters = new ArrayList();
              ScanSettings settings         = new ScanSettings.Builder().setScanMode( ScanSettings.SCAN_MODE_LOW_POWER ).build();
              bluetoothScanner.startScan( filters, settings, scanCallback );
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }

    }
    else {
      try {
              bluetoothScanner.flushPendingScanResults(scanCallback);
              bluetoothScanner.stopScan( scanCallback );
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Calls createBond by reflection; any failure is printed and the device stays unbonded.
   */
  private void pairDevice ( BluetoothDevice pDev ) {
    try {
      Method method = pDev.getClass().getMethod( "createBond", ( Class[] ) null );
      method.invoke(  pDev, ( Object[] ) null );
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Cancels discovery on the stored adapter, or on the default one when initAdapter never stored
   * it. It then stops scanning and zeroes the levels. If that step throws, the levels keep their
   * values but btState is still cleared.
   */
  private void resetState() {

    if ( bluetoothAdapter != null  ) {
      if ( bluetoothAdapter.isDiscovering() )
        bluetoothAdapter.cancelDiscovery();
    }
    else {
      BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
      defaultAdapter.cancelDiscovery();
    }

    try {
      setScanEnabled( false );

      leftLevel  = 0;
      rightLevel = 0;
      caseLevel  = 0;
      btState    = false;

    }
    catch ( Throwable e ) {
      btState    = false;
    }
  }

  /**
   * Returns true when the device's known service UUIDs include either of the two listed ones, and
   * false when the device reports none.
   */
  private boolean isAirPods( BluetoothDevice pDev ) {

    ParcelUuid[] pUUID        = { ParcelUuid.fromString( "74ec2172-0bad-4d01-8f77-997b2be0722a" ), ParcelUuid.fromString( "2a72e02b-7b99-778f-014d-ad0b7221ec74" ) };
    ParcelUuid[] parcelUuids  = pDev.getUuids();

    if ( parcelUuids == null )
      return false;

    for ( ParcelUuid parcelUuid :  parcelUuids ) {
      for ( int i = 0; i < 2; i++  ) {
        if( parcelUuid.equals( pUUID[i] ) ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Masking with 0xFF keeps bytes 0x80 and above non-negative for the table lookup, so {0x07,
   * 0xA3} becomes "07A3".
   */
  private String bytesToHex( byte[] bytes ) {
    char[] hexChars = new char[ bytes.length * 2 ];
    for ( int j = 0; j < bytes.length; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[ j * 2 ]     = hexDigits[v >>> 4];
      hexChars[ j * 2 + 1 ] = hexDigits[v & 0xF];
    }
    return new String( hexChars );
  }

  // True when bit 1 of the hex digit at position 10 is clear
  private boolean isSwapped( String str ) {
    String tempStr1   = "" + str.charAt( 10 );
    int        mask   = Integer.parseInt( tempStr1, 16 );
    // Adding 16 pads the binary to five digits, so index 3 is always bit 1; for example digit 6
    // gives "10110", index 3 is '1' and the result is false.
    String mask2      = Integer.toString( mask + 16, 2 );

    return mask2.charAt( 3 ) == '0';
  }

  /**
   * Defaults apply when a key is unset: mode 0, no auto-pair, popup on, notification on.
   */
  private void loadPreferences( Context pContext ) {

    SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences( pContext );

    modeAirPods  = sharedPref.getInt(     "modeAir",  0     );
    autoPair     = sharedPref.getBoolean( "auto_Pair", false );
    pop          = sharedPref.getBoolean( "pop_upWin", true  );
    notif        = sharedPref.getBoolean( "notifShow", true  );
  }

  /**
   * Stores keystart 3 in the default preferences, then posts the start notification through
   * showNotification with an intent that opens MainActivity the same way.
   */
  public void notifyStart ( Context pContext, String name, String title, String text ) {

    SharedPreferences         pref      = PreferenceManager.getDefaultSharedPreferences( pContext );
    SharedPreferences.Editor  edit      = pref.edit();

    edit.putInt( "keystart", 3 );
    edit.apply();

    Intent bringUpIntent = new Intent( this, MainActivity.class );
    bringUpIntent.putExtra( "keystart", 3 );
    bringUpIntent.setAction   ( "mag.position" );
    bringUpIntent.addCategory ( Intent.CATEGORY_LAUNCHER);

    showNotification( this, title, text, bringUpIntent );
  }

  /**
   * Reply to pingReceiver, carrying the module number in "pong.message".
   */
  public void sendPong ( int module ) {
    Intent pon = new Intent();
    pon.setAction( "blue.music.com.mag.btmusic.PONG" );
    pon.putExtra(  "pong.message", module );
    sendBroadcast( pon );
  }

  /**
   * Returns at once when the notifShow preference is off. Otherwise it re-registers the tap
   * receiver, fills the layout with levels and the case image like the scan callback, and posts
   * under id 117, replacing the foreground and battery notifications.
   */
  @SuppressLint( "WrongConstant" )
  public void showNotification( final Context ctx, String title, String text, Intent bringUpIntent ) {

    RemoteViews  bringUpView;
    final Intent bringUpSwitcher;

    loadPreferences( ctx );

    if ( !notif ) return;

    bringUpView = new RemoteViews( getPackageName(), R.layout.tws_notif );

    try {
      // The old receiver is removed before a new one is registered, so only one handles the tap;
      // exceptions in this block are swallowed.
      if ( notifClick != null )                      unregisterReceiver( notifClick );
      bringUpSwitcher = new Intent();
      bringUpSwitcher.setAction( InfoWidget.actionTws );
      PendingIntent pIntent = PendingIntent.getBroadcast( this, 0, bringUpSwitcher, 0 );
      bringUpView.setOnClickPendingIntent( R.id.laytws_notif, pIntent );
      notifClick = new BroadcastReceiver() {
        @Override
        public void onReceive( Context pC, Intent intent ) {
          // Collapses the notification shade before opening MainActivity at keystart 3.
          Intent it = new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS );
          sendBroadcast( it );
          Intent lIntent = new Intent();
          lIntent.setClass( pC, MainActivity.class );
          lIntent.setAction( "mag.position" );
          lIntent.putExtra( "keystart", 3 );
          lIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
          pC.startActivity( lIntent );
        }
      };
      IntentFilter pIntentF = new IntentFilter();
      pIntentF.addAction( InfoWidget.actionTws );
      registerReceiver  ( notifClick, pIntentF );
    }
    catch ( Exception e ) { }

    if ( leftLevel != 127 ) bringUpView.setTextViewText( R.id.leftPodText, leftLevel + "%" );
    else                    bringUpView.setTextViewText( R.id.leftPodText, "?" );
    if ( rightLevel != 127 ) bringUpView.setTextViewText( R.id.rightPodText, rightLevel + "%" );
    else                     bringUpView.setTextViewText( R.id.rightPodText, "?" );
    if ( caseLevel != 127 ) bringUpView.setTextViewText( R.id.podCaseText, caseLevel + "%" );
    else                    bringUpView.setTextViewText( R.id.podCaseText, "?" );

    if ( ( caseParam & 9 ) == 8 ) {
      if ( leftChargeState & rightChargeState )   bringUpView.setImageViewResource( R.id.podCaseImg, R.drawable.case1 );
      if ( leftChargeState & !rightChargeState )  bringUpView.setImageViewResource( R.id.podCaseImg, R.drawable.case2 );
      if ( !leftChargeState & rightChargeState )  bringUpView.setImageViewResource( R.id.podCaseImg, R.drawable.case3 );
      if ( !leftChargeState & !rightChargeState ) bringUpView.setImageViewResource( R.id.podCaseImg, R.drawable.case4 );
    }
    if ( ( caseParam & 9 ) == 9 )                                                     bringUpView.setImageViewResource( R.id.podCaseImg, R.drawable.case0 );

    NotificationManager mNotificationManager = ( NotificationManager ) ctx.getSystemService( Context.NOTIFICATION_SERVICE );

    Notification.Builder             mBuilder;
    Notification                     tnotif;

    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
      String NOTIFICATION_CHANNEL_ID = "bttws";
      NotificationChannel notificationChannel = new NotificationChannel( NOTIFICATION_CHANNEL_ID, "Bluetooth TWS", NotificationManager.IMPORTANCE_LOW);

      mNotificationManager.createNotificationChannel( notificationChannel );
      mBuilder =  new Notification.Builder( ctx, NOTIFICATION_CHANNEL_ID ).setOngoing( true ).setSmallIcon( R.mipmap.tws_notification_icon ).setPriority( 5 ).setContentTitle( title );
    }
    else
      mBuilder = new Notification.Builder( ctx ).setOngoing( true ).setSmallIcon( R.mipmap.tws_notification_icon ).setContentTitle( title ).setPriority( Notification.PRIORITY_MAX );

    mBuilder.setContentText( text );
    TaskStackBuilder stackBuilder = TaskStackBuilder.create( ctx );
    stackBuilder.addNextIntent( bringUpIntent );
    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent and refreshes its
    // extras on each post.
    PendingIntent notificationIntent = stackBuilder.getPendingIntent( 0, PendingIntent.FLAG_UPDATE_CURRENT );
    mBuilder.setContentIntent( notificationIntent );
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
      mBuilder.setCustomBigContentView( bringUpView );
      mBuilder.setCustomContentView( bringUpView );
    }
    else
      try { mBuilder.setContent( bringUpView ); } catch ( Exception e ) { e.printStackTrace(); }

    tnotif = mBuilder.build();

    mNotificationManager.notify( 117, tnotif );

  }

  /**
   * Posts the view already filled by the scan callback under id 117. It skips the tap receiver and
   * uses a fixed title and text.
   */
  public void showBatteryNotification( Intent bringUpIntent, Context mContext, RemoteViews bringUpView ) {
    loadPreferences( mContext );

    if ( !notif ) return;

    NotificationManager               mNotificationManager = ( NotificationManager ) mContext.getSystemService( Context.NOTIFICATION_SERVICE );

    Notification.Builder              mBuilder;
    Notification                      tnotif;

    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
      String NOTIFICATION_CHANNEL_ID = "bttws";
      NotificationChannel notificationChannel = new NotificationChannel( NOTIFICATION_CHANNEL_ID, "Bluetooth TWS", NotificationManager.IMPORTANCE_LOW);
      mNotificationManager.createNotificationChannel( notificationChannel );
      mBuilder = new Notification.Builder( mContext, NOTIFICATION_CHANNEL_ID ).setOngoing( true );
    }
    else
      mBuilder = new Notification.Builder( mContext ).setOngoing( true );

    mBuilder.setSmallIcon( R.mipmap.tws_notification_icon ).setContentTitle( "TWS or TwsWin" ).setContentText( "get battery level" );
    TaskStackBuilder stackBuilder = TaskStackBuilder.create( mContext );
    stackBuilder.addNextIntent( bringUpIntent );
    PendingIntent notificationIntent = stackBuilder.getPendingIntent( 0, PendingIntent.FLAG_UPDATE_CURRENT );
    mBuilder.setContentIntent( notificationIntent );

    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
      mBuilder.setCustomBigContentView( bringUpView );
      mBuilder.setCustomContentView( bringUpView );
    }
    else
    try { mBuilder.setContent( bringUpView ); } catch ( Exception e ) { e.printStackTrace(); }

    tnotif = mBuilder.build();

    mNotificationManager.notify( 117, tnotif );
  }


  /**
   * Runs the reset on a new thread and returns at once.
   */
  public void startDelayedReset( final Context ctx, int delay ) {
    new Thread( new ResetTask( delay ) ).start();
  }

  /**
   * Inner class, so it writes the service's fields directly. It raises the thread's priority,
   * re-arms the start notification, broadcasts zero levels with empty name and address, and clears
   * TwsWin.visible. The part field is left unchanged, so a returning payload identical to the last
   * one still skips the redraw.
   */
  public class ResetTask implements Runnable {

    public ResetTask(int delay ) {
    }

    @Override
    public void run( ) {
      Process.setThreadPriority( Process.THREAD_PRIORITY_URGENT_AUDIO );
      startNotif    = true;
      updatePending = false;

      Intent  mIntent = new Intent( "mag.com.battery.tws" );
      try {
        mIntent.putExtra( "btTWSMessage", 4576 );
        mIntent.putExtra( "levelR",       0 );
        mIntent.putExtra( "levelL",       0 );
        mIntent.putExtra( "levelC",       0 );
        mIntent.putExtra( "statR",        false );
        mIntent.putExtra( "statL",        false );
        mIntent.putExtra( "statC",        false );
        mIntent.putExtra( "levelRssi",    0  );
        mIntent.putExtra( "leName",       "" );
        mIntent.putExtra( "leAddress",    "" );
        mIntent.putExtra( "caseStat",     false );
        sendBroadcast( mIntent );
        TwsWin.visible = false;
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }
    }
  }
}
