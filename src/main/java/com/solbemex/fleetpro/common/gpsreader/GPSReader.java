package com.solbemex.fleetpro.common.gpsreader;

import android.util.Log;

import com.solbemex.fleetpro.common.sdklayer.DeviceAbstraction;
import com.solbemex.fleetpro.common.tracking.Mileage;

import java.util.Vector;

/**
 * Base of the GPS sources. A thread calls getPositionData once per reading interval (sooner when
 * woken), keeps the fixes that pass GPSFilter, newest first, and adds them to the mileage. The
 * interval is the device's normal reading interval, or its navigation interval after startTN.
 * While paused nothing is read.
 */
public abstract class GPSReader implements GPSSource, Runnable
{
  public static final String loginfo            = "com.solbemex.fleetpro.common.gpsreader.GPSReader";

  /** Speed (DM6 per second, about 1 m/s) at or below which a heading is not trusted. */
  public static int          MIN_USABLE_SPEED   = 9;

  private static final int   MAX_FIXES          = 10;

  private static GPSSource   current;

  protected int              errorType;
  protected int              lastKnownHeading;
  /** Fixes read from the source. */
  protected int              nFixes;
  /** Milliseconds between reads. */
  protected int              readingInterval;

  private Vector<GPSData>    fixes              = new Vector<GPSData>();
  private int                nRecorded;
  private volatile boolean   isRunning;
  private volatile Thread    reader;
  private boolean            isPaused;

  /**
   * Makes source the current reader, stopping the one it replaces.
   */
  public static synchronized void update(GPSSource source)
  {
    if (current != null && current != source)
      current.stop();
    current = source;
  }

  /**
   * Returns the newest fix at index 0, and a second fix or null at index 1. A null first entry
   * means no new fix.
   */
  protected abstract GPSData[] getPositionData() throws Exception;

  public synchronized void start()
  {
    if (!isRunning)
    {
      isRunning = true;
      isPaused = false;
      readingInterval = DeviceAbstraction.getInstance().getNormalGpsReadingInterval() * 1000;
      reader = new Thread(this);
      reader.start();
    }
  }

  public synchronized void stop()
  {
    isRunning = false;
    notifyAll();
  }

  public synchronized void pause()
  {
    isPaused = true;
  }

  public synchronized void resume()
  {
    isPaused = false;
    notifyAll();
  }

  public synchronized void startTN()
  {
    readingInterval = DeviceAbstraction.getInstance().getNavigationGpsReadingInterval() * 1000;
    resume();
  }

  public synchronized void startTNT()
  {
    readingInterval = DeviceAbstraction.getInstance().getNormalGpsReadingInterval() * 1000;
    notifyAll();
  }

  public synchronized boolean validGPSDataUpdated(long ms)
  {
    int recorded = nRecorded;
    long end = System.currentTimeMillis() + ms;
    long left = ms;
    try
    {
      while (recorded == nRecorded && left > 0)
      {
        wait(left);
        left = end - System.currentTimeMillis();
      }
    }
    catch (InterruptedException e)
    {
    }
    return recorded != nRecorded;
  }

  public synchronized Vector<GPSData> getFixes(int n)
  {
    Vector<GPSData> ret = new Vector<GPSData>();
    for (int i = 0; i < n && i < fixes.size(); i++)
      ret.addElement(fixes.elementAt(i));
    return ret;
  }

  /**
   * Reads, waits the interval (a wake-up ends it early), then waits while paused.
   */
  public void run()
  {
    while (running())
    {
      try
      {
        GPSData[] data = getPositionData();
        if (data != null && data[0] != null)
          record(data[0]);
      }
      catch (Exception e)
      {
        Log.e(loginfo, "GPS reading error: " + e);
      }

      synchronized (this)
      {
        try
        {
          if (running() && !isPaused)
            wait(readingInterval);
          while (running() && isPaused)
            wait();
        }
        catch (InterruptedException e)
        {
        }
      }
    }
  }

  private boolean running()
  {
    return isRunning && reader == Thread.currentThread();
  }

  private synchronized void record(GPSData fix)
  {
    if (GPSFilter.getInstance().check(fix))
    {
      fixes.insertElementAt(fix, 0);
      if (fixes.size() > MAX_FIXES)
        fixes.setSize(MAX_FIXES);
      Mileage.getInstance().calculateMileage(fix);
      nRecorded++;
      notifyAll();
    }
  }
}
