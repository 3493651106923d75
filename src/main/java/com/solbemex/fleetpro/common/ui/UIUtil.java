package com.solbemex.fleetpro.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solbemex.fleetpro.common.navigation.GoogleMapEntryActivity;

import java.util.Calendar;

/**
 * Static helpers shared by screens: navigation to a place and date/time picker conversion.
 */
public class UIUtil {
  /**
   * Starts turn-by-turn navigation to lat/lon. When no installed app handles it, the
   * GoogleMapEntryActivity explains how to get one.
   */
  public static void driveTo(Activity activity, String address, double lat, double lon) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon));
    if (intent.resolveActivity(activity.getPackageManager()) == null) {
      intent = new Intent(activity, GoogleMapEntryActivity.class);
    }
    activity.startActivity(intent);
  }

  /**
   * Shows the local date and time of a millisecond time in the pickers.
   */
  public static void time2Picker(long time, DatePicker date, TimePicker timePicker) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
    timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
  }

  /**
   * The local time in milliseconds chosen in the pickers, to the minute.
   */
  public static long picker2Time(DatePicker date, TimePicker timePicker) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(date.getYear(), date.getMonth(), date.getDayOfMonth(),
        timePicker.getCurrentHour(), timePicker.getCurrentMinute());
    return c.getTimeInMillis();
  }
}
