/*
 * Decides whether a GPS fix is kept. check rejects null, invalid and all-zero fixes and leaves the
 * final decision to DeviceAbstraction. check_precise keeps a ring of the last five accepted fixes
 * in the singleton and returns true only once that ring is full and the new fix is in time order,
 * within 50 s of the newest stored fix and reachable at a plausible speed from every stored fix.
 * Because the ring is shared state, check_precise expects fixes in arrival order.
 */
package com.solbemex.fleetpro.common.gpsreader;

import android.util.Log;

import com.solbemex.fleetpro.common.sdklayer.DeviceAbstraction;
import com.solbemex.fleetpro.common.util.TvMath;

public class GPSFilter
{
  private static final int   OLD_FIX_COUNT     = 5;
  /**
   * 1000 * 5 * 10 = 50000 ms.
   */
  private static final int   MAX_PREV_FIX_AGE_MS      = 1000 * 5 * 10;
  private static final int   MAX_SPEED         = 450;
  private static final int   SPEED_ERROR       = 45;
  private static final int   METER_DM6_FACTOR  = 9;
  private static final int   MAX_ERR_SIZE      = 100;
  public static final String loginfo           = "com.telenav.tnt.gpsreader.GPSFilter";

  private static GPSFilter m_filter          = new GPSFilter();
  /**
   * Slots are allocated once and overwritten with set(GPSData); after a reset they fill
   * contiguously from index 0, which isOldFixesFull and the distance loop rely on.
   */
  private GPSData[]           m_oldFixes        = new GPSData[OLD_FIX_COUNT];
  /**
   * Index of the newest stored fix, or -1 when none; wraps modulo OLD_FIX_COUNT once the ring is
   * full.
   */
  private int                 m_oldFixIdx       = -1;
  
  private boolean          isUseMaxSpeedOnly = false;

  private GPSFilter()
  {
    for (int i = 0; i < OLD_FIX_COUNT; i++)
      m_oldFixes[i] = new GPSData();
    resetOldFixes();
  }

  public static GPSFilter getInstance()
  {
    return m_filter;
  }

  public boolean check(GPSData fix)
  {
      boolean isPass = false;
      if (fix != null && fix.isValid)
      {
          Log.v("***GPS("+fix.timeTag+","+fix.lat+","+fix.lon+","+fix.speed+","+ fix.errSize+")", "com.telenav.tnt.gpsreader.GPSFilter");
          if(fix.lat == 0 && fix.lon==0 && fix.speed==0 && fix.errSize ==0 ) 
              isPass = false;
          else
              isPass =  DeviceAbstraction.getInstance().check(fix); 
      }
      return isPass;
  }

  public boolean check_brief(GPSData fix)
  {
    return fix.errSize < MAX_ERR_SIZE;
  }

  public boolean check_precise(GPSData fix)
  {
    // The first fix after a reset only seeds the ring and gets false.
    if (isOldFixesEmpty())
    {
      m_oldFixes[++m_oldFixIdx].set(fix);
    }
    else if (!passesMaxAgeTest(m_oldFixes[m_oldFixIdx], fix)) // reset if time between fixes is 50 seconds or more
    {
      resetOldFixes();
      m_oldFixes[++m_oldFixIdx].set(fix);
    }
    else
    {
      if (!passesTimeValidityTest(m_oldFixes[m_oldFixIdx], fix))
      {
        // Before the ring is full an out-of-order fix clears the history; once full, the fix is
        // only dropped and the stored fixes stay.
        if (!isOldFixesFull())
          resetOldFixes();
      }
      else
      {
        boolean bPassDistanceTest = true;
        for (int i = 0; i < OLD_FIX_COUNT; i++)
        {
          // Stops at the first invalid slot, so only filled slots are compared.
          if (m_oldFixes[i].isValid)
          {
            if (!passesDistanceTest(m_oldFixes[i], fix))
            {
              bPassDistanceTest = false;
              break;
            }

          }
          else
          {
            break;
          }
        }
        if (!bPassDistanceTest)
        {
          if (!isOldFixesFull())
            resetOldFixes();
        }
        else
        {
          // Advances the ring, overwriting the oldest slot once full; the first four fixes after a
          // reset therefore always get false.
          m_oldFixIdx++;
          m_oldFixIdx %= OLD_FIX_COUNT;
          m_oldFixes[m_oldFixIdx].set(fix);
          if (isOldFixesFull())
            return true;
        }
      }
    }
    Log.v("GPSFilter filter fix:"+ fix.timeTag +",lat:"+ fix.lat +",lon:"+fix.lon, "");
    return false;
  }

  public void setIsUseMaxSpeedOnly(boolean isUseMaxSpeedOnly)
  {
    this.isUseMaxSpeedOnly = isUseMaxSpeedOnly;
  }
  
  /**
   * Each fix allows its speed plus SPEED_ERROR, replaced by MAX_SPEED when that reaches 189 or the
   * speed is flagged invalid; the larger limit is used, or MAX_SPEED alone when isUseMaxSpeedOnly
   * is set. Speeds 100 and 60 give 145; with timeTags 100 apart deltat is 1000 ms, the limit is
   * 145000, so a TvMath.dist result of 16 passes (144000). If dist throws, distance stays 0 and
   * the test passes.
   */
  private boolean passesDistanceTest(GPSData prevFix, GPSData curFix)
  {
    int maxSpeed = MAX_SPEED;
    if (!isUseMaxSpeedOnly)
    {
      int maxPrevSpeed = MAX_SPEED;
      if (prevFix.isSpeedValid)
      {
        maxPrevSpeed = prevFix.speed + SPEED_ERROR;
        if (maxPrevSpeed >= 189)
          maxPrevSpeed = MAX_SPEED;
      }
      int maxCurSpeed = MAX_SPEED;
      if (curFix.isSpeedValid)
      {
        maxCurSpeed = curFix.speed + SPEED_ERROR;
        if (maxCurSpeed >= 189)
          maxCurSpeed = MAX_SPEED;
      }
      maxSpeed = Math.max(maxPrevSpeed, maxCurSpeed);
    }
    long deltat = (curFix.timeTag - prevFix.timeTag) * 10; /* time difference in ms */
    long maxDistance = (maxSpeed * deltat);
    long distance = 0;
    try
    {
      distance = TvMath.dist(prevFix.lat, prevFix.lon, curFix.lat, curFix.lon);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return (distance * METER_DM6_FACTOR * 1000 <= maxDistance);
  }
  
  private boolean passesMaxAgeTest(GPSData prevFix, GPSData curFix)
  {
    // Uses the absolute difference, so a fix 50 s or more older than the newest one also fails and
    // triggers a reset.
    return (Math.abs((curFix.timeTag - prevFix.timeTag) * 10) < MAX_PREV_FIX_AGE_MS);
  }

  private boolean passesTimeValidityTest(GPSData prevFix, GPSData curFix)
  {
    // Neither the fix time nor the device receipt time may go backwards.
    return (curFix.timeTag >= prevFix.timeTag && curFix.localTime >= prevFix.localTime);
  }

  private void resetOldFixes()
  {
    m_oldFixIdx = -1;
    for (int i = 0; i < OLD_FIX_COUNT; i++)
      m_oldFixes[i].isValid = false;
  }

  private boolean isOldFixesEmpty()
  {
    return (m_oldFixIdx == -1);
  }

  private boolean isOldFixesFull()
  {
    return m_oldFixes[OLD_FIX_COUNT-1].isValid;
  }

  
}
