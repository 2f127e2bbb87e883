/*
 * Collects location fixes from the network provider for a fixed time and reports the best one to
 * the TableActivity. The constructor registers a listener whose callbacks keep the best fix in
 * bestLocation, judged by isBetterLocation. A one-shot Timer then fires on its own thread,
 * unregisters the listener and passes bestLocation, possibly null, to notifyLocationCompleted. If
 * the device has no network provider, null is reported at once and no timer starts.
 */
package com.bellatro.pokernoteslive;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class LocationFinder {


	/**
	 * Written by the listener and read on the Timer thread, so volatile makes the latest fix
	 * visible there; stays null until the first fix arrives.
	 */
	private volatile Location bestLocation;
	private LocationListener locationListener;
	private LocationManager locationManager;
	private TableActivity activity;
	/**
	 * Listening time in milliseconds before the result is reported: 20000 is 20 seconds.
	 */
	private int delay =20000;
	
	
	private class LocationTask extends TimerTask {

		@Override
		public void run() {
			// Unregistering before reporting keeps later fixes from changing bestLocation after it
			// has been handed over.
			locationManager.removeUpdates(locationListener);
			activity.notifyLocationCompleted(bestLocation);
		}
		
	}
	
	public LocationFinder(TableActivity activity) {
		this.activity = activity;
		locationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// The first fix is taken as is, because isBetterLocation reads bestLocation and
				// needs it set.
				if (bestLocation == null)
					bestLocation = location;
				else if (isBetterLocation(location)) {
					bestLocation = location;
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		};

		// Register the listener with the Location Manager to receive location
		// updates
		if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		else {
			// Reported at once: no timer, so the activity is told only once.
			activity.notifyLocationCompleted(null);
			return;
		}
		
		Timer timer = new Timer();
		timer.schedule(new LocationTask(),delay);
		
	}

	private boolean isBetterLocation(Location location) {
	    boolean isMoreAccurate = false;
	    boolean isNewer = (location.getTime() - bestLocation.getTime()) > 0;
	    // Accuracy is a radius in metres, so smaller is better; the int cast truncates, e.g. 10.4
	    // against 10.0 gives 0, counted as neither more nor less accurate.
	    int delta = (int) (location.getAccuracy() - bestLocation.getAccuracy());
	    boolean isLessAccurate = delta > 0;
	    isMoreAccurate = delta < 0;
	    boolean isSignificantlyLessAccurate = delta > 200;

	    boolean isFromSameProvider = isSameProvider(location.getProvider(), bestLocation.getProvider());

	    // Checked in order: more accurate wins whatever its age; else newer and not less accurate;
	    // else newer, same provider and at most 200 m worse (150 passes, 250 fails).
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
	 * Null-safe comparison in which two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

}
