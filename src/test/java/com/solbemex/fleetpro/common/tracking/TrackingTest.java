/*
 * Exercises location tracking in the running app: a sign-up starts TrackingService, simulated GPS
 * fixes pass the filter and feed mileage, and the recording and sending alarms are fired by hand.
 * The uploaded position is then read back through Proxyer's last-location request. A second test
 * drives GPSFilter and Mileage directly with hand-built GPSData. Services and managers are
 * singletons that live on across tests, so the first test shuts down any earlier service before
 * signing up. idle() drains the main looper around a real-time sleep so background threads can
 * finish.
 */
package com.solbemex.fleetpro.common.tracking;

import android.app.AlarmManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.TeamChatSignUp;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.gpsreader.GPSData;
import com.solbemex.fleetpro.common.gpsreader.GPSFilter;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the service's pending alarm for the given receiver, as the alarm clock would. */
    static long fire(Class<?> receiver) throws InterruptedException {
        // The alarm is matched by the class name in its PendingIntent's saved intent; the first
        // match is fired and its trigger time returned so the caller can check when it was due.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) MobileNowApp.getInstance().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                idle(800);
                return alarm.triggerAtTime;
            }
        }
        throw new AssertionError("no alarm for " + receiver);
    }

    /** About 11 m/s. */
    static GPSData fix(long timeTag, int lat, int lon) {
        // Coordinates are in 1e-5 degree units, so 100 units is about 111 m, and the time tag is
        // in 10 ms units, so 1000 is 10 s.
        return new GPSData(timeTag, lat, lon, 100, 0, 0, 8);
    }

    @Test
    public void signInStartsTrackingWhichRecordsFixesWithMileageAndUploadsThem() throws Exception {
        // A service an earlier test started outlives it (statics) and holds that test's location
        // manager: stop it, so that this sign-in binds a new one.
        TrackingService old = TrackingService.getService();
        if (old != null) {
            old.onDestroy();
            Thread.sleep(500);
        }
        long n = System.nanoTime();
        // Name, email, password and a nine-digit number all come from nanoTime, so each run signs
        // up a new account.
        TeamChatSignUp.signUp("Driver" + n, "driver" + n + "@haulers.example", "pw" + n, "6" + String.format("%09d", n % 1000000000L));
        TrackingService service = TrackingService.getService();
        assertNotSame(old, service);
        assertTrue(service.isCreated() && TrackingManager.getInstance().isTrackingEnabled());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Mileage is switched on in the stored properties and pushed to the tracker before any fix
        // arrives.
        DataManager.getInstance().put("KEY_PROPERTY_ENABLE_MILEAGE", (Object) Boolean.TRUE);
        TrackingDelegator.getInstance().updateTrackingProperties();

        // Northwards 0.001 degree (111 m) every 10 s: the filter lets fixes through from the fifth.
        LocationManager locations = (LocationManager) MobileNowApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // The start latitude varies between runs, so a position uploaded by an earlier run cannot
        // match the check at the end.
        double lat0 = 30.2 + (System.nanoTime() % 500) / 1e5;
        long t0 = System.currentTimeMillis() - 100000;
        for (int i = 0; i < 8; i++) {
            // Moving the looper clock 10 s per fix keeps the device's elapsed time in step with
            // the fix times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(lat0 + i * 0.001);
            loc.setLongitude(-97.7431);
            loc.setAccuracy(8);
            loc.setTime(t0 + i * 10000);
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(loc);
            idle(300);
            // Fixes 0 to 3 are held back by the filter; from fix 4 on, exactly one fix is
            // available.
            assertEquals("fix " + i, i < 4 ? 0 : 1, TrackingManager.getInstance().gpsReader.getFixes(1).size());
            if (i == 4)
                Mileage.getInstance().getCalculatedMileage(); // the first passing fix only sets the start
        }

        long due = fire(RecordingAlarmReceiver.class); // set for a minute (the recording interval) after the last fix
        assertTrue(due > System.currentTimeMillis() && due <= System.currentTimeMillis() + 60000);
        GPSData recorded = TrackingManager.getInstance().getLastRecordedFix();
        assertTrue(recorded.isValid);
        // The recorded fix is the last one, lat0 + 7 * 0.001 degree, stored in 1e-5 degree units.
        assertEquals(Math.round((lat0 + 0.007) * 1e5), recorded.lat);
        // Fix 4 set the start and reading the count cleared it, so fixes 5, 6 and 7 each add about
        // 111 m: 3 * 111 = 333.
        assertEquals(333, TrackingManager.getInstance().getMileages()[TrackingManager.getInstance().getCurrentFixIndex()]);

        // The sending alarm uploads the recorded fixes; the sleep gives the request time to reach
        // the server before the position is asked for.
        fire(SendingAlarmReceiver.class);
        Thread.sleep(1500);
        // The listener is called off the test thread, so a one-slot queue hands over the response
        // or the error text, waited for up to 15 s.
        final BlockingQueue<String> reply = new ArrayBlockingQueue<String>(1);
        Proxyer.getInstance().getLastLocation(new RequestManager.RequestListener() {
            public void requestSuccessed(String response) {
                reply.add(response);
            }

            public void requestFailed(String error) {
                reply.add(error);
            }
        }, Collections.singletonList(Long.valueOf(UserDataManager.getInstance().getUserID())));
        JSONObject gps = new JSONObject(reply.poll(15, TimeUnit.SECONDS)).getJSONObject("result")
                .getJSONArray("userGpsList").getJSONObject(0).getJSONObject("gps");
        assertEquals(recorded.lat / 1e5, gps.getDouble("latitude"), 1e-6);
        assertEquals(-97.7431, gps.getDouble("longitude"), 1e-6);

        // A restart with the stored login starts tracking again (as in a new process, nothing is bound).
        for (ServiceConnection bound : new ArrayList<ServiceConnection>(shadowOf(MobileNowApp.getInstance()).getBoundServiceConnections()))
            MobileNowApp.getInstance().unbindService(bound);
        idle(0);
        // Once every connection is unbound, the service is no longer created.
        assertFalse(service.isCreated());
        // Running the application's onCreate again with the stored login has to create a new
        // service instance.
        MobileNowApp.getInstance().onCreate();
        idle(0);
        assertNotSame(service, TrackingService.getService());
        assertTrue(TrackingService.getService().isCreated());
    }

    @Test
    public void filterWantsFiveConsistentFixesAndMileageCountsOnlyRealMoves() {
        GPSFilter filter = GPSFilter.getInstance();
        long t = 100000000000L; // in 10 ms units, far from any earlier fix: starts a new history
        int lat = 3100000, lon = -10000000;
        // The first four fixes of a new history are rejected and the fifth passes, each 10 s and
        // about 111 m after the one before.
        for (int i = 0; i < 5; i++)
            assertEquals("fix " + i, i == 4, filter.check(fix(t + i * 1000, lat + i * 100, lon)));
        assertTrue(filter.check(fix(t + 5000, lat + 500, lon)));
        // A rejected fix leaves the history as it was, so the fix at t + 7000 is still compared
        // with the one at t + 5000 and passes.
        assertFalse("2 km in 10 s", filter.check(fix(t + 6000, lat + 2300, lon)));
        assertFalse("time going back", filter.check(fix(t + 4500, lat + 450, lon)));
        assertTrue("the full history is kept", filter.check(fix(t + 7000, lat + 700, lon)));
        assertFalse("all zero", filter.check(new GPSData(t + 8000, 0, 0, 0, 0, 0, 0)));
        assertFalse("50 s gap starts over", filter.check(fix(t + 13000, lat + 800, lon)));
        // The fix at t + 13000 counted as the first of a new run, so four more are needed and only
        // the last of them passes.
        for (int i = 1; i < 5; i++)
            assertEquals("after the gap " + i, i == 4, filter.check(fix(t + 13000 + i * 1000, lat + 800 + i * 100, lon)));

        Mileage mileage = Mileage.getInstance();
        // The singleton's switch is saved and restored in finally, so the other test sees the
        // setting it had before.
        boolean wasOn = mileage.mileageTracking;
        try {
            mileage.setMileageTracking(true);
            // The first fix only sets the starting point, and reading the count right after clears
            // it.
            mileage.calculateMileage(fix(t, lat, lon));
            mileage.getCalculatedMileage();
            mileage.calculateMileage(fix(t, lat + 18, lon)); // 20 m
            mileage.calculateMileage(fix(t, lat + 36, lon)); // 40 m from the start: not yet a move
            assertEquals(0, mileage.getCalculatedMileage());
            // A move is counted only once the distance from the last counted point goes past 40 m,
            // and then all 60 m are added.
            mileage.calculateMileage(fix(t, lat + 54, lon)); // 60 m: counted at once
            mileage.calculateMileage(fix(t, lat + 144, lon)); // 100 m more
            assertEquals(160, mileage.getCalculatedMileage());
            // Reading the count resets it, so a second read straight after gives 0.
            assertEquals(0, mileage.getCalculatedMileage());
            mileage.setMileageTracking(false);
            // With tracking off even a move of 1000 units, about 1.1 km, adds nothing.
            mileage.calculateMileage(fix(t, lat + 1144, lon));
            assertEquals(0, mileage.getCalculatedMileage());
        } finally {
            mileage.setMileageTracking(wasOn);
        }
    }
}
