/*
 * Prints a whole session rather than asserting anything, and System.out is not captured here, so
 * the track line appears in the runner's own output. Paths.get throws if -Dtrack is missing, and a
 * blank line or one with fewer than six fields throws while being split and parsed.
 */
package com.valrorex.fatmapski;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Unity's and the device's part: starts the service, feeds it the fixes of the track file
 * named by -Dtrack ("provider latitude longitude altitude accuracy timeMillis" a line), then asks
 * for the track and stops. The UnityPlayer stand-in prints what Unity would receive.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Enabled before start, so network lines in the file are listened to as well.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		NativeBGGPSHandler.StartGPSService(app, 0.0001, 0.0001);
		ServiceController<NativeBGGPSHandler> service =
				Robolectric.buildService(NativeBGGPSHandler.class, shadowOf(app).getNextStartedService()).create();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("track")))) {
			String[] f = line.trim().split("\\s+");
			shadowOf(locationManager).simulateLocation(NativeBGGPSHandlerTest.fix(f[0], Double.parseDouble(f[1]),
					Double.parseDouble(f[2]), Double.parseDouble(f[3]), Float.parseFloat(f[4]), Long.parseLong(f[5])));
			// Idled after every line, so each fix is handled before the next one is simulated.
			shadowOf(Looper.getMainLooper()).idle();
		}
		NativeBGGPSHandler.onUnityRequestPassDataBackToUnity();
		NativeBGGPSHandler.StopGPSService();
		// Destroying the controller runs the service's onDestroy, which the stop request alone
		// does not do under Robolectric.
		service.destroy();
	}
}
