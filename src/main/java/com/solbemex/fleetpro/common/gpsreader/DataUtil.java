package com.solbemex.fleetpro.common.gpsreader;

/**
 * Integer helpers for speed and heading: root of the sum of squares, and the components of a speed
 * along north (cos) and east (sin) for a heading in degrees.
 */
public class DataUtil
{
  public static long rss(int x, int y)
  {
    return Math.round(Math.sqrt((double) x * x + (double) y * y));
  }

  public static long xCosY(int x, int degrees)
  {
    return Math.round(x * Math.cos(Math.toRadians(degrees)));
  }

  public static long xSinY(int x, int degrees)
  {
    return Math.round(x * Math.sin(Math.toRadians(degrees)));
  }
}
