package com.solbemex.fleetpro.common.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.teamchat.talk.CameraPVActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app. Every one works on the application context from
 * MobileNowApp.getInstance().
 */
public class Util {

    // "1" + POINT + " " + name gives "1. name" (MemberLocation labels)
    public static final String POINT = ".";
    private static final String COUNTRY_FILE = "countries.txt";
    private static final double EARTH_RADIUS_MILES = 3958.8;
    private static final int JPEG_QUALITY = 90;
    private static final Pattern EMAIL_PATTERN = Pattern.compile("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");
    private static final Pattern PHONE_PATTERN = Pattern.compile("\\+?[0-9]{7,15}");

    private static Context context() {
        return MobileNowApp.getInstance();
    }

    public static String getString(int resId) {
        return context().getString(resId);
    }

    /**
     * The app folder, ending with "/": the app's external files folder, or its internal files
     * folder when there is no external storage.
     */
    public static String getAppPath() {
        File dir = context().getExternalFilesDir(null);
        if (dir == null) {
            dir = context().getFilesDir();
        }
        return dir.getAbsolutePath() + "/";
    }

    public static void createDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Returns false when the copy failed; the destination may then be missing or truncated.
     */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            FileUtil.close(in);
            FileUtil.close(out);
        }
        return true;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPkgName() {
        return context().getPackageName();
    }

    private static PackageInfo getPackageInfo() {
        try {
            return context().getPackageManager().getPackageInfo(getPkgName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return (info == null || info.versionName == null) ? "" : info.versionName;
    }

    public static int getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * True when there is no active network or it is not connected.
     */
    public static boolean isOutOfCoverage() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    public static void printJson(String json) {
        if (json != null) {
            Log.v(MobileNowApp.TAG_SERVER_LOG, json);
        }
    }

    // Null and "" are not valid.
    public static boolean isEmailValid(String email) {
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    // Spaces, dashes, dots and brackets are ignored; 7 to 15 digits with an optional leading "+".
    public static boolean isPhoneNumberValid(String number) {
        return number != null && PHONE_PATTERN.matcher(number.replaceAll("[\\s\\-().]", "")).matches();
    }

    /**
     * Digits only, without the US country code: "+1 (415) 555-1234" gives "4155551234".
     */
    public static String getUSPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        return digits;
    }

    public static View inflate(int layoutId) {
        return LayoutInflater.from(context()).inflate(layoutId, null);
    }

    /**
     * Platform action bar with the home-as-up arrow and the window's title, which follows each
     * later setTitle of the activity.
     */
    public static void setUpActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    public static void hideKeySoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void showKeySoftInput(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // Puts text into the EditText with the cursor at its end.
    public static void setInput(Activity activity, int editId, String text) {
        EditText edit = (EditText) activity.findViewById(editId);
        edit.setText(text);
        edit.setSelection(edit.getText().length());
    }

    public static CharSequence addUnderLine(String text) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        return span;
    }

    public static void findAndHideDateYear(DatePicker picker) {
        int yearId = Resources.getSystem().getIdentifier("year", "id", "android");
        View year = yearId == 0 ? null : picker.findViewById(yearId);
        if (year != null) {
            year.setVisibility(View.GONE);
        }
    }

    public static int getPortraitWidth() {
        DisplayMetrics dm = context().getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    // One of Surface.ROTATION_0/90/180/270.
    public static int getRotation() {
        WindowManager wm = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Index of value in values, or 0 when it is not there, so the result can always index the
     * matching entries array.
     */
    public static int getIndexOfValue(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    // Great-circle distance between two points given in degrees.
    public static double getDistanceInMiles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return EARTH_RADIUS_MILES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static int doubleToIntE6(double degrees) {
        return (int) Math.round(degrees * 1E6);
    }

    public static GeoPoint getGeoPoint(double lat, double lon) {
        return new GeoPoint(doubleToIntE6(lat), doubleToIntE6(lon));
    }

    // ---------------------------------------------------------------- intents, alarms, device

    public static void launchIntent(Intent intent, int flags) {
        intent.addFlags(flags);
        context().startActivity(intent);
    }

    public static void launchIntent(String action, String uri) {
        launchIntent(new Intent(action, Uri.parse(uri)), Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void launchGpsSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void makePhoneCall(String number) {
        launchIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Broadcasts intent at atMs (wall clock), waking the device. An alarm for an equal intent is
     * replaced.
     */
    public static void launchAlarm(Intent intent, long atMs) {
        AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, atMs, getAlarmIntent(intent));
    }

    public static void cancelAlarm(Intent intent) {
        AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        am.cancel(getAlarmIntent(intent));
    }

    private static PendingIntent getAlarmIntent(Intent intent) {
        return PendingIntent.getBroadcast(context(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void vibrate(long ms) {
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(ms);
    }

    // A muted media stream is raised to half its maximum so a played sound is heard.
    public static void ensureMediaVolume() {
        AudioManager am = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        }
    }

    // ---------------------------------------------------------------- accounts, contacts, lists

    // The first device account whose name is an email address, or null.
    public static String getEmailAccount() {
        Account[] accounts = AccountManager.get(context()).getAccounts();
        for (Account account : accounts) {
            if (isEmailValid(account.name)) {
                return account.name;
            }
        }
        return null;
    }

    /**
     * One "name\nemail" entry per contact email address; the address stands in for a missing
     * name.
     */
    public static Vector<String> getEmailList() {
        Vector<String> list = new Vector<String>();
        Cursor cursor = context().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA },
                null, null, ContactsContract.Contacts.DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String email = cursor.getString(1);
                if (email != null && email.length() > 0) {
                    list.add((name == null ? email : name) + "\n" + email);
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * The device contacts' phone numbers, digits only, each quoted and comma-joined
     * ("4155551234","6505550000") to go inside a JSON array; "" when there are none.
     */
    public static String getLocalPtnString() {
        StringBuffer sb = new StringBuffer();
        Cursor cursor = context().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                number = number == null ? "" : number.replaceAll("[^0-9]", "");
                if (number.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append("\"").append(number).append("\"");
                }
            }
            cursor.close();
        }
        return sb.toString();
    }

    /**
     * The country records shipped in assets/countries.txt, one per line:
     * char, name, calling code, carrier code and the allowed number lengths, tab separated.
     */
    public static Vector<String> loadCountrylist() {
        Vector<String> countries = new Vector<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context().getAssets().open(COUNTRY_FILE), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    countries.add(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.close(reader);
        }
        return countries;
    }

    // ---------------------------------------------------------------- images

    // Starts the in-app camera, which writes a JPEG to path and returns RESULT_OK.
    public static void captureImage(Activity activity, String path, int requestCode) {
        Intent intent = new Intent(activity, CameraPVActivity.class);
        intent.putExtra(CameraPVActivity.FILE_PATH_STRING, path);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Intent getImageFileIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        return intent;
    }

    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    // Power-of-two sample size that keeps the decoded image at least reqWidth x reqHeight.
    private static int sampleSize(BitmapFactory.Options bounds, int reqWidth, int reqHeight) {
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= reqWidth && bounds.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return opts;
    }

    private static BitmapFactory.Options bounds(Uri uri) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = context().getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, opts);
        } finally {
            FileUtil.close(in);
        }
        return opts;
    }

    private static Bitmap decode(Uri uri, int sample) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        InputStream in = context().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            FileUtil.close(in);
        }
    }

    private static Bitmap decode(String path, int sample) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * The file decoded at a reduced resolution that is still at least width x height; null when
     * it cannot be read.
     */
    public static Bitmap decodeImageFile(String path, int width, int height) {
        BitmapFactory.Options opts = bounds(path);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        return decode(path, sampleSize(opts, width, height));
    }

    // Scales bitmap down, keeping its aspect ratio, to fit inside width x height.
    private static Bitmap fit(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    // Scales bitmap down, keeping its aspect ratio, to at most maxPixels pixels.
    private static Bitmap limit(Bitmap bitmap, int maxPixels) {
        if (bitmap == null) {
            return null;
        }
        double scale = Math.sqrt((double) maxPixels / ((double) bitmap.getWidth() * bitmap.getHeight()));
        if (scale >= 1) {
            return bitmap;
        }
        return fit(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
    }

    private static int pixelSample(BitmapFactory.Options opts, int maxPixels) {
        int sample = 1;
        while ((long) (opts.outWidth / sample) * (opts.outHeight / sample) > maxPixels * 4L) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * The image file fitted inside width x height, aspect ratio kept; null when the file is
     * missing or unreadable.
     */
    public static Bitmap zoomImageFile(String path, int width, int height) {
        return fit(decodeImageFile(path, width, height), width, height);
    }

    // Like zoomImageFile, for a content or file Uri (a gallery pick).
    public static Bitmap loadImage(Uri uri, int width, int height) {
        try {
            BitmapFactory.Options opts = bounds(uri);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            return fit(decode(uri, sampleSize(opts, width, height)), width, height);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // The image file scaled down to at most maxPixels pixels.
    public static Bitmap getBitmapBySize(String path, int maxPixels) {
        BitmapFactory.Options opts = bounds(path);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        return limit(decode(path, pixelSample(opts, maxPixels)), maxPixels);
    }

    public static Bitmap getBitmapBySize(Uri uri, int maxPixels) {
        try {
            BitmapFactory.Options opts = bounds(uri);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            return limit(decode(uri, pixelSample(opts, maxPixels)), maxPixels);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns bitmap upright according to the EXIF orientation of the JPEG at path; returns it
     * unchanged when no turn is needed or the file has no EXIF data.
     */
    public static Bitmap checkRotateImage(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    // A copy of bitmap with its corners rounded to radius pixels (transparent outside).
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
