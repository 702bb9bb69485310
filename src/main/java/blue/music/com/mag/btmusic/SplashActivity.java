/*
 * Decides at launch whether to show the permission screen or go straight to MainActivity, using
 * the "ferststart" preference. On Android M and later with that flag false, it shows app_permiss.
 * Each resume then checks coarse location permission, whether location is on and whether overlays
 * may be drawn, and shows a panel for each one missing. When all three hold, it saves both flags
 * true and opens MainActivity. Below M, both flags are saved true and it hands off at once.
 */
package blue.music.com.mag.btmusic;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class SplashActivity extends Activity implements View.OnClickListener {

	boolean overlayGranted = false;
	boolean locationPermissionGranted = false;
	boolean locationEnabled = false;
	boolean overlayReady = false;
	/**
	 * Static, so it outlives a recreate of this activity; it is set when the overlay settings page
	 * opens and consumed in onResume on API 26 only.
	 */
	private static boolean returnedFromSettings = false;
	
	/**
	 * On P and later this asks LocationManager; earlier it reads the LOCATION_MODE secure setting,
	 * where any failure leaves false. The negated provider test holds only when the network
	 * provider is off and GPS is on, and then the result is forced to false.
	 */
	private boolean isLocationEnabled(){
		
		boolean val = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			
		    LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		    val = lm != null && lm.isLocationEnabled();
	
		}else{
			
			try {
	    			
				int locationMode = 0;
				
			    locationMode = Settings.Secure.getInt(this.getContentResolver(),
			    		Settings.Secure.LOCATION_MODE);
			    val = locationMode != Settings.Secure.LOCATION_MODE_OFF;

			} catch (Throwable e) {
			
			}
		}

		LocationManager locationManager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );
	    boolean network_enabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	    boolean gps_enabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
	    if( (! (network_enabled | !gps_enabled)))
	    {
	    	val = false;
	    }
		
	    return val;
	    
		
	}
	
	/**
	 * False when the key was never stored, which sends M and later to the permission layout.
	 */
	private boolean isFirstStart(Context cx){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cx);
        return sharedPreferences.getBoolean("ferststart", false);
	}
	
	/**
	 * commit() writes synchronously, so the flags are stored before the activity finishes;
	 * failures are only logged.
	 */
	private void saveStartFlags(Context cx, boolean ffl, boolean twflag){
		try{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("ferststart", ffl);
		editor.putBoolean("twsststart", twflag);
		editor.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
	    // Result code 1 rebuilds the activity, so onCreate chooses the screen again.
	    if (resultCode == 1) {
	        recreate();
	    }
	}
	@Override
	public void onClick(View v) {
			int id = v.getId();

			if(id==R.id.permisBtn){
				
    	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    	    		// There is no permission callback here; the panels update in the onResume that
    	    		// follows the dialog.
    	    		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
    	    				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
    	        }
			}
			
			if(id==R.id.locatBtn){

    	        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    		startActivity(intent);

			}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.AppThemeLigth);
        
        
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

			if(!isFirstStart(this)){
		        
		        setContentView(R.layout.app_permiss);
		        
			}else{
				
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				this.finish();
				
			}
			
        }else{
			
        	saveStartFlags(this, true, true);
			
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			this.finish();
			
		}
     
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// API 26 only: coming back from the overlay page re-requests location permissions once,
		// clearing the flag first so later resumes don't ask again.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
		
			if(returnedFromSettings){
					
					returnedFromSettings = false;
					
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			    	    		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
			    	    				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
			        }
				}
			
			}

		    // These lookups need app_permiss inflated; the hand-off path calls finish() inside
		    // onCreate, which skips onResume.
		    Button button = (Button) findViewById(R.id.permisBtn);          
		    button.setOnClickListener(this);  
		    
		    LinearLayout lv = (LinearLayout) findViewById(R.id.layPermis);
		    
		    Button button2 = (Button) findViewById(R.id.locatBtn);          
		    button2.setOnClickListener(this);  
		    
		    LinearLayout lv2 = (LinearLayout) findViewById(R.id.layLocal);
		    
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
		    	
	    	    // The location panel and flag depend on the coarse permission alone.
	    	    if(checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
	    	    	
	    	    	lv.setVisibility(View.VISIBLE);
	    	    	locationPermissionGranted = false;
	    	    }else{
	    	    	
	    	    	locationPermissionGranted = true;
		    		lv.setVisibility(View.GONE);
	    	    
	    	    }
		   }
        	
		    boolean locenabled = isLocationEnabled();

		    if(!locenabled){
			    
		    	lv2.setVisibility(View.VISIBLE);
		    	locationEnabled = false;
		    	
		    }else{
		    	
		    	lv2.setVisibility(View.GONE);
		    	locationEnabled = true;
		    	
		    }
		    
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				
				LinearLayout lv3 = (LinearLayout) findViewById(R.id.laywindows);
				
				overlayGranted = Settings.canDrawOverlays(getApplicationContext());
				
				if(!overlayGranted){
					
					overlayReady = false;
					lv3.setVisibility(View.VISIBLE);
					
					Button turnin = (Button) findViewById(R.id.turnvin);          
				    turnin.setOnClickListener(new View.OnClickListener() {

				        @Override
				        public void onClick(View view) {
				        	Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				        	intent.setData(Uri.parse("package:" + App.getInstance().getPackageName()));
				    	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        	startActivity(intent);
				        	returnedFromSettings = true;
				        }

				    });
					
				}else{
					
					overlayReady = true;
					lv3.setVisibility(View.GONE);
					
				}
					
			}else{
				
					// Below M no overlay grant exists, so this check counts as met.
					overlayReady = true;
				
			}
	        
	        Button offperm = (Button) findViewById(R.id.offperm);
	        offperm.setText(R.string.permis10);
	        
	        offperm.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View view) {
			    	  
			    	  Intent intent = new Intent(getApplication(), MainActivity.class);
			    	  startActivity(intent);
					   
					  // Skipping marks the first start done so later launches bypass this screen,
					  // but stores the second flag false.
					  saveStartFlags(getApplication(), true, false);
					  finish();
			      }
			    });
	        
	        // All three must hold. Because this runs on each resume, granting the last item in
	        // settings and returning is enough to move on.
	        if(locationEnabled & locationPermissionGranted & overlayReady){
	        	
	        	Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				saveStartFlags(this, true, true);
				this.finish();
	        	
	        }
	        
		}
	    
}
