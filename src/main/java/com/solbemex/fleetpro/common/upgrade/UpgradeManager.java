/*
 * Looks up this package on an app market and prompts the user to upgrade. startCheck launches
 * GetAppVersionTask unless a "remind later" was recorded less than 24 hours ago. The task logs in
 * off the UI thread and returns the first matching app's text form. onPostExecute parses key/value
 * lines from that text and compares versions through MobileNowVersion. It then registers an
 * ActivityCallback that shows either a blocking ForceUpgradeDialog or a three-choice
 * UpgradeNotificationDialog on the top activity. One private preferences file holds the skipped
 * version code and the last remind-later time.
 */
package com.solbemex.fleetpro.common.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.type.ActivityCallback;
import com.solbemex.fleetpro.common.util.Util;
import com.flurry.android.FlurryAgent;
import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;
import com.gc.android.market.api.model.Market.AppsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpgradeManager {

    /**
     * Key names looked up in the map returned by parseKeyValuePair.
     */
    private static final String VERSION_FLAG = "version";
    private static final String VERSION_CODE_FLAG = "versionCode";

    public static final String TV_MARKET_LIST_URI = "market://search?q=pname:";
    /**
     * Store details prefix; the package name is appended in doUpgrade and in the optional-upgrade
     * button.
     */
    public static final String TV_MARKET_DETIAL_URI = "market://details?id=";

    /**
     * Single shared instance handed out by getInstance, created when the class loads.
     */
    private static UpgradeManager upgradeManager = new UpgradeManager();

    /**
     * Preferences file read by startCheck and onPostExecute and written by the two
     * optional-upgrade buttons.
     */
    private final String UPGRADE_REMIND_SHARE = "REMIND_TIME_SHARE";
    /**
     * Version code the user chose to skip; reads as 0 when never set.
     */
    private final String KEY_NO_REMIND = "KEY_NO_REMIND";
    /**
     * Time in milliseconds of the last "remind later" click; reads as 0 when never set.
     */
    private final String KEY_LATER_TIME = "KEY_LATER_TIME";

    /**
     * Account passed to checkAppInfo for the market login.
     */
    private final String EMAIL = "market-account@mail.example";
    private final String PAWD = "<PASSWORD>";

    public static UpgradeManager getInstance()
    {
        return upgradeManager;
    }

    public void startCheck() {

        // With no stored time the value is 0, so the elapsed span is huge and the check runs.
        long laterTime = MobileNowApp.getInstance().
            getSharedPreferences(UPGRADE_REMIND_SHARE, Context.MODE_PRIVATE).
            getLong(KEY_LATER_TIME, 0);

        // 24*60*60*1000 is 86,400,000 and fits in an int. Example: "remind later" three hours ago
        // gives 10,800,000, which is less, so no check runs.
        if (System.currentTimeMillis() - laterTime >= 24 * 60 * 60 * 1000) {
            new GetAppVersionTask().execute();
        }
    }

    /**
     * Fetches market data in doInBackground and decides on the UI thread which dialog, if any, to
     * schedule.
     */
    class GetAppVersionTask extends AsyncTask<Void, Void, String> {
        public String doInBackground(Void... params) {
            // Yields an empty string when login or the query fails or nothing is found.
            return checkAppInfo(EMAIL, PAWD);
        }

        public void onPostExecute(final String resultStr) {
            // An empty result ends the check silently.
            if (resultStr == null || resultStr.length() == 0) {
                return;
            }
            try {
                final HashMap<String,String> keyvalue = parseKeyValuePair(resultStr);
                // Both keys are needed. If either is missing, no comparison is made.
                if (keyvalue.get(VERSION_CODE_FLAG) == null || 
                    keyvalue.get(VERSION_FLAG) == null) {
                    return;
                }

                String localVersion = Util.getAppVersionName();
                String marketVersion = keyvalue.get(VERSION_FLAG);
                int localVersionCode = Util.getAppVersion();
                // A non-numeric code throws here; the outer catch ends the check with no dialog.
                int markeVersionCode = Integer.parseInt(keyvalue.get(VERSION_CODE_FLAG));

                // Strips one pair of surrounding quotes. "\"1.2.3\"" becomes 1.2.3. A value of
                // just two quotes is left as is because the length must exceed 2.
                if (marketVersion != null && marketVersion.length() > 2 && marketVersion.startsWith("\"") && marketVersion.endsWith("\"")) {
                    marketVersion = marketVersion.substring(1, marketVersion.length() - 1);
                }

                SharedPreferences sharedPre = MobileNowApp.getInstance().getSharedPreferences(UPGRADE_REMIND_SHARE, Context.MODE_PRIVATE);
                int noRemindVersion = sharedPre.getInt(KEY_NO_REMIND, 0);

                MobileNowVersion localVer = new MobileNowVersion(localVersionCode, localVersion);
                MobileNowVersion otaVer = new MobileNowVersion(markeVersionCode, marketVersion);
                // The forced path wins over the optional one whenever MobileNowVersion allows a
                // forced upgrade.
                if (localVer.canForceUpgradeTo(otaVer)) {
                    // Opens the store and then ends the app, matching ForceUpgradeActivity.
                    final View.OnClickListener upgradeListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("FORCE_UPGRADE_REQUEST");

                            doUpgrade();
                            MobileNowApp.getInstance().shutdown();
                        }
                    };
                    // Final copy so the callback below can capture the unquoted version.
                    final String latestVersion = marketVersion;
                    // The dialog is not built now. It is built inside onCall, against whichever
                    // activity is on top when that runs.
                    ActivityCallback.getInstance().setCallback(new ActivityCallback.IActivityCallback() {
                        public void onCall() {
                            Activity topActivity = MobileNowApp.getInstance().getTopActivity();
                            // With no top activity nothing is shown and the callback does no work.
                            if (topActivity != null) {
                                ForceUpgradeDialog dialog = new ForceUpgradeDialog(topActivity);
                                dialog.setTitle(R.string.TITLE_UPGRADE);
                                StringBuffer sb = new StringBuffer();
                                sb.append(topActivity.getString(R.string.MSG_UPGRADE_CONTEXT)).append("\n");
                                sb.append(topActivity.getString(R.string.MSG_CURRENT_VERSION)).append("\n");
                                sb.append(Util.getAppVersionName().toString()).append("\n");
                                sb.append(topActivity.getString(R.string.latest_version_prompt)).append("\n");
                                sb.append(latestVersion).append("\n");
                                sb.append(topActivity.getString(R.string.new_version_prompt));
                                dialog.setText(sb.toString());
                                dialog.setButton(R.string.upgrade_now, upgradeListener);
                                // Cancelling the forced dialog ends the app rather than returning
                                // to it.
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        FlurryAgent.logEvent("FORCE_UPGRADE_CANCEL");
                                        MobileNowApp.getInstance().shutdown();
                                    }
                                });
                                // Back is turned into cancel(), which reaches the shutdown above.
                                // Returning true stops the default key handling.
                                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        boolean ret = false;
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            dialog.cancel();
                                            ret = true;
                                        }
                                        return ret;
                                    }
                                });
                                dialog.show();
                            }
                        }
                    });
                } else if (otaVer.getVersionCode() > localVer.getVersionCode() && otaVer.getVersionCode() != noRemindVersion) {
                    final int latestVersionCode = otaVer.getVersionCode();
                    final String latestVersion = otaVer.getVersion();

                    //ok, then give a chance to remind user
                    final View.OnClickListener upgradeListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the store page in a new task. The dialog then closes itself.
                            Util.launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(UpgradeManager.TV_MARKET_DETIAL_URI + Util.getPkgName())),
                                              Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    };

                    final View.OnClickListener noremindListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences sharedPre = MobileNowApp.getInstance().
                                getSharedPreferences(UPGRADE_REMIND_SHARE, Context.MODE_PRIVATE);
                            Editor edit = sharedPre.edit();
                            // Only this exact code is skipped, so any higher code prompts again.
                            edit.putInt(KEY_NO_REMIND, latestVersionCode);
                            edit.commit();
                        }
                    };

                    final View.OnClickListener remindlaterListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences sharedPre = MobileNowApp.getInstance()
                                .getSharedPreferences(UPGRADE_REMIND_SHARE, Context.MODE_PRIVATE);
                            Editor edit = sharedPre.edit();
                            // startCheck compares against this time and suppresses checks for the
                            // next 24 hours.
                            edit.putLong(KEY_LATER_TIME, System.currentTimeMillis());
                            edit.commit();
                        }
                    };

                    ActivityCallback.getInstance().setCallback(new ActivityCallback.IActivityCallback() {
                        public void onCall() {
                            Activity topActivity = MobileNowApp.getInstance().getTopActivity();
                            if (topActivity != null) {
                                // Every button closes the dialog after its own listener runs.
                                UpgradeNotificationDialog dialog = new UpgradeNotificationDialog(topActivity);
                                dialog.setTitle(R.string.TITLE_UPGRADE);
                                StringBuffer sb = new StringBuffer();
                                sb.append(topActivity.getString(R.string.MSG_UPGRADE_CONTEXT)).append("\n");
                                sb.append(topActivity.getString(R.string.MSG_CURRENT_VERSION)).append("\n");
                                sb.append(Util.getAppVersionName().toString()).append("\n");
                                sb.append(topActivity.getString(R.string.latest_version_prompt)).append("\n");
                                sb.append(latestVersion).append("\n");
                                sb.append(topActivity.getString(R.string.new_version_prompt)).append("\n");
                                dialog.setText(sb.toString());
                                dialog.setTopButton(R.string.upgrade_now, upgradeListener);
                                dialog.setMiddleButton(R.string.no_this_version, noremindListener);
                                dialog.setBottomButton(R.string.remind_later, remindlaterListener);
                                dialog.show();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any parse or lookup failure is only printed; no dialog is scheduled.
                e.printStackTrace();
            }
        }

    }

    /**
     * Logs in with the given account and the device's Android id, then asks for free apps whose
     * package matches this one. It returns the first hit's toString, or an empty string on no hit
     * or any exception.
     */
    private String checkAppInfo(String login, String password) {
        String ret = "";
        try {
            MarketSession session = new MarketSession(false);
            List<Market.App> listApp = new ArrayList<Market.App>();

            System.out.println("Login...");
            session.login(login, password, Util.getAndroidId());

            System.out.println("Login done");

            // Up to 10 entries are requested, but only the first is used.
            AppsRequest appsRequest = AppsRequest.newBuilder().
                setQuery("pname:" + Util.getPkgName()).
                setStartIndex(0).
                setEntriesCount(10).
                setWithExtendedInfo(false).
                setViewType(AppsRequest.ViewType.FREE).build();

            listApp.addAll(session.queryApp(appsRequest));

            if (listApp.size() > 0) {
                ret = listApp.get(0).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Turns newline-separated "key: value" text into a map. Text before the first newline is
     * ignored. Each later line is split on ':' and kept only with exactly two parts, both trimmed.
     * Example: "App{\nversion: \"1.2.3\"\nversionCode: 12\n}" gives version="\"1.2.3\"" and
     * versionCode="12", and "}" is dropped. Values that contain ':' are dropped. Text with no
     * newline gives an empty map.
     */
    public static HashMap<String,String> parseKeyValuePair(String resultStr) {
        HashMap<String,String> keyvalue = new HashMap<String,String>();
        int startindex = resultStr.indexOf('\n');
        while(startindex != -1) {
            int endindex = resultStr.indexOf('\n' , startindex + 1);
            String tmp;
            if(endindex == -1) {
                // The last line runs from its newline to the end of the text.
                tmp = resultStr.substring(startindex);
            } else {
                tmp = resultStr.substring(startindex , endindex );
            }
            String[] arr = tmp.split(":");
            if (arr != null && arr.length == 2) {
                keyvalue.put(arr[0].trim(), arr[1].trim());
            }
            // tmp spans from startindex up to the next newline, so this lands exactly on that
            // newline. For the last line it searches from the text end, finds -1 and stops.
            startindex = resultStr.indexOf('\n' , startindex +  tmp.length());
        }
        return keyvalue;
    }

    /**
     * Static so the forced-upgrade screen and dialog can open the store without the instance.
     */
    public static void doUpgrade() {
        Util.launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(UpgradeManager.TV_MARKET_DETIAL_URI + Util.getPkgName())),
                          Intent.FLAG_ACTIVITY_NEW_TASK);
    }

}
