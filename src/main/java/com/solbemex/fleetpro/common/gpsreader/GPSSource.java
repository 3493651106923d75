package com.solbemex.fleetpro.common.gpsreader;

import java.util.Vector;

/**
 * A source of GPS fixes for tracking.
 */
public interface GPSSource
{
  void start();

  void stop();

  void pause();

  void resume();

  /** Reads at the navigation rate (DeviceAbstraction navigation reading interval). */
  void startTN();

  /** Back to the normal tracking rate. */
  void startTNT();

  /**
   * Waits up to ms for a new valid fix; true if one came.
   */
  boolean validGPSDataUpdated(long ms);

  /**
   * The last n valid fixes, newest first.
   */
  Vector<GPSData> getFixes(int n);
}
