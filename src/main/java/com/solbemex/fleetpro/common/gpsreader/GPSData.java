/*
 * Holds one position fix and builds it from NMEA text, from explicit values or from JSON. The
 * string constructor parses an RMC-style sentence into time, validity, latitude, longitude, speed
 * and heading. setGPGGAString then adds satellite count, error size and altitude from a GGA-style
 * sentence to the same object. Latitude and longitude are stored as degrees times 100000 and
 * timeTag in units of 10 ms. vn and ve are derived from speed and heading, so code that changes
 * speed or heading should call speedAndHeadingToVelocity afterwards; GPSFilter reads these fields
 * to decide whether a fix is kept.
 */
package com.solbemex.fleetpro.common.gpsreader;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class GPSData
{
  public static final double  METERS_TO_DM6            = 8.98193359375D;
  public static final double  METERS_TO_DM5            = 8.98193359375E-1D;

  public static final int     DEGREES_TO_DM5           = 100000;

  public static final byte    PROTOCOL_VERSION_BITS    = 4;
  public static final byte    PROTOCOL_VERSION         = 8;        // 1000
  public static final byte    TYPE_BITS                = 6;

  public static final byte    TYPE_FAKE                = 16;       // 010000
  public static final byte    TYPE_CELLSITE            = 8;        // 001000

  public static final byte    TYPE_POSITION            = 0;        // 000000
  public static final byte    TYPE_REPORT_EVENT        = 1;        // 01
  public static final byte    TYPE_REPORT_TRACKING     = 0;        // 00

  public static final byte    RESERVED_BITS            = 5;
  public static final byte    ERROR_SIZE_BITS          = 10;
  public static final byte    SPEED_BITS               = 10;
  public static final byte    HEADING_BITS             = 9;
  public static final byte    MILEAGE_BITS             = 20;

  public static final int     ERROR_SIZE_NOT_AVAILABLE = 0;

  /**
   * createSpeed multiplies its digit string by this value and shifts right by SHIFT, scaling by
   * 3786/8192; for "12.5" that is 125 * 3786 >> 13 = 57.
   */
  private static final short  SPEED_SCALE              = 3786;

  public static final byte    SHIFT                    = 13;

  private String              loginfo                  = "com.telenav.tnt.datatypes.GPSData";

  /**
   * Fix time in units of 10 ms since the epoch, as produced by createTime, or -1 when the sentence
   * has no time or date; GPSFilter multiplies differences by 10 to get milliseconds.
   */
  public long                 timeTag                  = 0L;
  /**
   * Device clock in milliseconds taken at construction; overwritten by set(GPSData) and by
   * Json2Gps, and compared by GPSFilter to reject fixes that arrive out of order.
   */
  public long                 localTime                = 0L;
  /**
   * Degrees times 100000 as produced by convertNmea, negative for south and west, -1 when the
   * field is empty.
   */
  public int                  lat                      = 0;
  public int                  lon                      = 0;
  public int                  speed                    = 0;
  public int                  heading                  = 0;
  /**
   * North and east velocity components, derived from speed and heading by
   * speedAndHeadingToVelocity.
   */
  public int                  vn;
  public int                  ve;
  public int                  numSats                  = 0;
  /**
   * -1 means unknown; both set(...) and setGPGGAString map any value of 0 or below to -1.
   */
  public int                  altitude                 = -1;
  public int                  errSize                  = 0;
  public boolean              isValid                  = false;
  public int                  type                     = 0;
  public boolean              isSpeedValid             = true;
  public boolean              isErrValid               = false;

  public int                  posUncertainPerpendicular;
  public int                  posUncertainAngle;

  public GPSData()
  {
    localTime = System.currentTimeMillis();
  }

  public GPSData(long time, int lat, int lon, int speed, int heading,
      int altitude, int err)
  {
    localTime = System.currentTimeMillis();
    set(time, lat, lon, speed, heading, altitude, err);
  }

  /**
   * Parses only if the text after the first comma contains '*'; any exception, such as too few
   * fields leaving a null entry, ends parsing with isValid false and keeps the fields parsed so
   * far.
   */
  public GPSData(String str) // "$GPRMC,183729,A,3907.360,N,12102.481,W,0.0,348.7,170495,11.2,E*69"
  {
    try
    {
      int ind = str.indexOf(',');
      if (ind != -1)
        str = str.substring(ind + 1);
      // {"$GPRMC",
      // "183729",
      // "A",
      // "3907.360", "N",
      // "12102.481", "W",
      // "0.0",
      // "348.7",
      // "170495",
      // "11.2", "E",
      // "*69"
      if (str.indexOf('*') != -1)
      {
        String[] buff = new String[12];
        int i = 0;
        // Collects up to 12 comma-terminated fields; the text after the last comma (such as
        // "E*69") is never stored, so buff[0] is the time, buff[1] the status, buff[2..5] latitude
        // and longitude with hemispheres, buff[6] speed, buff[7] heading and buff[8] the date.
        while (str != null && i < 12)
        {
          ind = str.indexOf(',');
          if (ind == -1)
            break;
          buff[i++] = str.substring(0, ind).trim();
          str = str.substring(ind + 1);
        }
        timeTag = createTime(buff[0], buff[8]);
        // True only when the status field is exactly "A".
        isValid = createValidity(buff[1]);
        lat = convertNmea(buff[2], buff[3]);
        lon = convertNmea(buff[4], buff[5]);
        speed = createSpeed(buff[6]);
        heading = createHeading(buff[7]);
        // Runs even when speed or heading is -1 from an empty field, so vn and ve are then derived
        // from -1.
        speedAndHeadingToVelocity();
      }

    }
    catch (Exception e)
    {
      isValid = false;
    }
  }

  /**
   * Copies every field except posUncertainPerpendicular and posUncertainAngle, including
   * localTime, so the target keeps the source's receipt time; GPSFilter stores fixes into its
   * preallocated slots this way.
   */
  public void set(GPSData copy)
  {
    this.localTime = copy.localTime;
    this.timeTag = copy.timeTag;
    this.lat = copy.lat;
    this.lon = copy.lon;
    this.speed = copy.speed;
    this.heading = copy.heading;
    this.errSize = copy.errSize;
    this.vn = copy.vn;
    this.ve = copy.ve;
    this.isValid = copy.isValid;
    this.altitude = copy.altitude;
    this.numSats = copy.numSats;
    this.type = copy.type;
    this.isSpeedValid = copy.isSpeedValid;
    this.isErrValid = copy.isErrValid;
  }

  /**
   * Maps an altitude of 0 or below to -1, recomputes vn and ve, and always marks the fix valid;
   * localTime is left unchanged.
   */
  public void set(long time, int lat, int lon, int speed, int heading,
      int altitude, int err)
  {
    this.timeTag = time;
    this.lat = lat;
    this.lon = lon;
    this.speed = speed;
    this.heading = heading;
    this.altitude = altitude;
    if (this.altitude <= 0)
      this.altitude = -1;
    this.errSize = err;
    speedAndHeadingToVelocity();
    this.isValid = true;
  }

  @Override
  public GPSData clone()
  {
    // Goes through the no-arg constructor and set(GPSData), so the clone carries this object's
    // localTime, not its own creation time.
    GPSData cloneData = new GPSData();
    cloneData.set(this);
    return cloneData;
  }

  /**
   * Every key is optional, so absent keys keep the no-arg defaults (localTime of now, altitude -1,
   * isSpeedValid true); if a value has the wrong type the exception is printed and the partly
   * filled object is still returned.
   */
  public static GPSData Json2Gps(JSONObject juser)
  {
    GPSData gps = new GPSData();
    try
    {
      if (juser.has("localtime"))
        gps.localTime = juser.getLong("localtime");
      if (juser.has("timetag"))
        gps.timeTag = juser.getLong("timetag");
      if (juser.has("lat"))
        gps.lat = juser.getInt("lat");
      if (juser.has("lon"))
        gps.lon = juser.getInt("lon");
      if (juser.has("speed"))
        gps.speed = juser.getInt("speed");
      if (juser.has("heading"))
        gps.heading = juser.getInt("heading");
      if (juser.has("errsize"))
        gps.errSize = juser.getInt("errsize");
      if (juser.has("vn"))
        gps.vn = juser.getInt("vn");
      if (juser.has("ve"))
        gps.ve = juser.getInt("ve");
      if (juser.has("isvalid"))
        gps.isValid = juser.getBoolean("isvalid");
      if (juser.has("altitude"))
        gps.altitude = juser.getInt("altitude");
      if (juser.has("numsats"))
        gps.numSats = juser.getInt("numsats");
      if (juser.has("type"))
        gps.type = juser.getInt("type");
      if (juser.has("isspeedvalid"))
        gps.isSpeedValid = juser.getBoolean("isspeedvalid");
      if (juser.has("iserrvalid"))
        gps.isErrValid = juser.getBoolean("iserrvalid");

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return gps;
  }
  
  /**
   * Writes the same keys Json2Gps reads, covering every field that set(GPSData) copies.
   */
  public static JSONObject gps2Json(GPSData gps)
  {
    JSONObject jObject = new JSONObject();
    try
    {
      jObject.put("localtime", gps.localTime);
      jObject.put("timetag", gps.timeTag);
      jObject.put("lat", gps.lat);
      jObject.put("lon", gps.lon);
      jObject.put("speed", gps.speed);
      jObject.put("heading", gps.heading);
      jObject.put("errsize", gps.errSize);
      jObject.put("vn", gps.vn);
      jObject.put("ve", gps.ve);
      jObject.put("isvalid", gps.isValid);
      jObject.put("altitude", gps.altitude);
      jObject.put("numsats", gps.numSats);
      jObject.put("type", gps.type);
      jObject.put("isspeedvalid", gps.isSpeedValid);
      jObject.put("iserrvalid", gps.isErrValid); 

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return jObject;
  } 

  /**
   * Recomputes speed from vn and ve with DataUtil.rss, overwrites the field and returns it widened
   * to long.
   */
  public long velocityToSpeed()
  {
    speed = (int) DataUtil.rss(vn, ve);
    return speed;
  }

  public void speedAndHeadingToVelocity()
  {
    // vn comes from DataUtil.xCosY and ve from DataUtil.xSinY of speed and heading, each truncated
    // to int.
    vn = (int) DataUtil.xCosY(speed, heading);
    ve = (int) DataUtil.xSinY(speed, heading);
  }

  /**
   * Adds GGA data to an existing fix without touching time, position or isValid unless parsing
   * throws. For the example, buff[6] "05" gives numSats 5, buff[7] "1.7" gives errSize 17 * 3 =
   * 51, and buff[8] "-38.6" gives altitude -38, which then becomes -1 because it is not above 0.
   */
  public void setGPGGAString(String str) // "$GPGGA,183731,3907.360,N,12102.481,W,1,05,1.7,-38.6,M,-21.1,M,,*75"
  {
    try
    {
      if (str != null && str.length() > 0)
      {
        int ind = str.indexOf(',');
        if (ind != -1)
          str = str.substring(ind + 1);
        // {"$GPGGA",
        // "183731",
        // "3907.360", "N",
        // "12102.481", "W",
        // "1",
        // "05",
        // "1.7",
        // "-38.6", "M",
        // "-21.1", "M",
        // "",
        // "*75"
        if (str.indexOf('*') != -1)
        {
          String[] buff = new String[15];
          int i = 0;
          while (str != null && i < 15)
          {
            ind = str.indexOf(',');
            if (ind == -1)
              break;
            buff[i++] = str.substring(0, ind).trim();
            str = str.substring(ind + 1);
          }
          // Byte.parseByte throws on an empty field; the catch below then sets isValid to false.
          numSats = Byte.parseByte(buff[6]);
          errSize = createGPSError(buff[7]);
          altitude = createAltitude(buff[8]);
          if (altitude <= 0)
            altitude = -1;
        }

      }
    }
    catch (Exception e)
    {
      isValid = false;
    }
  }

  // strDate is ddmmyy, strTime is hhmmss; result is in units of 10 ms
  private long createTime(String strTime, String strDate) throws Exception
  {
    long l;
    if (strTime.length() == 0 || strDate.length() == 0)
    {
      l = -1;
    }
    else
    {
      int ind = strTime.indexOf(".");
      if (ind != -1)
      {
        strTime = strTime.substring(0, ind); // strip off fractional seconds
      }
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      int date = Integer.parseInt(strDate.substring(0, 2));

      int month = Integer.parseInt(strDate.substring(2, 4)) - 1;

      int year = Integer.parseInt(strDate.substring(4, 6)) + 2000;

      int hour = Integer.parseInt(strTime.substring(0, 2));

      int minute = Integer.parseInt(strTime.substring(2, 4));

      int second = Integer.parseInt(strTime.substring(4, 6));

      c.set(Calendar.YEAR, year);
      c.set(Calendar.MONTH, month);
      c.set(Calendar.DAY_OF_MONTH, date);
      c.set(Calendar.HOUR_OF_DAY, hour);
      c.set(Calendar.MINUTE, minute);
      c.set(Calendar.SECOND, second);

      l = c.getTime().getTime() / 10;
    }

    return l;
  }

  private boolean createValidity(String str) throws Exception
  {
    return str.equals("A");
  }

  /**
   * Converts ddmm.mmm or dddmm.mmm plus hemisphere into degrees times 100000, or -1 for an empty
   * field or fewer than three characters before the dot. For "3907.360","N" the text is padded to
   * "3907.36000"; dd "39" gives 3900000, the minute digits "07" + "3600" give 73600, and 73600 / 6
   * = 12266, so the result is 3912266. "W" or "S" negates it.
   */
  private int convertNmea(String rawNmea, String strOrient)
  {
    int deg = -1;
    if (rawNmea.length() != 0 && strOrient.length() != 0)
    {
      // Padding lets the four-digit substring after the dot below succeed for input with two or
      // three fractional digits.
      String nmea = rawNmea + "00";
      Log.v("raw appended string " + nmea, loginfo);
      int ind = nmea.indexOf(".");
      if (ind < 3)
        return deg;
      String dd = nmea.substring(0, ind - 2);
      Log.v("left dd substring " + dd, loginfo);
      // The minutes string below carries four decimal places, so dividing it by 6 equals minutes /
      // 60 * 100000.
      int deg1 = Integer.parseInt(dd) * 1000 * 100;
      String mm = nmea.substring(ind - 2, ind)
          + nmea.substring(ind + 1, ind + 5);
      Log.v("right mm.mmmmm conjoined substring " + mm, loginfo);

      long min = Long.parseLong(mm);
      deg = (int) (deg1 + min / 6);
      if (strOrient.toUpperCase().equals("W")
          || strOrient.toUpperCase().equals("S"))
        deg = -deg;
    }
    return deg;
  }

  /**
   * An empty field gives -1; otherwise getNumber yields the value with one decimal digit and no
   * dot, which is scaled by SPEED_SCALE >> SHIFT, so "0.0" gives 0.
   */
  private int createSpeed(String str) throws Exception
  {
    int i;
    if (str.length() == 0)
      i = -1;
    else
    {
      String strNum = getNumber(str);
      i = (Integer.parseInt(strNum) * SPEED_SCALE) >> SHIFT;
    }
    return i;
  }
  
  /**
   * Keeps whole degrees: "348.7" becomes "3487" from getNumber and 3487 / 10 = 348; an empty field
   * gives -1.
   */
  private int createHeading(String str) throws Exception
  {
    int i;
    if (str.length() == 0)
      i = -1;
    else
    {
      String strNum = getNumber(str);

      i = Integer.parseInt(strNum) / 10;
    }
    return i;
  }

  /**
   * Keeps one decimal digit and multiplies the joined integer by 3, so "1.7" and "1.75" both give
   * 51. Without a dot both parts stay empty, the parse fails and the result is -1, as for any
   * unparsable input.
   */
  private int createGPSError(String str)
  {
    int i = -1;
    try
    {
      int ind = str.indexOf('.');
      String str0 = "";
      String str1 = "";
      if (ind != -1)
      {
        str0 = str.substring(0, ind);
        str1 = str.substring(ind + 1,
            str.length() < ind + 2 ? str.length() : ind + 2);
      }
      i = Integer.parseInt(str0 + str1) * 3;
    }
    catch (Exception e)
    {
    }
    return i;
  }

  /**
   * Truncates at the dot, so "-38.6" gives -38; unparsable or null input gives -1.
   */
  private int createAltitude(String str)
  {
    int i = -1;
    try
    {
      int ind = str.indexOf('.');
      i = Integer.parseInt(ind != -1 ? str.substring(0, ind) : str);
    }
    catch (Exception e)
    {
    }
    return i;
  }

  /**
   * Cuts to at most one digit after the dot, then drops the dot: "12.34" becomes "12.3" and then
   * "123".
   */
  private String getNumber(String str) throws Exception
  {
    String strNum = "";

    int ind = str.indexOf('.');
    if (ind != -1 && str.length() - ind > 2)
    {
      str = str.substring(0, ind + 2);
    }

    for (int i = str.length() - 1; i >= 0; i--)
    {
      if (str.charAt(i) != '.')
        strNum = str.charAt(i) + strNum;
    }

    return strNum;
  }

  @Override
  public String toString()
  {
    return timeTag + " " + lat + " " + lon + " " + speed + " " + heading + " "
        + vn + " " + ve + " " + isValid + " " + numSats + " " + isErrValid
        + " " + errSize;
  }

  /**
   * Keeps only bits 0x38 of type, which include TYPE_CELLSITE and TYPE_FAKE, clears the rest and
   * sets TYPE_REPORT_EVENT in bit 0.
   */
  public void setEventFix()
  {
    type = (byte) ((type & (0x38)) | TYPE_REPORT_EVENT);
    Log.v("+++set event fix:" + this.type, "GPSData");
  }

}
