/*
 * Lists the phone's bonded Bluetooth devices, each with an icon, a description and a profile code
 * worked out from its device class and advertised service UUIDs. On each resume, refreshDevices
 * runs scanBondedDevices, which calls buildDeviceInfo and hasProfile for every device. It stores
 * the array in the static devices field and posts a message with arg1 10. The handler then turns
 * that array into DeviceItem rows for the ListView inflated in onCreateView. Because the handler
 * reads the static field rather than the message, it shows whatever the latest scan stored.
 */
package blue.music.com.mag.btmusic;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import blue.music.com.mag.btmusic.bluetooth.DeviceNames;
import blue.music.com.mag.btmusic.devicelist.DeviceAdapter;
import blue.music.com.mag.btmusic.devicelist.DeviceInfo;
import blue.music.com.mag.btmusic.devicelist.DeviceItem;
import blue.music.com.mag.btmusic.profile.ProfileNames;
import blue.music.com.mag.btmusic.profile.ProfileUuids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class DeviceListFragment extends Fragment {

	private View rootView;
	ListView listView;
	

	/**
	 * Handler(Callback) binds to the looper of the thread that builds the fragment, so the adapter
	 * is set later on that thread, not inside refreshDevices. Only arg1 10 is acted on. A null
	 * devices array returns true and leaves the list untouched; every other path returns false.
	 */
	Handler handler = new Handler(new Handler.Callback() {
	        @SuppressWarnings("deprecation")
			@Override
	        public boolean handleMessage( Message msg ) {
	            
	        	if(msg.arg1==10){
		        	
		        	try {
		        	ArrayList<DeviceItem> list = new ArrayList<>();

		    	    if(devices==null){
		    	    	
		    	    	return true;
		    	    	
		    	    }
		    	    
		    	    for (int i = 0, len = devices == null ? 0 : devices.length;
		    	            i < len; ++i) {
		    	        // The row's first field is the array position as text, so rows keep the
		    	        // order the bonded set gave.
		    	        list.add(new DeviceItem(String.valueOf(devices[i].index), 
		    	        		devices[i].name, devices[i].description, 
		    	        		devices[i].icon, devices[i].address, devices[i].profile));
		    	        
		    	    }
		    	    DeviceAdapter adapter = new DeviceAdapter( getActivity() , list);
		    	    listView.setAdapter(adapter);
		    	    
		        	}catch(Exception e){
		        		
		        		// A failure while building rows is only logged, and the ListView keeps its
		        		// previous adapter.
		        		e.printStackTrace();
		        		
		        	}
	        	}
	        	
	            return false;
	        }
	    } );
	
	/**
	 * Mode 0 asks whether any UUID maps to code 10 or 13, and mode 1 whether any maps to code 1,
	 * with codes from ProfileUuids.fromUuid. Phones answer false before their UUIDs are read. A
	 * UUID that throws resets the result to false, but a later UUID can set it true again, so the
	 * answer can depend on UUID order.
	 */
	private boolean hasProfile(int mode, BluetoothDevice dev)
	{
	    BluetoothClass cls = dev.getBluetoothClass();
	    boolean kb = false;

	    switch(cls.getMajorDeviceClass())
	    {
	        case BluetoothClass.Device.Major.PHONE:
	            return kb;

	    }

	    ParcelUuid[] uuids = dev.getUuids();

	    if (uuids != null) {
	        
	    	for (ParcelUuid x : uuids) {
	            
	    		try {
	    			
	    			if(x.getUuid()!=null){
	            	int profile = ProfileUuids.fromUuid(ParcelUuid.fromString( x.getUuid().toString() ));
	    			
	            	// Codes above 14 and code 2 land in the empty branch and never change the
	            	// result.
	            	if((profile > 14)|(profile == 2)){
	            		// profile codes ignored here
	            	}else{
	            		
	            		if((profile == 1)&(mode == 1))
	    		        {
	            			kb = true;
	    		        }
	            		
	            		if((profile == 10)&(mode == 0))
	    		        {
	            			kb = true;
	    		        }
	            		
	            		if((profile == 13)&(mode == 0))
	    		        {
	    		            kb = true;
	    		        }
	            	}
	    			}
	    		} catch(Exception e){
	    			e.printStackTrace();
	    			kb = false;
	    		}
	            
	        }
	    }

	    return kb;
	}
	
	/**
	 * Builds the icon and description for one device from its major class. Most classes get a
	 * fixed label and either their own icon or the generic one set first. Audio/video devices pick
	 * an icon by ranking their UUID profiles and list the profile names. Peripherals take the
	 * UUID-based result and fall back to a label chosen by keyboard or pointing kind. Name,
	 * address, index and profile are filled in afterwards by scanBondedDevices.
	 */
	private DeviceInfo buildDeviceInfo(BluetoothDevice dev){
		
		DeviceInfo deviceInfo = new DeviceInfo();
		
	    BluetoothClass cls = dev.getBluetoothClass();
	    
	    int major = cls.getMajorDeviceClass();   
	    // Generic icon, kept by every class below that sets none; the peripheral branch replaces
	    // the whole object, so this default never reaches it.
	    deviceInfo.icon = R.mipmap.ic_bt_device;
	    
	    String profile = "";
	    
	    switch(major)
	    {
	        case BluetoothClass.Device.Major.COMPUTER:
	            deviceInfo.description = "COMPUTER";
	            deviceInfo.icon = R.mipmap.ic_bt_comp;
	            break;

	        case BluetoothClass.Device.Major.PHONE:
	            deviceInfo.description = "PHONE";
	            deviceInfo.icon = R.mipmap.ic_bt_phone;
	            break;

	        case BluetoothClass.Device.Major.TOY:
	            deviceInfo.description = "TOY";
	            break;

	        case BluetoothClass.Device.Major.WEARABLE:
	            deviceInfo.description = "WEARABLE";
	            deviceInfo.icon = R.mipmap.ic_bt_watch;
	            break;

	        // No fixed label here: with no UUIDs known the device keeps the generic icon and
	        // whatever description a new DeviceInfo holds.
	        case BluetoothClass.Device.Major.AUDIO_VIDEO:
	        {
	        	ParcelUuid[] uuids = dev.getUuids();
	        	
	        	if (uuids != null) {
	        		
	        		// a lower value keeps its icon against later profiles
	        		int topRatedProfile = 100;
	        		
	        		for (ParcelUuid raw : uuids) {
	        			
	        			try {
	        				
	        				if(raw.getUuid()!=null){
	        				int code = ProfileUuids.fromUuid(ParcelUuid.fromString( raw.getUuid().toString() ));
	        				
	        				if((code > 14)|(code == 2)){
	        					// profile codes ignored here
	        				}else{
	        					
	        					// Traced precedence: code 1 sets the rank to 1, and nothing later
	        					// beats it. Code 10 sets 14, so a later 13 (13 < 14) or 1 still
	        					// replaces the speaker icon. Code 13 sets 9, so a later 1 replaces
	        					// it but a later 10 does not (10 < 9 fails). The result is 1 over
	        					// 13 over 10 in any UUID order.
	        					if((code == 1)&(code < topRatedProfile)){
	        						deviceInfo.icon = R.mipmap.ic_bt_a2dp;
	        						topRatedProfile = code;
	        					}
	        					
	        					if((code == 10)&(code < topRatedProfile)){
	        						deviceInfo.icon = R.mipmap.ic_bt_speak;
	        						topRatedProfile = 14;
	        					}
	        					
	        					if((code == 13)&(code < topRatedProfile)){
	        						deviceInfo.icon = R.mipmap.ic_bt_head;
	        						topRatedProfile = 9;
	        					}
	        					
	        					// Each accepted code whose name lookup is non-null is appended on
	        					// its own line in UUID order; codes 1 and 13 give both names
	        					// joined by a newline.
	        					String tempDesc = ProfileNames.nameOf(code);
	        					
	        					if(tempDesc!=null){
	        						
	        						if(deviceInfo.description!=null){
	        							tempDesc = deviceInfo.description +"\n"+ tempDesc;
	        						}
	        						deviceInfo.description = tempDesc;
	        						
	        					}
	        				}
	        				}
	        			} catch (Exception e) {
	        				
	        				// A failing UUID is skipped, and the icon and description keep what
	        				// earlier UUIDs set.
	        				e.printStackTrace();
	        				
	        			}
	        		}
	        	}

	            break;
	        }

	        case BluetoothClass.Device.Major.HEALTH:
	            deviceInfo.description = "HEALTH";
	            deviceInfo.icon = R.mipmap.ic_bt_medic;
	            break;

	        case BluetoothClass.Device.Major.IMAGING:
	            deviceInfo.description = "IMAGING";
	            break;

	        case BluetoothClass.Device.Major.NETWORKING:
	            deviceInfo.description = "NETWORKING";
	            break;

	        case BluetoothClass.Device.Major.MISC:
	            deviceInfo.description = "MISC";
	            break;

	        case BluetoothClass.Device.Major.UNCATEGORIZED:
	            deviceInfo.description = "UNCATEGORIZED";
	            break;
	            
	        case BluetoothClass.Device.Major.PERIPHERAL:
	        	
	        	// The mask keeps only the keyboard and pointing bits of the device class, leaving
	        	// the four kinds the cases test.
	        	switch( cls.getDeviceClass() & BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING )
	            {
	                case BluetoothClass.Device.PERIPHERAL_POINTING:
	                	// The UUID-derived object replaces the class-based one. If the icon is
	                	// still 0, meaning none of codes 1, 10 or 13 set it, the fixed label
	                	// overwrites any gathered profile names and the mouse icon is used.
	                	deviceInfo = buildDeviceInfoFromUuids(dev);
	                	if(deviceInfo.icon==0){    
	                		
	                		profile = "MOUSE";
	                		deviceInfo.description = profile;
	                		deviceInfo.icon = R.mipmap.ic_bt_mous;
	                	}
	                	// MOUSE
	                	break;
	                    
	                case BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING:
	                	
	                	deviceInfo = buildDeviceInfoFromUuids(dev);
	                	if(deviceInfo.icon==0){    
	                		
	                		profile = "KEYBOARD + MOUSE";
	                		deviceInfo.description = profile;
	                		deviceInfo.icon = R.mipmap.ic_bt_keyboard;
	                		
	                	}
	                	        	
	                		break;
	                    
                	case BluetoothClass.Device.PERIPHERAL_KEYBOARD:

                		// Same fallback as the combo case: a plain keyboard gets the keyboard icon
                		// but its own label.
                		deviceInfo = buildDeviceInfoFromUuids(dev);
                		if(deviceInfo.icon==0){  
                			
		                	profile = "KEYBOARD";
		                	deviceInfo.description = profile;
		                	deviceInfo.icon = R.mipmap.ic_bt_keyboard;
                		}
	                    break;
	                
	                case BluetoothClass.Device.PERIPHERAL_NON_KEYBOARD_NON_POINTING:
	                default:
	                	
	                	// Non-keyboard, non-pointing peripherals and any other masked value fall
	                	// back to the generic label and icon.
	                	deviceInfo = buildDeviceInfoFromUuids(dev);
		        		if(deviceInfo.icon==0){        

		        			profile = "PERIPHERAL";
		        			deviceInfo.description = "PERIPHERAL";
		        			deviceInfo.icon = R.mipmap.ic_bt_device;
		        		}
	                	break;
	            }
	        	
	           
	            break;

	        default:
	            // Major classes without a case get this label and keep the generic icon.
	            deviceInfo.description = "unknown!";
	            break;
	    }

	    return deviceInfo;
	 
	}
	
	
	
/**
 * With no known UUIDs it returns a new object with nothing set. If any UUID throws, it returns
 * what the UUIDs before it gave.
 */
private DeviceInfo buildDeviceInfoFromUuids(BluetoothDevice device) {
	    
	DeviceInfo deviceInfo = new DeviceInfo();
	
	// a lower value keeps its icon against later profiles
	int topRatedProfile = 100;

	ParcelUuid[] uuids = device.getUuids();
	if (uuids == null) {
	    // services of the device are not known yet
	    return deviceInfo;
	}
	    
	    for (ParcelUuid raw : uuids) {
	        
	    	try {
	    		
		    	if(raw.getUuid()!=null){
	    	    int profile = ProfileUuids.fromUuid(ParcelUuid.fromString( raw.getUuid().toString() ));
				
				if((profile > 14)|(profile == 2)){
					// profile codes ignored here
				}else{
	    			
	    	        if((profile == 1)&(profile < topRatedProfile))
	    	        {
	    	            deviceInfo.icon = R.mipmap.ic_bt_a2dp;
	    	            topRatedProfile = profile;
	    	        }
	    	        
	    	        if((profile == 10)&(profile < topRatedProfile))
	    	        {
	    	            deviceInfo.icon = R.mipmap.ic_bt_speak;
	    	            topRatedProfile = 14;
	    	        }
	    	        
	    	        if((profile == 13)&(profile < topRatedProfile))
	    	        {
	    	            deviceInfo.icon = R.mipmap.ic_bt_head;
	    	            topRatedProfile = 9;
	    	        }
	    	        
			    	String tempDesc = ProfileNames.nameOf(profile);
			    	
			    	if(tempDesc!=null){
			    		
			    		if(deviceInfo.description!=null){
			    			tempDesc = deviceInfo.description +"\n"+ tempDesc;
			    		}
			    		deviceInfo.description = tempDesc;
					    
			    	}
	    	 }}} catch (Exception e) {

			     e.printStackTrace();

			     return deviceInfo;
			     
			     } 
	    	
	        }
	    
		return deviceInfo;
	   
	}

	/**
	 * Returns null when nothing is bonded or when building the array throws. A device whose build
	 * throws leaves ind unchanged, so the next device overwrites its slot and the final copy trims
	 * the tail. For example, 5 bonded devices with one failure give 4 entries, indexed 0 to 3.
	 */
	@SuppressLint("MissingPermission")
	public DeviceInfo[] scanBondedDevices(String filter){
		
	    BluetoothAdapter BA_ = BluetoothAdapter.getDefaultAdapter();
	    Set<BluetoothDevice> pairedDevices = BA_.getBondedDevices();
	    int count = 0;
	    
	    DeviceInfo[] devices_ = null;
	    
	    if (pairedDevices.size() > 0) {
	        count = pairedDevices.size();
	        
	        try {
	        	devices_ = new DeviceInfo[count];
	        	
	        int ind = 0;
	        for(BluetoothDevice devs_: pairedDevices){
	        	
	        	try {
	        		
	        		devices_[ind] = new DeviceInfo();

	        		devices_[ind] = buildDeviceInfo(devs_);
	        		
	        		devices_[ind].index = ind;
	        		devices_[ind].name = DeviceNames.getName(devs_);
	        		devices_[ind].bondState = String.valueOf(devs_.getBondState());
	        		devices_[ind].address = devs_.getAddress();

	        		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        		// The device is fetched again by address, and the profile checks read this
	        		// copy.
	        		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(devices_[ind].address);
	        		
	        		
	        		boolean a2dp = false;
	        		
	        		// Traced profile code: a device with codes 10 or 13 gets 1. Code 1 then gives
	        		// 2, which stays if 10 or 13 was also present and otherwise becomes 3. So code
	        		// 1 alone yields 3, codes 1 and 13 yield 2, code 13 alone yields 1, and a
	        		// device with none keeps the DeviceInfo default.
	        		if(hasProfile(0, device)){
	        			
	        			devices_[ind].profile = 1;
	        			a2dp = true;
	        			
	        		}
	        		if(hasProfile(1, device)){
	        			
	        			devices_[ind].profile = 2;
	        		}
	        		if(hasProfile(1, device)&!a2dp){
	        			
	        			devices_[ind].profile = 3;
	        		}
	        		
	        		ind++;
	        		
	        	} catch (Exception e) {
	        		
	        		e.printStackTrace();
	        		
	        	}

	        }
	        // only the filled slots
	        devices_ = Arrays.copyOf(devices_, ind);
	        }catch (Exception e) {
        		e.printStackTrace();
        		return null;
        		
        	}
	    }else{
	    	
	    	devices_ = null;

	    }
	    return devices_;
	
	}
	public static DeviceInfo[] devices;
	
	/**
	 * Scans on the calling thread, then posts the arg1 10 message so the handler rebuilds the
	 * list. Returns 0 once posted and 1 if the scan or the posting threw. A null scan result still
	 * posts, and the handler then leaves the list as it was.
	 */
	public int refreshDevices(String Conect){

		try {
		 	 
		 	 devices = scanBondedDevices( Conect );
		 	 
				Message msg = new Message();
				msg.arg1 = 10;
				handler.sendMessage(msg);

				return 0;
		 
		     }catch(Exception e){
		    	 
		    	 e.printStackTrace();
		    	 
		    	 return 1;
		    	 
		     }
		
	}
	
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        
        MainActivity.isActive = true;	

        this.rootView = inflater.inflate(R.layout.frg_bt_list, container, false);
        
        // The handler's message needs listView set; onResume, which starts the refresh, always
        // follows onCreateView.
        listView =(ListView) rootView.findViewById(R.id.list_catalog);

        return this.rootView;
    }
	@Override
	public void onResume() {
		super.onResume();
		
		// Rescans on every resume, so the list reflects bonds changed while the fragment was away.
		refreshDevices("");
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}
	
}
