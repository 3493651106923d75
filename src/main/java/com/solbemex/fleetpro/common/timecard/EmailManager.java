/*
 * Exports the time-card history as a CSV file and hands it to an email chooser. sendMail builds
 * the CSV off the UI thread through HistoryManager.getAllData. With no records it shows an error
 * dialog on the UI thread; otherwise callSendMail writes the text to data.csv under the app path
 * and starts a send intent that attaches it as a file Uri.
 */
package com.solbemex.fleetpro.common.timecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.util.FileUtil;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.fleetpro.common.util.Util;

public class EmailManager {

	private static EmailManager instance = new EmailManager();
	String sharefile;
	Activity activity;
	
	private EmailManager() {
		sharefile = Util.getAppPath() + "data.csv";
	}
	
	public static EmailManager getInstance() {
		return instance;
	}
	
	/**
	 * Writes the file before building the intent, because the attachment Uri points at it.
	 */
	private void callSendMail(Activity activity, String content) {
		FileUtil.save(sharefile, content);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_TEXT, " ");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Time Log Report " + TimeUtil.getYearMonthDayStr(System.currentTimeMillis()));
		Uri uri = Uri.parse("file://" + sharefile);
		System.out.println("Uri: " + uri.toString());
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		activity.startActivityForResult(Intent.createChooser(intent, "Export") , 32334);
	}
	
	public void sendMail(final Activity activity) {
	    new Thread(new Runnable(){
            @Override
            public void run() {
                String content = HistoryManager.getInstance().getAllData();
                if(content == null) {
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                            dlg.setMessage(R.string.ERROR_NO_TC_DATA);
                            dlg.setPositiveButton(R.string.ok, null);
                            dlg.show();
                        }});
                } else {
                    callSendMail(activity, content);
                }
            }
        }).start();
	    // Logged as soon as the worker thread starts, whether or not anything is exported.
	    FlurryLog.addLog("ACTION_TIMELOG_EXPORT");
	}
}
