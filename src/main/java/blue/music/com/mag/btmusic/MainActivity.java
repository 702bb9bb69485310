/*
 * Hosts the app's five-panel main screen and drives its Bluetooth services from it. onCreate picks
 * the theme and start panel from the launch intent, pings three background modules whose PONG
 * replies set alive flags in App, and builds the tab bar; onResume reads those flags 300 ms later
 * to sync the power switch and to start or stop TWSService. Panels are swapped by tab clicks or
 * horizontal swipes through showCurrentPanel and showPreviousPanel, both keyed on the static
 * selectedPanel. The power switch starts or stops BluetoothMusic and drops audio profiles, and the
 * reset dialog clears stored headset data, cycles the adapter and then exits the process.
 */
package blue.music.com.mag.btmusic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import blue.music.com.mag.btmusic.batt.service.BatteryBTService;
import blue.music.com.mag.btmusic.batt.service.RfcommHeadsetClient;
import blue.music.com.mag.btmusic.booster.BoostWidget;
import blue.music.com.mag.btmusic.booster.BoosterService;
import blue.music.com.mag.btmusic.panel.PanelHolder;
import blue.music.com.mag.btmusic.profile.ProfileConnector;
import blue.music.com.mag.btmusic.tws.TWSService;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

/**
 * Also handles clicks on the tab bar and bar icons through onClick, which onCreate registers on
 * each tab layout.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	
	
	/**
	 * selectedPanel is the index, 0 to 4, of the panel shown from fragments; it is static, so it
	 * outlives the activity instance and onStart reads it again. themeMode holds the stored theme
	 * index, 0 to 3, mapped to the four styles in onCreate.
	 */
	public static int selectedPanel=0,themeMode=1;
	/**
	 * One holder per panel, indexed like selectedPanel; all five are built on a fresh onCreate,
	 * otherwise showCurrentPanel fills them lazily, so entries may be null.
	 */
	private PanelHolder[] fragments = new PanelHolder[5];
	/**
	 * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
	 * press always show the toast.
	 */
	private long lastBackPressTime = 0;
	private boolean twsEnabled=true;
	/**
	 * True between onStart and onStop, and cleared again in onDestroy, so static readers can tell
	 * whether the screen is in the foreground.
	 */
	public static boolean isActive=false;
	/**
	 * powerOn mirrors the "flagPower" preference and the power switch; leServiceEnabled comes from
	 * "startLEService" and decides in onResume whether TWSService should run.
	 */
	public boolean powerOn,leServiceEnabled;
	public Context appContext;
	private Switch powerSwitch=null;
	public static boolean isStarted=false,isPaused=false;
	public static LinearLayout fbutton;
	/**
	 * Receives the PONG replies to sendPing; the "pong.message" code says which module answered (1
	 * music service, 2 second module, 3 TWS service) and sets its alive flag in App. Codes outside
	 * 1 to 3, including the default 0, change nothing. Being static, one instance is shared by
	 * every activity instance that registers it.
	 */
	public static BroadcastReceiver pongReceiver =new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
        
        	if(intent.getAction().equals("blue.music.com.mag.btmusic.PONG")) {
        		
        		int n=intent.getIntExtra("pong.message", 0);
        		
        		if(n==1) {

        			App.musicServiceAlive=true;
        			
        			}
        		if(n==2){

        			App.secondModuleAlive=true;
        			}
        		if(n==3){

        			App.twsServiceAlive=true;}
        	}

        }
	};
	/**
	 * Stored Bluetooth address from "btHeadAddress", empty when none is saved; only
	 * loadHeadsetAddress sets it and the battery service methods read it.
	 */
	String headsetAddress;
	
	/**
	 * Turning the switch on persists the flag, refreshes the info widget and starts
	 * BluetoothMusic; turning it off also stops the service, disconnects the audio profiles,
	 * clears the stored connect requests and broadcasts that no connection is in progress.
	 */
	CompoundButton.OnCheckedChangeListener powerSwitchListener = new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
	        if (isChecked) {
	            	
	            powerOn=true;
	            MainActivity.this.savePowerFlag(appContext);
	            InfoWidget.updateWidgets(appContext);
	            powerSwitch.setText(R.string.onoff1);
	            
	            
	            // From Android O a service started while the app may be in the background has to
	            // be started as a foreground service, so startForegroundService is used there.
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
		    	
	            	  startForegroundService(new Intent(getApplicationContext(), BluetoothMusic.class));
	      		}else{
	      			startService(new Intent(getApplicationContext(), BluetoothMusic.class));
	      		}
	        } else {
	        	
	        	powerOn=false;
	        	MainActivity.this.savePowerFlag(appContext);
	        	InfoWidget.updateWidgets(appContext);
	        	powerSwitch.setText(R.string.onoff2);
	        try{
	        	// Both stop calls name the same service class through different contexts;
	        	// stopService on a service that is not running just returns false.
	        	stopService(new Intent(getApplicationContext(),BluetoothMusic.class));
        	
			
        		stopService(new Intent(getBaseContext(),BluetoothMusic.class));
        		
        	
	        }catch (Exception e){e.printStackTrace();
	        }
	        // Marks the service as stopped at once rather than waiting for it to shut down.
	        BluetoothMusic.running=false;  
        	
            ProfileConnector devControllerExit = new ProfileConnector(appContext);
          	
          	// A2DP and then headset are dropped with a 100 ms gap, in the same order
          	// disconnectProfiles uses.
          	devControllerExit.disconnect(BluetoothProfile.A2DP);                
                    
                    SystemClock.sleep(100);
                    
                    devControllerExit.disconnect(BluetoothProfile.HEADSET);
                    
           // Clears the stored connectHeadset and connectPhone requests along with the profiles
           // just dropped.
           SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
			
           
           SharedPreferences.Editor editor = settings.edit();
			
			
			editor.putBoolean("connectHeadset", false);
			editor.putBoolean("connectPhone", false);
			
			editor.apply();
			
			sendConnectBroadcast(appContext, false);
			// This 300 ms sleep blocks the UI thread after the broadcast has gone out.
			SystemClock.sleep(300);
	        }
	    }
	};
	
	/**
	 * Every banner callback is empty, so load failures, clicks and impressions are ignored.
	 */
	BannerAdEventListener adEventListener = new BannerAdEventListener() {
		@Override
		public void onAdClicked() {}

		@Override
		public void onAdFailedToLoad(AdRequestError error) {}

		@Override
		public void onAdLoaded() {}

		@Override
		public void onImpression(ImpressionData data) {}

		@Override
		public void onLeftApplication() {}

		@Override
		public void onReturnedToApplication() {}
	};
	
	 /**
	  * Shows exactly one of the five tab labels, the one for currentpanel, and hides the rest; any
	  * value outside 0 to 4 falls back to the first label, like case 0.
	  */
	 private void setPanelVisibility(int currentpanel) {
		 
	
		
		 TextView tvpan1=(TextView) findViewById(R.id.textPanel1);
		 TextView tvpan2=(TextView) findViewById(R.id.textPanel2);
		 TextView tvpan3=(TextView) findViewById(R.id.textPanel3);
		 TextView tvpan4=(TextView) findViewById(R.id.textPanel4);
		 TextView tvpan5=(TextView) findViewById(R.id.textPanel5);
		 
		 switch (currentpanel) {
		 case 0:
			 
			 tvpan1.setVisibility(View.VISIBLE);
			 tvpan2.setVisibility(View.GONE);
			 tvpan3.setVisibility(View.GONE);
			 tvpan4.setVisibility(View.GONE);
			 tvpan5.setVisibility(View.GONE);
			 break;
		 case 1:
			 
			 tvpan1.setVisibility(View.GONE);
			 tvpan2.setVisibility(View.VISIBLE);
			 tvpan3.setVisibility(View.GONE);
			 tvpan4.setVisibility(View.GONE);
			 tvpan5.setVisibility(View.GONE);
			 break;
		 case 2:
			 
			 tvpan1.setVisibility(View.GONE);
			 tvpan2.setVisibility(View.GONE);
			 tvpan3.setVisibility(View.VISIBLE);
			 tvpan4.setVisibility(View.GONE);
			 tvpan5.setVisibility(View.GONE);
			 break;
		 case 3:
			 
			 tvpan1.setVisibility(View.GONE);
			 tvpan2.setVisibility(View.GONE);
			 tvpan3.setVisibility(View.GONE);
			 tvpan4.setVisibility(View.VISIBLE);
			 tvpan5.setVisibility(View.GONE);
			 break;
		 case 4:
			 
			 tvpan1.setVisibility(View.GONE);
			 tvpan2.setVisibility(View.GONE);
			 tvpan3.setVisibility(View.GONE);
			 tvpan4.setVisibility(View.GONE);
			 tvpan5.setVisibility(View.VISIBLE);
			 break;
		 default:
			 
			 tvpan1.setVisibility(View.VISIBLE);
			 tvpan2.setVisibility(View.GONE);
			 tvpan3.setVisibility(View.GONE);
			 tvpan4.setVisibility(View.GONE);
			 tvpan5.setVisibility(View.GONE);
			 break;
		 
		 }
	 }
	
	
	 

	 @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	 
	 private boolean isTelevision(Context context) {
		
		 
		 Configuration conf = context.getResources().getConfiguration();	 
		 // The type bits of uiMode are masked out first because the same field also packs the
		 // night-mode bits.
		 return (conf.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
	
	 }

	

			
	/**
	 * Coordinates of the last ACTION_DOWN and ACTION_UP, kept between the two events so
	 * dispatchTouchEvent can measure a swipe.
	 */
	private float touchDownX, touchDownY, touchUpX, touchUpY;
	  
	    // Константа, по которой определяем, свайп это или тап.
	    private static final int MIN_DISTANCE = 200;
	

/**
 * Opens the system Bluetooth settings; if no activity handles the action, the exception is printed
 * and nothing else happens.
 */
public void openBluetoothSettings() {
		
		try{
		
			 
		 Intent intentAct = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		 startActivity(intentAct);
		 
			} catch (Exception e){
				e.printStackTrace();
				
			}
		 
	      }

	
	 
	 
	 /**
	  * Passes each event to the normal dispatch first so child views still get taps, then compares
	  * down and up positions to detect a horizontal swipe. For example, down at x 600 and up at x
	  * 350 with a small vertical move gives deltaX 250, above MIN_DISTANCE, so it is a left swipe
	  * to the next panel; from panel 4 that makes 5, which showCurrentPanel wraps to 0.
	  */
	 @Override
		    public boolean dispatchTouchEvent(MotionEvent event) {
		 			super.dispatchTouchEvent(event);
		        
		        switch (event.getAction()) {
		
		        	case MotionEvent.ACTION_DOWN:
		        	
		        	touchDownX = event.getX();
		            touchDownY = event.getY();
		            return true;
		
		        	case MotionEvent.ACTION_UP:
		        	
		        	touchUpX = event.getX();
		            touchUpY = event.getY();
		            float deltaX = touchDownX - touchUpX;
		            float deltaY = touchDownY - touchUpY;
		           
		            	
		        // Если расстояние между позициями нажатия и отпускания по оси Х больше, чем по Y,
		            // то это свайп по горизонтали, если нет, то это вертикальный тап, игнорируем.
		            if (Math.abs(deltaX) > Math.abs(deltaY)) {
		            	// Если расстояние между позициями нажатия и отпускания меньше чем MIN_DISTANCE, игнорируем,
		                // если больше идем дальше.
		                if (Math.abs(deltaX) > MIN_DISTANCE) {
		                   
		                
		                // Если deltaX > 0, то это свайп влево
		                    if (deltaX > 0) {
		                    
		                    	// No upper bound is checked here; showCurrentPanel wraps values
		                    	// above 4 back to 0.
		                    	selectedPanel+=1;
		                    	showCurrentPanel();                    	
		                       
		                       return true;
		                    }
		                    // Если deltaX < 0, то это свайп вправо
		                    if (deltaX < 0) {
		                        
		                    	// Panel 0 has no previous panel, so a right swipe there leaves the
		                    	// panel unchanged.
		                    	if(selectedPanel==0) return false;
		                    	
		                    	selectedPanel-=1;
		                    	showPreviousPanel();   
		                    	
		                       return true;
		                    }
		                } else {
		                   
		                return false;
		                }
		            }
		            // Mostly vertical moves end here and count as consumed without changing the
		            // panel.
		            return true;
		       
		        
		        }
		        // Actions other than down and up, such as ACTION_MOVE, land here after super has
		        // already dispatched them.
		        return false;
		    }
	 
	/**
	 * Turns the default adapter on if it is off; any exception, including a null adapter on
	 * devices without Bluetooth, is printed.
	 */
	public void enableBluetooth(){
		 
		 try{
		  
		 BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
		 
		 if(!mBluetoothAdapter.isEnabled()){
			 mBluetoothAdapter.enable();
	 }
		 
		 }catch(Exception e){
			 
			 e.printStackTrace();
		 }
		 }
	 
	/**
	 * Counterpart of enableBluetooth; resetBluetooth calls it first and turns the adapter back on
	 * 4 s later.
	 */
	public void disableBluetooth(){
		 
		 try{
		  
		 BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
		 
		 if(mBluetoothAdapter.isEnabled()){
			 mBluetoothAdapter.disable();
	 }
		 
		 }catch(Exception e){
			 
			 e.printStackTrace();
		 }
		 }
	
	/**
	 * Broadcasts "ExitApp" so receivers of that action can shut down, then finishes this activity.
	 */
	protected void exitApp(){
		
		Intent i = new Intent();
		i.setAction("ExitApp");
		sendBroadcast(i);
		super.finish();
		
	}

/**
 * Stores 1 in "profileConnect" to mark the headset profile as the requested one, then drops and
 * reconnects HEADSET so an existing link is closed before connecting again.
 */
public void connectHeadsetProfile(Context context){
	
	saveProfileConnect(this,1);
	
	ProfileConnector devController = new ProfileConnector(context);
    
    devController.disconnect(BluetoothProfile.HEADSET);
    devController.connect(BluetoothProfile.HEADSET);
						
	
}
	protected void saveVoiceCommandSwitch(Context context,boolean com){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
         
         SharedPreferences.Editor ed=prefs.edit();	
				
		ed.putBoolean("switchVolCom",com);
		ed.apply();
		
	}
	 
	/**
	 * Persists whatever powerOn holds, so callers set the field first.
	 */
	protected void savePowerFlag(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
         
         SharedPreferences.Editor ed=prefs.edit();	
				
		ed.putBoolean("flagPower",powerOn);
		ed.apply();
		
	}

	/**
	 * Uses commit, which writes synchronously, so the profile choice is stored before the caller
	 * goes on to reconnect.
	 */
	protected void saveProfileConnect(Context context,int profile){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
         
         SharedPreferences.Editor ed=prefs.edit();	
				
		ed.putInt("profileConnect",profile);
		ed.commit();
		
	}

	/**
	 * Unlike exitApp it sends no ExitApp broadcast, so only this activity closes.
	 */
	public void closeApp(){
		
		finish();System.gc();
	}

/**
 * Same as connectHeadsetProfile but for A2DP, storing 2 in "profileConnect".
 */
public void connectPhoneProfile(Context context){
	
	saveProfileConnect(this,2);
	
	ProfileConnector devController = new ProfileConnector(context);                	
    
    devController.disconnect(BluetoothProfile.A2DP);
    devController.connect(BluetoothProfile.A2DP);	
	
}

/**
 * Drops both audio profiles with no pause between them and leaves the stored profile choice
 * untouched.
 */
public void disconnectProfiles(Context context){
	
	
	ProfileConnector devController = new ProfileConnector(context);                	
    
    devController.disconnect(BluetoothProfile.A2DP);
    devController.disconnect(BluetoothProfile.HEADSET);
    	
	
}

/**
 * Removes the stored headset name and address, the profile flags, connect requests and status
 * keys; commit writes synchronously, which matters in the reset flow where the process is ended a
 * few seconds later. Static so the reset dialog can call it with any context.
 */
public static void clearPreferences(Context context){
    try{

        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove("blPROFILE_A2DP");
        editor.remove("blPROFILE_HEADSET");

        editor.remove("profileConnect");            
        editor.remove("connectPhone");
        editor.remove("connectHeadset");

        editor.remove("headset_status");

    editor.remove("btHeadName");
    editor.remove("btHeadAddress");
    
        editor.remove("levelBT");

        editor.remove("headset_on");



    editor.commit();
    }catch(Exception e){e.printStackTrace();}

}


	/**
	 * Billing flags live in their own "BluetoothBilling" file, apart from the default preferences.
	 */
	private SharedPreferences getBillingPreferences() {
	    String BILLING_PREFERENCES_NAME = "BluetoothBilling";
	    return getApplicationContext().getSharedPreferences(
	            BILLING_PREFERENCES_NAME, MODE_PRIVATE);
	}
	private boolean isMusicPurchased() {
	    // Read the billing preferences:
	    SharedPreferences billingPreferences = getBillingPreferences();
	   
	    // A missing key reads as true, so the purchase counts as made unless false was stored.
	    return  billingPreferences.getBoolean("purchasemusic", true);
	}
	
	/**
	 * Runs at the end of onCreate, after "flagPower" was just saved as true; apply updates the
	 * in-memory preferences at once, so powerOn reads back true here.
	 */
	private void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        
        leServiceEnabled=prefs.getBoolean("startLEService", false);
        twsEnabled=prefs.getBoolean("twsststart", true);
        powerOn=prefs.getBoolean("flagPower", false);
        
		
		
		}
	
/**
 * Must run before startBatteryService or stopBatteryService, which call equals on headsetAddress.
 */
private void loadHeadsetAddress(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        headsetAddress = prefs.getString("btHeadAddress", "");
                
}

/**
 * Theme index from "mytheme", 0 when none was ever chosen.
 */
private int getThemeIndex() {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
    int idTheme = prefs.getInt("mytheme", 0);
    	
	return idTheme;
    	
	}
	
	
	/**
	 * Order matters here: the theme must be set before setContentView, selectedPanel must be known
	 * before the first fragment is added, and the pings go out before onResume reads the alive
	 * flags 300 ms later.
	 */
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
			  
		  super.onCreate(savedInstanceState);
		  
		  Intent intent = getIntent();
		  
	        String action = intent.getAction();
	        
	        if (action != null) {
	           
	        	
	        	// A "mag.position" launch opens the panel given by the "keystart" extra; that
	        	// value is used directly as an index into fragments, so it must be 0 to 4.
	        	if (action.equals("mag.position")) {
	        		
	        		selectedPanel=intent.getIntExtra("keystart", 0);
		          	}
	        	else {
	        		
	        		selectedPanel=0;
		          	}
		          	
		      
	        	
	        // A voice-command launch only starts the headset battery service and closes; finish()
	        // just schedules the close, so the rest of onCreate still runs.
	        if (action.equals("android.intent.action.VOICE_COMMAND")) {
	        	        	
	        	loadHeadsetAddress(MainActivity.this);
	        	startBatteryService(MainActivity.this);
	        	finish();
	        	
	        	
	          					 	}
	          	
	          	
	        } else {
	        
	        	selectedPanel=0;
	          	}
	        
	        themeMode = getThemeIndex();
		
			
		
		// An index outside 0 to 3 leaves the manifest theme in place.
		switch (themeMode) {
		  case 0:
		    	setTheme(R.style.AppTheme);
		    	break;
		  case 1:
		    	setTheme(R.style.AppThemeLigth);
		    	break;
		  case 2:
		    	setTheme(R.style.AppThemeGreyi);
		    	break;
		  case 3:
		    	setTheme(R.style.AppThemeBlue);
		    	break;
			}
			
		  
	
		
  if (isTelevision(MainActivity.this)){
		
			
	
		   	// In TV UI mode the screen is forced to landscape.
		   	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		   
		  
		  setContentView(R.layout.activity_main);
		
		// Unregistering first keeps the static receiver from being registered twice; the exception
		// thrown when it was not registered is ignored.
		try {unregisterReceiver(pongReceiver);} catch (Exception e) {}
		try{registerReceiver(pongReceiver,new IntentFilter("blue.music.com.mag.btmusic.PONG"));
		}catch(Exception e){
		}
	    
        // Each ping clears its module's alive flag before sending, so only a fresh PONG sets it
        // true again before onResume checks it.
        sendPing(getApplicationContext(),1);
     	sendPing(getApplicationContext(),2);
     	sendPing(getApplicationContext(),3);
     	
     	
		powerSwitch = (Switch) findViewById(R.id.switch_main);
		powerSwitch.setOnCheckedChangeListener(powerSwitchListener);
		
		fbutton = (LinearLayout) findViewById(R.id.LayPanel1);
		LinearLayout fbutton2 = (LinearLayout) findViewById(R.id.LayPanel2);
		LinearLayout fbutton3 = (LinearLayout) findViewById(R.id.LayPanel3);
		LinearLayout fbutton4 = (LinearLayout) findViewById(R.id.LayPanel4);
		LinearLayout fbutton5 = (LinearLayout) findViewById(R.id.LayPanel5);
		
		fbutton.setOnClickListener(this);
		fbutton2.setOnClickListener(this);
		fbutton3.setOnClickListener(this);
		fbutton4.setOnClickListener(this);
		fbutton5.setOnClickListener(this);
		
		
	       	
		// Hides the TWS tab when twsEnabled is false; onResume repeats this after loadSettings has
		// read the stored value.
		if (twsEnabled==false){
			
			findViewById(R.id.LayPanel4).setVisibility(View.GONE);
			
			}
		
		
        // Initialize components
        if (savedInstanceState == null) {
            // On a fresh start all five holders are built; after recreation the array starts empty
            // and showCurrentPanel fills entries as panels are opened.
            fragments[0] = new PanelHolder(0, new BluetoothHeadsetFragment());
        	fragments[1] = new PanelHolder(1, new DeviceListFragment());
        	fragments[2] = new PanelHolder(2, new SettingsFragment());
			fragments[3] = new PanelHolder(3, new TwsFragment());
			fragments[4] = new PanelHolder(4, new BoostFragment());
            getFragmentManager().beginTransaction().add(R.id.container, fragments[selectedPanel].fragment).commit();
            // Runs the add right away, so the isVisible checks in later panel switches see the
            // first fragment.
            getFragmentManager().executePendingTransactions();
        }
        
        setPanelVisibility(selectedPanel);
        
        try{ 
        	        	
  		  BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
  		  // If the adapter is off, the system dialog asking the user to turn it on is launched
  		  // with request code 1.
  		  if(!mBluetoothAdapter.isEnabled()){
  			        	
  			  		try{ 
  			  			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
  			  			startActivityForResult(enableBtIntent,1);
  			  		
  			  			}catch (Exception e){e.printStackTrace();}
  		  }
  		  
  	}catch (Exception ex) { ex.printStackTrace();}
        
        try {
        
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		
		SharedPreferences.Editor editor = settings.edit();
				
		// Resets the stored start panel to 0 once this launch is under way.
		editor.putInt("keystart", 0);
		editor.commit();
		
		}catch (Exception e) {}
		
		
		
		RfcommHeadsetClient.enabled=true;
	      
	     appContext = MainActivity.this;
	      	
		
	     // Opening the screen always marks power as on and saves it.
	     powerOn=true;
		
	     savePowerFlag(MainActivity.this);
		
		   
	     
	     try{
	     // Finds which app answers the voice-command action; if its label is "Bluetooth Music",
	     // "switchVolCom" is saved true, otherwise false. If nothing resolves, the exception lands
	     // in the catch and the flag keeps its old value.
	     Intent voiceIntent = new Intent("android.intent.action.VOICE_COMMAND");
	     PackageManager pm = this.getPackageManager();
	     ActivityInfo ai = pm.resolveActivity(voiceIntent, 0).activityInfo;

	     if (pm.getApplicationLabel(ai.applicationInfo).toString().equals("Bluetooth Music"))
	     {saveVoiceCommandSwitch(MainActivity.this,true);
                        
	     }else{
	     	
	     	saveVoiceCommandSwitch(MainActivity.this,false);
                    
	     }
	     
	     }catch (Exception ex){ ex.printStackTrace();}
	     
	     
	     InfoWidget.updateWidgets(MainActivity.this);
	     
	     BoostWidget.updateBoostWidget(MainActivity.this);
	     
	     InfoWidgetBatsmall.updateWidgets(MainActivity.this);
	     
	     loadSettings(); 
	     
	       	// onStart later sets this flag to true on every start.
	       	SettingsFragment.musicPurchased=	isMusicPurchased();
        
	}


	/**
	 * Also destroys the banner made in onStart; if there is none, the exception is printed.
	 */
	@Override
	protected void onDestroy() {
	    isActive=false;
	    try {unregisterReceiver(pongReceiver);} catch (Exception e) {}
	    
	    
	    try{
	    	
	    	adBannerView.destroy();}catch (Exception ex) { ex.printStackTrace();}
	    
	    super.onDestroy();
	}
	 
	 
	 private BannerAdView adBannerView;
	 
	/**
	 * Two back presses within 2000 ms exit: a press at t shows the toast and records t, a press at
	 * t+1500 calls exitApp, while a press at t+2500 only shows the toast again. Other keys get the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // Double check that the user wants to exit the app
	        if  (System.currentTimeMillis() - lastBackPressTime > 2000) {
	        	Toast toast = Toast.makeText(getApplicationContext(), R.string.exitapp, Toast.LENGTH_SHORT);
	        	toast.show();
	        	lastBackPressTime = System.currentTimeMillis();
	        } else {
	        	
	        	exitApp();
	        }
	        
	        return true;
	   
	        
	        
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	
	 @Override
	 protected void onPause() {
		    super.onPause();
		    
		}
	
	@Override
	protected void onResume() {
	    super.onResume();
	   if(twsEnabled==false) findViewById(R.id.LayPanel4).setVisibility(View.GONE);
	    
				
				
				// The 300 ms delay gives the modules pinged in onCreate time to answer before the
				// alive flags are read.
				Handler handler = new Handler();
	            handler.postDelayed(new Runnable() {
	    			     			
	    			    @Override
	    			    public void run() {
						
						
					
					if (!App.musicServiceAlive){
	            	 
						powerSwitch.setChecked(powerOn);
	                 }else if(App.musicServiceAlive){
	            	 
	            	 	 // With the music service running, the listener is detached while the
	            	 	 // switch is set, so restoring its state does not start or stop the
	            	 	 // service again; when the service is not alive, setChecked can fire the
	            	 	 // listener and start BluetoothMusic.
	            	 	 powerSwitch.setOnCheckedChangeListener(null);
	            	 	 powerSwitch.setChecked(powerOn);
	            	 	 powerSwitch.setText(powerOn ? R.string.onoff1 : R.string.onoff2);
	            	 	 powerSwitch.setOnCheckedChangeListener(powerSwitchListener);}
					
					// With the LE option on, TWSService is stopped and started again when its ping
					// got no answer; with it off, a TWSService that answered is stopped.
					if(leServiceEnabled==true){ 
					
					if (App.twsServiceAlive == false){
		              	 
		            try{stopService(new Intent(getApplicationContext(), TWSService.class));}catch (Exception e){e.printStackTrace();} 	 
						
		              	 startService(new Intent(getApplicationContext(), TWSService.class));
					}
	              }else if(leServiceEnabled==false){ if (App.twsServiceAlive == true){
	              	 
	              	
	              	 	stopService(new Intent(getApplicationContext(), TWSService.class));
	            	 	}
	                 }
					 		    			    }
	            }, 300);
	 	}
	
	 @Override
	    protected void onStart() {
	        super.onStart();
	        isActive=true;
	        
	        // Registers this instance as the activity BluetoothReceiver refers to.
	        BluetoothReceiver.currentActivity = this;
	        	
	        setPanelVisibility(selectedPanel);
	        
	        App app = App.getInstance();
	                app.initScreenMetrics(this);
	                ((FrameLayout) findViewById(R.id.adView)).removeAllViews();
	                  	
	                // The banner is rebuilt on every start: the container is emptied and the old
	                // view destroyed before a new one is made.
	                if(adBannerView !=null)adBannerView.destroy();
	 				
	                 adBannerView = null;
	                 
	                	 SettingsFragment.musicPurchased=true;
	                             	
	                     adBannerView = new BannerAdView(this);
		                 	
	                     // Banner width is the stored screen width plus 10 pixels; its height
	                     // wraps the ad.
	                     int widthAdView = app.screenWidthCopy + 10;
					
	                     RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	                     widthAdView,
	                     RelativeLayout.LayoutParams.WRAP_CONTENT);
					
	                     adBannerView.setAdSize(AdSize.BANNER_320x50);
	                     adBannerView.setAdUnitId("YOUR_AD_UNIT_ID");
	                     
	                     ((FrameLayout) findViewById(R.id.adView)).addView(adBannerView, params);
				
	                            
	                     AdRequest adRequest = new AdRequest.Builder().build();
	                     
	                     adBannerView.setBannerAdEventListener(adEventListener);
									
	                     adBannerView.loadAd(adRequest);
	                 
  // Clears the pending-start flag in App; nothing else is done for it here.
  if(App.startPending){
        	
        	App.startPending=false;
        	
         	  }
	 }
	
	@Override
	protected void onStop() {
	    super.onStop();
	    isActive=false;
	    
	  }
	
	/**
	 * Broadcasts "mag.com.net.connect" with the connecting flag under "progress"; the power switch
	 * sends false after powering off.
	 */
	public void sendConnectBroadcast(Context context, boolean connecting) {
		
		Intent intent = new Intent("mag.com.net.connect");
		
         try{	
		 	intent.putExtra("btMessage", 4546);
		 	intent.putExtra("progress", connecting);
	        	
	        	context.sendBroadcast(intent);
	        	
			}catch(Exception e1)
			{
				e1.printStackTrace();
				
				
			}
		}
	/**
	 * Only values 1 to 3 clear a flag first, yet any value is broadcast under "module"; the
	 * matching reply is handled by pongReceiver.
	 */
	public static void sendPing(Context context, int value) {
	    
		if(value==1)
			
			App.musicServiceAlive=false;
		
		if(value==2)
			
			App.secondModuleAlive=false;
		if(value==3)
			
			App.twsServiceAlive=false;
			
		
		Intent intent = new Intent();
        intent.setAction("blue.music.com.mag.btmusic.PING");
        intent.putExtra("module", value);
        context.sendBroadcast(intent);
	
}
	/**
	 * Shows the panel already chosen in selectedPanel, clamping negatives to 0; unlike
	 * showCurrentPanel it creates no missing holder, returning when the slot is empty, and it
	 * replaces the container content even if that fragment is visible. Any exception in the
	 * transaction is ignored.
	 */
	public void showPreviousPanel() {
		
		if (selectedPanel<=0)selectedPanel=0;
        
		if (fragments[selectedPanel] == null) return;

        setPanelVisibility(selectedPanel);
        
        Fragment currfragment=null;

        try {FragmentTransaction ft = getFragmentManager().beginTransaction();
        
        ft.setCustomAnimations(R.animator.card_flip_right_enter, R.animator.card_flip_right_exit); 
        
        if (fragments[selectedPanel].fragment.isVisible()){
        	
        	currfragment = fragments[selectedPanel].fragment;}
        else{ 
        	
  		  currfragment = fragments[selectedPanel].fragment;}
  		  	
      		  	
        ft.replace(R.id.container, currfragment);
        ft.addToBackStack("Swip");
        ft.commit();
        getFragmentManager().executePendingTransactions();
        
         }catch (Exception ex) {}
	}

	

	  /**
	   * The five tab layouts map to panels 0 to 4; the bar icons open the reset dialog, open
	   * Bluetooth settings or close the activity. System.gc runs after every click.
	   */
	  @Override
	  public void onClick(View v) {
	          // Check if the click came from the bar
	    			
	    			if (v.getId() == R.id.LayPanel1) {
          	  
          	  
        	  selectedPanel=0;
          	  showCurrentPanel();
          	  
          	  }
          
          if (v.getId() == R.id.LayPanel2) {
              	  
        	  
        	  selectedPanel=1;
        	  showCurrentPanel();
              	  }
          
          if (v.getId() == R.id.LayPanel3) {
              	  
        	  selectedPanel=2;
        	  showCurrentPanel();
              	  }
          if (v.getId() == R.id.LayPanel4) {
        	  
        	  selectedPanel=3;
        	  showCurrentPanel();
        	  	  }
          if (v.getId() == R.id.LayPanel5) {
        	  
        	  selectedPanel=4;
        	  showCurrentPanel();
        	  	  }
          if (v.getId() == R.id.imgBarReset) {
        	  
        	  showResetDialog();
        	  	  }

          if (v.getId() == R.id.imgBarBT) {
        openBluetoothSettings();
        	  	  }

          if (v.getId() == R.id.imgBarClose) {
        	  
        	  closeApp();
        	  	  }

          
          System.gc();
	      }


/**
 * Asks for confirmation; OK clears the stored headset data, stops the music and booster services,
 * starts the Bluetooth reset and refreshes both widgets, while Cancel does nothing.
 */
public void showResetDialog() {
	  DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
		                  @Override
		                  public void onClick(DialogInterface dialogInterface, int i) {
		                      clearPreferences(appContext);
		                      stopService(new Intent(appContext, BluetoothMusic.class));
		                      stopService(new Intent(appContext, BoosterService.class));
		                	  resetBluetooth();
		                	  
		                      InfoWidget.busy=false;
			 					
		                      	   InfoWidget.updateWidgets(appContext);
		                      	   BoostWidget.updateBoostWidget(appContext);
		                	  
		                  }
	  };

		              DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
		                  @Override
		                  public void onClick(DialogInterface dialog, int which) {
		                      // Do nothing
		                  }
		              };

		              AlertDialog.Builder builder;
				
				 try{
			    // The custom dialog style is tried first; if building with it throws, the default
			    // style is used.
			    builder = new AlertDialog.Builder(this,R.style.AirFulltDialog);
				 }catch(Exception e){ e.printStackTrace(); builder = new AlertDialog.Builder(this);}
		      

              String message = this.getResources().getString(R.string.messag1);
              
              builder.setTitle("Reset")
                     .setMessage(message)
                     .setNegativeButton(android.R.string.cancel, negativeListener)
                     .setPositiveButton(android.R.string.ok, positiveListener)
                     .create();

              builder.show();

  }

/**
 * Turns the adapter off at once, then 4000 ms later turns it back on, waits 1500 ms on the main
 * thread and ends the whole process with System.exit(0).
 */
public void resetBluetooth(){
	
	disableBluetooth();
	
	Toast.makeText(appContext, "Reset Bluetooth", Toast.LENGTH_LONG).show();
	
	Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

		@Override
		public void run() {
			
		enableBluetooth();
			
			SystemClock.sleep(1500);
			
			System.exit(0);
			
		}
    	}, 4000);
	
}

/**
 * Makes selectedPanel current: values below 0 or above 4 become 0, a missing holder is created,
 * the tab label is updated and the fragment is put in the container. The transaction is added to
 * the back stack and committed even when nothing was replaced.
 */
public void showCurrentPanel() {
	
	if (selectedPanel<=0)selectedPanel=0;if (selectedPanel>4)selectedPanel=0;
	
    if (fragments[selectedPanel] == null) {
    	switch (selectedPanel) {
    		case 0:
    			fragments[0] = new PanelHolder(0, new BluetoothHeadsetFragment());
    			break;
    		case 1:
    			fragments[1] = new PanelHolder(1, new DeviceListFragment());
    			break;
    		case 2:
    			fragments[2] = new PanelHolder(2, new SettingsFragment());
    			break;
    		case 3:
    			fragments[3] = new PanelHolder(3, new TwsFragment());
    			break;
    		case 4:
    			fragments[4] = new PanelHolder(4, new BoostFragment());
    			break;
    		default:
            }
    	}
    
    setPanelVisibility(selectedPanel);
    
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    
    ft.setCustomAnimations(R.animator.card_flip_right_enter, R.animator.card_flip_right_exit); 
    
    // Skips replace when the fragment is already visible, so switching to the current panel does
    // not swap it for itself.
    if (!fragments[selectedPanel].fragment.isVisible())
    ft.replace(R.id.container, fragments[selectedPanel].fragment);
    	
    ft.addToBackStack("Swip");
    ft.commit();
    getFragmentManager().executePendingTransactions();
 
    }


/**
 * Needs headsetAddress loaded, and an empty address skips the start. Any running instance is
 * stopped first, then the service is started with the headset's BluetoothDevice and "device.new"
 * set to true.
 */
public void startBatteryService(Context context) {
	
	stopBatteryService(context);
	
				if (!headsetAddress.equals("")) {
				try{ 	
					
					BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
					    
				    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(headsetAddress);
				    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){	    	
				    
				    
				   				    
				    context.startService(new Intent(context, BatteryBTService.class)
				    .putExtra("device.extra", device)
				    .putExtra("device.new", true));}
				    
				    else{
					    context.startService(new Intent(context, BatteryBTService.class)
					    .putExtra("device.extra", device)
					    .putExtra("device.new", true));
				    	
				    	
				    }
				    
					}catch (Exception ex) { ex.printStackTrace();} 
			}
			
	   
}
/**
 * Does nothing when no address is stored; otherwise stops BatteryBTService with the same extras
 * that startBatteryService uses.
 */
public void stopBatteryService(Context context) {
	
					if (!headsetAddress.equals("")) {
					   
					
					BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
						    
					    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(headsetAddress);
						        
					    context.stopService(new Intent(context, BatteryBTService.class)
					    .putExtra("device.extra", device)
					    .putExtra("device.new", true));
					
				} 
				
		   
}

}
