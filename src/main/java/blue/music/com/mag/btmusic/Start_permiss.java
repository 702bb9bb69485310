/*
 * Shows the same permission checks as the launch screen on demand, with the app_permiss layout
 * plus an always-visible panel that opens the app's system details page. Each resume recomputes
 * location permission, location state and overlay permission, and shows a panel for each missing
 * location item. Both start flags are written true when all three hold and false otherwise, so
 * SplashActivity shows its permission layout on the next launch if anything is missing. The bottom
 * button only closes this screen.
 */
package blue.music.com.mag.btmusic;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class Start_permiss extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.AppThemeLigth);
        
        // Every view lookup in onResume depends on this layout being set.
        setContentView(R.layout.app_permiss);
     
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		}
	
	/**
	 * Same check as the launch screen's: network provider off with GPS on is reported as off.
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
	 * Writes the keys SplashActivity reads, synchronously through commit().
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
	public void onClick(View v) {
			int id = v.getId();

			if(id==R.id.permisBtn){
				
    	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    	    		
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
	protected void onResume() {
		super.onResume();
		
			// Recomputed on every resume, so changes made in settings count on return.
			boolean permresult = false;
			boolean locresult = false;
			boolean winresult = false;
	        
		    Button button = (Button) findViewById(R.id.permisBtn);          
		    button.setOnClickListener(this);  
		    
		    LinearLayout lv = (LinearLayout) findViewById(R.id.layPermis);
		    
		    Button button2 = (Button) findViewById(R.id.locatBtn);          
		    button2.setOnClickListener(this);  
		    
		    LinearLayout lv2 = (LinearLayout) findViewById(R.id.layLocal);
		    
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	    	    if(checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
	    	    
	    		lv.setVisibility(View.VISIBLE);
	    		permresult = false;
	    		
	    	    }else{
	    	    	
		    		lv.setVisibility(View.GONE);
		    		permresult = true;
	    	    }
		    }else{
		    	
		    	// Below M this stays false, so the flags are always written false there.
		    	permresult = false;
		    	
		    }
		    
		    boolean locenabled = isLocationEnabled();
			
		    if(!locenabled){
			    
		    	lv2.setVisibility(View.VISIBLE);
		    	locresult = false;
		    	
		    }else{
		    	
		    	lv2.setVisibility(View.GONE);
		    	locresult = true;
		    	
		    }
		    
		    LinearLayout lv3 = (LinearLayout) findViewById(R.id.layClearP);
		    lv3.setVisibility(View.VISIBLE);
		    
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
		    	
				Button button56 = (Button) findViewById(R.id.turnvin);          
			    button56.setOnClickListener(new View.OnClickListener() {

			        @Override
			        public void onClick(View view) {
			        	Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			        	intent.setData(Uri.parse("package:" + App.getInstance().getPackageName()));
			    	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	startActivity(intent);
			        	
			        }

			    });
		    
			    // No overlay panel is toggled here; the grant only feeds the combined result.
			    winresult = Settings.canDrawOverlays(getApplicationContext());
			    
		    }else{
		    	
		    	winresult = true;
		    	
		    }
		    
		    Button offperm = (Button) findViewById(R.id.offperm);
		    // The shared layout's button is given a fixed tint, white text and a new label; here
		    // it only closes the screen.
		    offperm.setBackgroundTintList(ColorStateList.valueOf(0xFF009688)); 
		    offperm.setTextColor(0xFFFFFFFF);
	        offperm.setText(R.string.permis11);
		        
		        offperm.setOnClickListener(new View.OnClickListener() {
				      public void onClick(View view) {
				    	  finish();
				      }
				    });
		        
		        
		        // Trace: permission granted and location on but overlay refused gives false,
		        // false, so SplashActivity's next start reads "ferststart" as false and shows the
		        // permission layout.
		        if((permresult & locresult) & winresult){
			    	
			    	saveStartFlags(this, true, true);
			    	
			    }else{
			    	
			    	saveStartFlags(this, false, false);
			    }
		        
		        Button clear = (Button) findViewById(R.id.clearPerm);
		        
		        clear.setOnClickListener(new View.OnClickListener() {
		        	
				      public void onClick(View view) {
				    	  
				    	  
				    	  // Opens this app's page in system settings, where its granted
				    	  // permissions are managed.
				    	  Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				    	  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	  Uri uri = Uri.fromParts("package", getPackageName(), null);
				    	  intent.setData(uri);
				    	  startActivity(intent);
				    	  
				      }
		        });
	        
	        		
		    
		}
	    
}
