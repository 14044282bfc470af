/*
 * Runs an Android started service that listens for network and GPS location fixes and, while
 * recording is on, appends selected fixes to a string that is later handed to Unity. All the
 * working state is static, so the Unity side drives it through static methods. StartGPSService
 * stores the displacement thresholds and starts the service. The service's onCreate gets the
 * LocationManager and begins a recording session. Each fix from either listener becomes
 * currentLocation and passes through storeLocationForUnity, which keeps it only if it is far
 * enough, late enough and better than the last kept fix. onUnityRequestPassDataBackToUnity stops
 * listening and sends the collected string to Unity.
 */
package com.valrorex.fatmapski;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class NativeBGGPSHandler extends Service {
	
	private static final String TAG = "GPS_Unity";
	
	static LocationListener networkLocationListener;
	static LocationListener gpsLocationListener;
	/**
	 * Latest fix from either provider, set whether or not it gets recorded.
	 */
	public static Location  currentLocation;
	/**
	 * Assigned only in onCreate, so starting or stopping listeners needs the service to have been
	 * created first.
	 */
	public static LocationManager  myLocationManager;
	
	private static float minimumAccuracy = 50;
	/**
	 * Zero means the next fix is recorded without any distance, time or quality check.
	 */
	private static int addedPointsCount = 0;
	private static boolean shouldStoreLocationForUnity = false;
	/**
	 * Holds one record per kept fix, each written as "$alt|accuracy|lat|long|time", so a non-empty
	 * value starts with "$".
	 */
	private static String locationDataStringForUnity = "";
	
	/**
	 * Degree thresholds compared with the absolute latitude and longitude change since the last
	 * kept fix; set by StartGPSService.
	 */
	private static double latitudeDisplacementThreshold;
	private static double longitudeDisplacementThreshold;
	private static Location lastAddedLocation;
	private 	static Intent serviceIntent;
	private static Context maincontext;
    /**
     * 120000 ms, the window isBetterLocation uses to treat a fix as much newer or much older.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	public static void stopLocationListeners() {
		  myLocationManager.removeUpdates(networkLocationListener);
		  myLocationManager.removeUpdates(gpsLocationListener);
	}
	
	public static void startLocationListeners() {
		// Listeners of an earlier start are removed before they are replaced.
		if (gpsLocationListener != null) {
			stopLocationListeners();
		}
		gpsLocationListener = new LocationListener() {
	        public void onLocationChanged(Location location) {
	        	 currentLocation = location;
	             Log.i(TAG, "Getting Location over GPS gps info "+currentLocation.toString());
	             if(shouldStoreLocationForUnity) {
	            	 storeLocationForUnity(currentLocation);
	             }
	        }
	        public void onProviderDisabled(String provider) {}
	        public void onProviderEnabled(String provider) {}
	        public void onStatusChanged(String provider, int status, Bundle extras) {}
	    };
	    networkLocationListener = new LocationListener() {
	    	
	        public void onLocationChanged(Location location) {
	       	 currentLocation = location;
	            Log.i(TAG, "Getting Location over GPS network info"+currentLocation.toString());
	            if(shouldStoreLocationForUnity) {
	           	 storeLocationForUnity(currentLocation);
	            }
	        }
	        
	        public void onProviderDisabled(String provider) {}
	        public void onProviderEnabled(String provider) {}
	        public void onStatusChanged(String provider, int status, Bundle extras) {}
	    };
	    // A provider that is absent or disabled is skipped, so none, one or both listeners may end
	    // up registered.
	    List<String> allproviders = myLocationManager.getAllProviders();
	    boolean hasNetworkProvider = allproviders.contains(LocationManager.NETWORK_PROVIDER);
	    boolean isNetworkProviderEnabled = myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); 
	    if (hasNetworkProvider && isNetworkProviderEnabled  ){
	    	// A minimum time of 0 and a minimum distance of 0 ask for every update; all filtering
	    	// happens later in storeLocationForUnity.
	    	myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0F, networkLocationListener, Looper.getMainLooper());
	    }
	    
	    boolean hasGPSProvider = allproviders.contains(LocationManager.GPS_PROVIDER);
	    boolean isGPSProviderEnabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); 
	    if (hasGPSProvider && isGPSProviderEnabled){
	    	myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, gpsLocationListener);
	    	// The last known GPS fix, which may be old, is pushed through the listener so a
	    	// session can get its first point before a new fix arrives.
	    	Location location = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    	// no last known fix yet
	    	if (location != null) {
		    	gpsLocationListener.onLocationChanged(location);
	    	}
	    }
	 
	}
	
	/**
	 * Clears the buffer, counter and last point before turning recording on, so a new session
	 * never appends to the previous one.
	 */
	public static void onUnityRequestStartStoringLocationForUnity () {
		Log.d(TAG,"native: onUnityRequestStartStoringLocationForUnity()");
		locationDataStringForUnity = "";
		addedPointsCount = 0;
		lastAddedLocation = null;
		shouldStoreLocationForUnity = true;
		startLocationListeners();
	}
	
	/**
	 * Recording stops before the send, so the string sent is final for the session; it is empty if
	 * no fix was kept, and it is cleared only on the next start.
	 */
	public static void onUnityRequestPassDataBackToUnity () {
		Log.d(TAG,"native: onUnityRequestPassDataBackToUnity(),locationDataStringForUnity:"+locationDataStringForUnity);
		shouldStoreLocationForUnity = false;
		stopLocationListeners();
		UnityPlayer.UnitySendMessage("ApplicationController", "OnNativeLocationListPassedIn", locationDataStringForUnity);
	}
	
	protected static void storeLocationForUnity(Location currentLocation) {
		boolean addIt = false;
		Log.d(TAG,"native: storeLocationForUnity(),addIt:"+addIt+",latitudeDisplacementThreshold:"+latitudeDisplacementThreshold+",longitudeDisplacementThreshold:"+longitudeDisplacementThreshold);
		
		if (addedPointsCount < 1) {  //first point is always added
			addIt = true;
		}else {
			// Distance in metres.
			float distance = currentLocation.distanceTo(lastAddedLocation);
			// All four tests must pass. Example with thresholds of 0.0001: last kept fix at
			// latitude 46.0000, t=10000; new fix at 46.0002, t=13000, same accuracy. That is about
			// 22 m apart, a 0.0002 change, 3000 ms later, newer and not less accurate, so it is
			// recorded.
			if (    distance > 5f  //more than 5 meters separated
				 && (Math.abs(currentLocation.getLatitude() - lastAddedLocation.getLatitude()) > latitudeDisplacementThreshold
				     || Math.abs(currentLocation.getLongitude() - lastAddedLocation.getLongitude()) > longitudeDisplacementThreshold) //moved more than a threshold in latitude or longitude
				 && ((currentLocation.getTime() - lastAddedLocation.getTime()) > 2000) //more than 2 seconds separated
			     && isBetterLocation(currentLocation, lastAddedLocation)) {
				addIt = true; 
			}
		}
	    if (addIt) {
	    	addedPointsCount ++;
	    	lastAddedLocation = currentLocation;
	    	locationDataStringForUnity = locationDataStringForUnity + "$" + 
	    			                     currentLocation.getAltitude() + "|" + //alt
	    			                     currentLocation.getAccuracy() + "|" + //accuracy
	    			                     currentLocation.getLatitude() + "|" + //lat
	    			                     currentLocation.getLongitude() + "|" + //long
	    	                             currentLocation.getTime(); //timestamp 
	    }
	}
	
	protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
		  if (currentBestLocation == null) {
		    // A new location is always better than no location
		    return true;
		  }

		  // Check whether the new location fix is newer or older
		  long timeDelta = location.getTime() - currentBestLocation.getTime();
		  boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		  boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		  boolean isNewer = timeDelta > 0;


		  if (isSignificantlyNewer) {
		    // If it's been more than two minutes since the current location, use the new location
		    return true;
		  } else if (isSignificantlyOlder) {
		    // If the new location is more than two minutes older, it is worse
		    return false;
		  }

		  // Check whether the new location fix is more or less accurate
		  int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		  boolean isLessAccurate = accuracyDelta > 0;
		  boolean isMoreAccurate = accuracyDelta < 0;
		  boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		  
		  boolean isFromSameProvider = isSameProvider(location.getProvider(),
		      currentBestLocation.getProvider());

		  // Determine location quality using a combination of timeliness and accuracy
		  if (isMoreAccurate) {
			   return true;
		  } else if (isNewer && !isLessAccurate) {
		    return true;
		  } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
		    return true;
		  }
		  return false;
    

	}
	/**
	 * Treats two null providers as equal.
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

	@Override
	public void onCreate() {

		// Must come before the recording start below, which registers listeners through this
		// manager.
		myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		onUnityRequestStartStoringLocationForUnity();
	    Log.d(TAG,"Activity NativeBGGPSHandler created");
	}

	/**
	 * The thresholds are stored before the service starts, so they are in place when onCreate
	 * begins recording. The context and intent are kept for StopGPSService.
	 */
	public static void StartGPSService(Context context, double paramLatitudeDisplacementThreshold, double paramLongitudeDisplacementThreshold) {
	    		maincontext = context;
	    		serviceIntent = new Intent(maincontext, NativeBGGPSHandler.class);
	    		latitudeDisplacementThreshold = paramLatitudeDisplacementThreshold;
	    		longitudeDisplacementThreshold = paramLongitudeDisplacementThreshold;
	    		maincontext.startService(serviceIntent);
	    		Log.d(TAG,"native: StartGPSService");
	}
	
	/**
	 * Relies on maincontext and serviceIntent from an earlier StartGPSService call.
	 */
	public static void StopGPSService() {
		shouldStoreLocationForUnity = false;
		stopLocationListeners();
		maincontext.stopService(serviceIntent);
		Log.d(TAG,"native: StopGPSService");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		 Log.d(TAG,"native: onBind");
		// not using binding
		return null;
	}
	
	@Override
	public void onDestroy() {	
	super.onDestroy();
	Log.d(TAG,"native: onDestroy");
	// Turns recording off so no late callback adds to the buffer while the service shuts down.
	shouldStoreLocationForUnity = false;
	stopLocationListeners();
	maincontext.stopService(serviceIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// With START_NOT_STICKY, the system does not recreate the service after killing its
		// process, so recording then stays off until StartGPSService is called again.
		return START_NOT_STICKY;
	}
}
