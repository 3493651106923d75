package com.solbemex.fleetpro.common.gpsreader;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.solbemex.fleetpro.common.MobileNowApp;

/**
 * GPS source over the platform LocationManager. GPS updates are requested on the main looper at
 * the reading interval while the reader runs and is not paused. Each new location wakes the
 * reading thread, which takes it through getPositionData.
 */
public class AndroidGPSReader extends GPSReader implements LocationListener
{
  private LocationManager locationManager;
  /** Newest location not yet read. */
  private Location        newLocation;
  /** True while GPS updates are requested from the LocationManager. */
  private boolean         updatesRequested;

  public AndroidGPSReader()
  {
    locationManager = (LocationManager) MobileNowApp.getInstance().getSystemService(
        Context.LOCATION_SERVICE);
  }

  @Override
  public synchronized void start()
  {
    super.start();
    requestUpdates();
  }

  @Override
  public synchronized void stop()
  {
    super.stop();
    locationManager.removeUpdates(this);
    updatesRequested = false;
  }

  @Override
  public synchronized void pause()
  {
    super.pause();
    locationManager.removeUpdates(this);
    updatesRequested = false;
  }

  @Override
  public synchronized void resume()
  {
    super.resume();
    requestUpdates();
  }

  @Override
  public synchronized void startTN()
  {
    super.startTN();
    requestUpdates();
  }

  /**
   * Renews the request at the normal interval.
   */
  @Override
  public synchronized void startTNT()
  {
    super.startTNT();
    if (updatesRequested)
      requestUpdates();
  }

  /**
   * Registering the same listener again replaces its earlier request.
   */
  private void requestUpdates()
  {
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, readingInterval, 0, this,
        Looper.getMainLooper());
    updatesRequested = true;
  }

  /**
   * Converts the newest location: degrees x 1e5, speed in DM6 per second, heading in degrees (the
   * last one seen above MIN_USABLE_SPEED while slower), error size in meters, time tag in 10 ms
   * units.
   */
  @Override
  protected synchronized GPSData[] getPositionData()
  {
    Location loc = newLocation;
    newLocation = null;
    if (loc == null)
      return new GPSData[] { null, null };

    int speed = (int) Math.round(loc.getSpeed() * GPSData.METERS_TO_DM6);
    if (loc.hasBearing() && speed > MIN_USABLE_SPEED)
      lastKnownHeading = (int) loc.getBearing();
    GPSData fix = new GPSData(loc.getTime() / 10,
        (int) Math.round(loc.getLatitude() * GPSData.DEGREES_TO_DM5),
        (int) Math.round(loc.getLongitude() * GPSData.DEGREES_TO_DM5), speed, lastKnownHeading,
        loc.hasAltitude() ? (int) loc.getAltitude() : -1, (int) loc.getAccuracy());
    fix.isSpeedValid = loc.hasSpeed();
    fix.isErrValid = loc.hasAccuracy();
    if (loc.getExtras() != null)
      fix.numSats = loc.getExtras().getInt("satellites");
    errorType = 0;
    nFixes++;
    return new GPSData[] { fix, null };
  }

  @Override
  public synchronized void onLocationChanged(Location location)
  {
    newLocation = location;
    notifyAll();
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras)
  {
  }

  @Override
  public void onProviderEnabled(String provider)
  {
  }

  @Override
  public void onProviderDisabled(String provider)
  {
  }
}
