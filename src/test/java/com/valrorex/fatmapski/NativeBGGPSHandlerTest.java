/*
 * Drives NativeBGGPSHandler under Robolectric the way Unity and the device would. Each test starts
 * the service, pushes fixes through the shadow LocationManager, then asks for the track, which
 * reaches UnityPlayer.UnitySendMessage and is printed to standard output. System.out is swapped
 * for a buffer before every test and restored after it, so handBack reads only the line its own
 * request printed. An expected track is a run of "$altitude|accuracy|latitude|longitude|time"
 * records, and no fixes gives "".
 */
package com.valrorex.fatmapski;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeBGGPSHandlerTest {
	/**
	 * Robolectric gives each test a fresh application, and the shadow of this LocationManager is
	 * what the tests use to enable providers and simulate fixes.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void capturePrinted() {
		stdout = System.out;
		// Autoflush makes each println land in the buffer at once, before handBack reads it.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void restorePrinted() {
		// The original stream is put back so output after this test is printed normally again.
		System.setOut(stdout);
	}

	/** Unity starts the service; Android creates it from the started intent. */
	private void start() {
		// The filtering test reads the two 0.0001 values as latitude and longitude thresholds in
		// degrees.
		NativeBGGPSHandler.StartGPSService(app, 0.0001, 0.0001);
		// Under Robolectric the start call only records the intent, so the service is created here
		// from it; without this step no listener would be registered.
		Robolectric.buildService(NativeBGGPSHandler.class, shadowOf(app).getNextStartedService()).create();
	}

	/**
	 * Static so that UnityHostExample can build its fixes the same way.
	 */
	static Location fix(String provider, double latitude, double longitude, double altitude, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		location.setAccuracy(accuracy);
		location.setTime(time);
		return location;
	}

	private void feed(Location... fixes) {
		for (Location location : fixes) {
			shadowOf(locationManager).simulateLocation(location);
		}
		// Simulated fixes are handed over through the main looper, so it is idled until every
		// queued callback has run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What Unity's ApplicationController receives. */
	private String handBack() {
		// Emptied first, so earlier prints do not end up in the result.
		printed.reset();
		NativeBGGPSHandler.onUnityRequestPassDataBackToUnity();
		String line = printed.toString().trim();
		String prefix = "ApplicationController.OnNativeLocationListPassedIn:";
		assertTrue(line, line.startsWith(prefix));
		// Removes the prefix and the space after the colon, so an empty track gives "".
		return line.substring(prefix.length()).trim();
	}

	@Test
	public void startRecordsFromTheLastKnownGpsFix() {
		// No update is fed, so the one recorded point can only come from the last known GPS fix
		// read at start.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 46.1, 7.3, 120.5, 8, 1000));
		start();
		assertEquals("$120.5|8.0|46.1|7.3|1000", handBack());
	}

	@Test
	public void recordsGpsAndNetworkFixes() {
		// Enabled before start, which the next test shows is required for network fixes to be
		// kept.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		start();
		feed(fix("gps", 46.1, 7.3, 1200, 8, 1000), fix("network", 46.2, 7.3, 1250, 8, 5000));
		assertEquals("$1200.0|8.0|46.1|7.3|1000$1250.0|8.0|46.2|7.3|5000", handBack());
	}

	@Test
	public void aProviderSwitchedOffAtStartIsNotListenedTo() {
		start();
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		feed(fix("network", 46.1, 7.3, 1200, 8, 1000));
		assertEquals("", handBack());
	}

	/**
	 * The first hand back shows a start with no fix yields "", and the second start shows the
	 * service can be started again after that.
	 */
	@Test
	public void handBackSendsTheTrackAndStopsRecording() {
		start();
		assertEquals("", handBack());
		start();
		feed(fix("gps", 46.1, 7.3, 1200, 8, 1000));
		assertEquals("$1200.0|8.0|46.1|7.3|1000", handBack());
		feed(fix("gps", 46.2, 7.3, 1200, 8, 9000));
		// The 9000 ms fix is not added, yet the earlier track is returned again rather than an
		// empty one.
		assertEquals("$1200.0|8.0|46.1|7.3|1000", handBack());
	}

	@Test
	public void restartDropsEarlierPoints() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		start();
		feed(fix("network", 46.1, 7.3, 1200, 8, 1000));
		// Expected to discard the network point at 1000, so only the 1500 gps point remains.
		NativeBGGPSHandler.onUnityRequestStartStoringLocationForUnity();
		feed(fix("gps", 46.1, 7.3, 1200, 8, 1500));
		assertEquals("$1200.0|8.0|46.1|7.3|1500", handBack());
		// Checked after hand back, so no listener may remain, neither from the first start nor
		// from the restart.
		assertTrue("listeners of the first start are removed", shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void stopEndsRecordingAndStopsTheService() {
		start();
		NativeBGGPSHandler.StopGPSService();
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(NativeBGGPSHandler.class.getName(), stopped.getComponent().getClassName());
		feed(fix("gps", 46.1, 7.3, 1200, 8, 1000));
		// A fix fed after the stop must not be recorded.
		assertEquals("", handBack());
	}

	@Test
	public void keepsTheFirstFixAndThenOnlyFixesMoreThan5m2sAndAThresholdApart() {
		start();
		feed(fix("gps", 46.1, 7.3, 1200, 500, 1000),
				fix("gps", 46.10004, 7.3, 1200, 500, 60000), // about 4.4 m away
				fix("gps", 46.2, 7.3, 1200, 500, 3000), // 2 s later
				fix("gps", 46.2, 7.3, 1200, 500, 3001),
				fix("gps", 46.20007, 7.3, 1200, 500, 6000), // about 7.8 m, within the latitude threshold
				fix("gps", 46.2, 7.3002, 1200, 500, 9000)); // beyond the longitude threshold only
		// Expected trace, each fix compared with the last kept one: 1000 is kept; 60000 is dropped
		// at 4.4 m; 3000 is dropped because 2000 ms is not more than 2 s; 3001 is kept; 6000 is
		// dropped with a latitude change of 0.00007 under 0.0001; 9000 is kept with a longitude
		// change of 0.0002.
		assertEquals("$1200.0|500.0|46.1|7.3|1000$1200.0|500.0|46.2|7.3|3001$1200.0|500.0|46.2|7.3002|9000", handBack());
	}

	@Test
	public void isBetterLocationWeighsTimeAccuracyAndProvider() {
		Location best = fix("gps", 46.1, 7.3, 1200, 10, 200000);
		// 320001 is 120001 ms after 200000, and the expected result is true despite accuracy 1000.
		assertTrue("significantly newer", NativeBGGPSHandler.isBetterLocation(fix("gps", 0, 0, 0, 1000, 320001), best));
		// 79999 is 120001 ms before, and the expected result is false even at accuracy 1.
		assertFalse("significantly older", NativeBGGPSHandler.isBetterLocation(fix("gps", 0, 0, 0, 1, 79999), best));
		// 100 s older, so still within two minutes, and 5 against 10 counts as more accurate.
		assertTrue("more accurate", NativeBGGPSHandler.isBetterLocation(fix("gps", 0, 0, 0, 5, 100000), best));
		assertTrue("newer, not less accurate", NativeBGGPSHandler.isBetterLocation(fix("network", 0, 0, 0, 10, 200001), best));
		assertTrue("newer, same provider, within 200 m worse", NativeBGGPSHandler.isBetterLocation(fix("gps", 0, 0, 0, 210, 200001), best));
		// 210 is exactly 200 worse than 10 and passes, 211 is 201 worse and fails.
		assertFalse("newer, same provider, over 200 m worse", NativeBGGPSHandler.isBetterLocation(fix("gps", 0, 0, 0, 211, 200001), best));
		// Only 10 worse, yet a network fix against a gps best is expected to lose.
		assertFalse("newer, other provider, less accurate", NativeBGGPSHandler.isBetterLocation(fix("network", 0, 0, 0, 20, 200001), best));
	}
}
