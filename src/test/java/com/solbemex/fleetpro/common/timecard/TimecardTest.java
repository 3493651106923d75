/*
 * Drives the timecard feature end to end under Robolectric: it opens the screen from the slide
 * menu and clicks its buttons, dialogs, menu items and the home-screen widget. It then checks the
 * views, the stored history, the broadcasts and the day, week and month totals. TimecardManager,
 * HistoryManager and TCStatisticsManager are singletons shared by all tests, so the @Before method
 * resets them and the @After method pauses whatever screen open() built. Work done on background
 * threads is awaited with idle(). worked() stores finished periods straight through the manager to
 * set up history and totals without pressing buttons.
 */
package com.solbemex.fleetpro.common.timecard;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.MobileNowAppWidgetProvider;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.gpsreader.GPSManager;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.unmclocator.SlideMainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimecardTest {
    /**
     * One minute in milliseconds, the unit every time value here is built from; 90 * MIN is
     * 5,400,000.
     */
    static final long MIN = 60000L;
    MobileNowApp app;
    /**
     * Set only by open(), so it stays null in tests that never open the screen, which is why
     * leaveTheScreen checks it.
     */
    ActivityController<TimecardMainActivity> screen;

    /** The timecard managers are singletons that outlive a test; each test starts clocked out with no history or totals. */
    @Before
    public void clockedOutWithNothingStored() {
        app = MobileNowApp.getInstance();
        // A blank last item together with the clocked-out status makes the screen show the Clock
        // in button.
        TimecardManager.getInstance().lastItem = new BaseItem(null);
        TimecardManager.getInstance().curStatus = TimecardManager.STATUS_CLK_OUT;
        HistoryManager.getInstance().clear();
        TCStatisticsManager s = TCStatisticsManager.getInstance();
        s.todayRecordHour.reset();
        s.weekRecordHour.reset();
        s.monthRecordHour.reset();
        // The cached sums are zeroed as well as the stored records, so one test's periods never
        // reach the next test's totals.
        s.todayWorkHour = s.weekWorkHour = s.monthWorkHour = 0;
        s.todayWorkIncome = s.weekWorkIncome = s.monthWrokIncome = 0;
    }

    /**
     * Runs the tasks already posted to the main looper, waits in real time so the screens' own
     * threads can work, then runs what those threads posted back; with 0 it just drains the looper
     * twice.
     */
    static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Through the main menu's Timecard entry, as a user opens it. */
    TimecardMainActivity open() throws InterruptedException {
        SlideMainActivity main = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.slide_menu)).performItemClick(null, BaseSlideMainActivity.MENU_ITEM_TIMECARD, 0);
        // The activity the menu click started is read back from the shadow and built from that
        // Intent, so TimecardMainActivity gets the same extras a real tap would give it.
        screen = Robolectric.buildActivity(TimecardMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Gives the pages' first refresh time to post its results to the views.
        idle(100);
        return screen.get();
    }

    /** Pausing stops the pages' refresh threads, which would otherwise tick on into later tests. */
    @After
    public void leaveTheScreen() {
        if (screen != null)
            screen.pause();
    }

    /** A finished period through the manager the screens use. */
    static void worked(long start, long end, float rate) {
        BaseItem item = new BaseItem("default", rate, "none");
        item.setTime(start, end);
        // Rate times milliseconds over 3,600,000 ms per hour: 90 minutes at 10 gives 10 *
        // 5,400,000 / 3.6E06 = 15.00, and 30 minutes at 20 gives 10.00.
        item.income = String.format("%.2f", rate * (end - start) / 3.6E06);
        // saveStatus is the call the screens make, so both history and totals receive the period.
        TimecardManager.getInstance().saveStatus(item);
    }

    @Test
    public void screenShowsTheCurrentAndHistoryPagesAsTabs() throws Exception {
        TimecardMainActivity a = open();
        TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        Fragment main = a.getSupportFragmentManager().findFragmentById(R.id.content);
        // The screen opens on the current tab with its start page; no wage has been saved in this
        // test, so the rate reads $0.00/hour.
        assertEquals(TimecardMainFragment.CURRENT, tabs.getCurrentTabTag());
        assertTrue(main.getChildFragmentManager().findFragmentByTag(TimecardMainFragment.CURRENT) instanceof TimecardStartFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.status_clkin).getVisibility());
        assertEquals("$0.00/hour", text(a.getWindow().getDecorView(), R.id.hourrate));

        // The link is checked both ways: choosing a tab must move the pager, and moving the pager
        // back must select the tab; the history page starts empty after the reset.
        tabs.setCurrentTab(1);
        idle(100);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(TimecardMainFragment.HISTORY, tabs.getCurrentTabTag());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_warning).getVisibility());
        pager.setCurrentItem(0);
        idle(100);
        assertEquals(TimecardMainFragment.CURRENT, tabs.getCurrentTabTag());
    }

    @Test
    public void clockInRecordsStartAndFixClockOutAddsHistoryAndTotals() throws Exception {
        // GPSManager keeps the location manager of the first test's application; give it this one's.
        GPSManager.getInstance().stop();
        GPSManager.getInstance().start(app, null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.2672);
        fix.setLongitude(-97.7431);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix has to be in place before clock-in, because the start and stop coordinates are
        // checked against it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // A wage of 10 per hour makes the stored income 10 times the worked hours.
        TimecardManager.getInstance().saveHourrate("10");
        TimecardMainActivity a = open();
        View page = a.findViewById(R.id.pager);

        page.findViewById(R.id.status_clkin).performClick();
        // Waiting over a second lets the running timer reach 00:00:01; comparing the text as a
        // string works because it is zero-padded hh:mm:ss.
        idle(1300);
        BaseItem item = TimecardManager.getInstance().getLastHistoryItem();
        assertTrue(TimecardManager.getInstance().isCLKIN() && item.isRuning());
        assertEquals(30.2672, item.start_lat, 1e-9);
        assertEquals(-97.7431, item.start_lon, 1e-9);
        assertEquals(View.VISIBLE, page.findViewById(R.id.status_clkout).getVisibility());
        assertEquals(TimeUtil.getTimeWithAMPMFormat(item.start_time), text(page, R.id.starttime));
        assertTrue(text(page, R.id.timer).compareTo("00:00:01") >= 0);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the one telling the widget provider the state changed.
        assertEquals(MobileNowAppWidgetProvider.CLOCK_IN_ACTION_APP, sent.get(sent.size() - 1).getAction());

        // As if clocked in for 90 minutes (at most since midnight).
        item.start_time = Math.max(item.start_time - 90 * MIN, TimeUtil.getCurDayStartTime());
        page.findViewById(R.id.status_clkout).performClick();
        idle(600);
        JSONArray history = HistoryManager.getInstance().getHistory();
        assertEquals(1, history.length());
        BaseItem done = new BaseItem(history.getString(0));
        assertEquals(item.start_time, done.start_time);
        assertEquals(30.2672, done.stop_lat, 1e-9);
        // Income is checked against the stored times rather than a fixed sum because the end time
        // is the real moment of the click.
        assertEquals(String.format("%.2f", 10 * (done.end_time - done.start_time) / 3.6E06), done.income);
        // The clamp keeps the whole period inside today, and so inside the current week and month,
        // which is why the same hours and income appear in all three totals.
        String hours = TimeUtil.getTimeMin(done.end_time - done.start_time);
        for (int id : new int[] { R.id.tc_today, R.id.tc_week, R.id.tc_month })
            assertEquals(hours, text(page, id));
        for (int id : new int[] { R.id.tc_today_income, R.id.tc_week_income, R.id.tc_month_income })
            assertEquals("$" + done.income, text(page, id));
        assertEquals(View.VISIBLE, page.findViewById(R.id.status_clkin).getVisibility());
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(MobileNowAppWidgetProvider.CLOCK_OUT_ACTION_APP, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void hourlyWageIsEditedOnlyWhileClockedOutAndBelow1000() throws Exception {
        TimecardMainActivity a = open();
        View page = a.findViewById(R.id.pager);
        // Each value leaves the wage at 0: text that is no number, an empty field, 2500, and 1000
        // itself, so the limit is strictly below 1000; the last rejection leaves its message
        // dialog as the latest one.
        for (String value : new String[] { "abc", "", "2500", "1000" }) {
            page.findViewById(R.id.edit).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) dialog.findViewById(R.id.hourrate)).setText(value);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            assertEquals(value, 0f, TimecardManager.getInstance().getHourrate(), 0f);
        }
        assertEquals("Hourly wage cannot exceed $1000!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A comma typed as the decimal separator is accepted, so "12,5" becomes 12.5.
        page.findViewById(R.id.edit).performClick();
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hourrate)).setText("12,5");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("a decimal comma", 12.5f, TimecardManager.getInstance().getHourrate(), 0f);

        page.findViewById(R.id.edit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.hourrate)).setText("999.5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("$999.50/hour", text(page, R.id.hourrate));
        // The wage is stored under this key as the typed text, not as a formatted amount.
        assertEquals("999.5", DataManager.getInstance().getString("KEY_TIMECARD_HOURRATE9"));

        // Once clocked in, Edit opens no dialog, so the latest dialog is still the 999.5 one, and
        // a toast explains why.
        page.findViewById(R.id.status_clkin).performClick();
        page.findViewById(R.id.edit).performClick();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Please clock out to edit hourly wage.", ShadowToast.getTextOfLatestToast());
        // TimecardStartActivity reads the same stored wage and shows it in the same format.
        TimecardStartActivity start = Robolectric.buildActivity(TimecardStartActivity.class).setup().get();
        assertEquals("$999.50/hour", text(start.getWindow().getDecorView(), R.id.hourrate));
        start.closeView();
    }

    @Test
    public void historyListsPeriodsBacksThemUpAsCsvAndClears() throws Exception {
        long day = TimeUtil.getCurDayStartTime();
        // Three periods counted from local midnight: 8:00 to 9:00 yesterday at 10, then today 1:00
        // to 2:30 at 10 and 3:00 to 3:30 at 20.
        worked(day - 24 * 60 * MIN + 8 * 60 * MIN, day - 24 * 60 * MIN + 9 * 60 * MIN, 10);
        worked(day + 60 * MIN, day + 150 * MIN, 10);
        worked(day + 180 * MIN, day + 210 * MIN, 20);
        TimecardMainActivity a = open();
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle(100);
        ListView list = (ListView) a.findViewById(R.id.listview);
        ListAdapter rows = list.getAdapter();
        assertEquals(5, rows.getCount()); // today, 2 periods, yesterday, 1 period (newest first)
        assertEquals(TimeUtil.getYearMonthDayStr(day), text(rows.getView(0, null, list), R.id.date));
        // Row 2 is the older of today's periods, 90 minutes at 10 for $15.00; row 1 is the newer
        // one, 30 minutes at 20 for $10.00.
        View row = rows.getView(2, null, list);
        assertEquals("01:30:00", text(row, R.id.alertitemdate));
        assertEquals("$15.00", text(row, R.id.income));
        assertEquals("$10.00", text(row, R.id.hourrate));
        assertEquals("$10.00", text(rows.getView(1, null, list), R.id.income));

        // The backup file is written off the main thread, so the test polls for the chooser up to
        // 50 times, about 100 ms apart.
        shadowOf(a).clickMenuItem(R.id.backup);
        Intent chooser = null;
        for (int i = 0; i < 50 && chooser == null; i++) {
            idle(100);
            chooser = shadowOf(a).getNextStartedActivity();
        }
        // The chooser wraps the ACTION_SEND intent, whose stream extra is a file Uri that is read
        // back from disk.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        List<String> csv = Files.readAllLines(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath(), StandardCharsets.UTF_8);
        // One header line plus one line per stored period, newest first: the first data line is 30
        // minutes at 20 with 10.00 income.
        assertEquals(4, csv.size());
        assertTrue(csv.get(0).startsWith("Start time,End time,Duration(hh:mm:ss),Hourly wage($),Income($)"));
        assertTrue(csv.get(1), csv.get(1).startsWith(TimeUtil.getDate(day + 180 * MIN) + "," + TimeUtil.getDate(day + 210 * MIN) + ",00:30:00,20.0,10.00,-.-"));

        // Clearing only happens through the confirmation dialog's positive button; afterwards the
        // store, the list and the empty warning all agree.
        shadowOf(a).clickMenuItem(R.id.clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, HistoryManager.getInstance().getHistory().length());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_warning).getVisibility());

        // TCHistoryActivity lists the same history: one period after the clear gives a date row
        // and a period row.
        worked(day + 60 * MIN, day + 90 * MIN, 10);
        TCHistoryActivity history = Robolectric.buildActivity(TCHistoryActivity.class).setup().get();
        assertEquals(2, history.getListView().getAdapter().getCount());
    }

    @Test
    public void widgetButtonsClockInAndOutAndShowTheState() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MobileNowAppWidgetProvider.class, R.layout.widget_layout);
        // A freshly added widget shows the clocked-out text because the reset left the manager
        // clocked out.
        assertEquals(app.getString(R.string.clocked_out), text(widgets.getViewFor(id), R.id.widget_status2));

        // The widget's Clock in button changes the manager's state; the widget's own view is
        // refreshed by the update broadcast below.
        widgets.getViewFor(id).findViewById(R.id.widget_clockin).performClick();
        idle(0);
        assertTrue(TimecardManager.getInstance().isCLKIN());
        // The launcher's refresh shows what the provider now draws.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, MobileNowAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        idle(0);
        View view = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.clocked_in), text(view, R.id.widget_status2));
        assertEquals(View.GONE, view.findViewById(R.id.widget_clockin).getVisibility());

        // Clocked out on the widget while the timecard screen is away: it shows "Clock in" on return.
        View page = open().findViewById(R.id.pager);
        assertEquals(View.VISIBLE, page.findViewById(R.id.status_clkout).getVisibility());
        // The screen is stopped first so the widget click happens while it is hidden; restarting
        // and resuming it must pick up the new state.
        screen.pause().stop();
        view.findViewById(R.id.widget_clockout).performClick();
        idle(0);
        screen.restart().resume();
        assertTrue(!TimecardManager.getInstance().isCLKIN());
        assertEquals(View.VISIBLE, page.findViewById(R.id.status_clkin).getVisibility());
        // Clocking out on the widget stores one finished period in the history.
        assertEquals(1, HistoryManager.getInstance().getHistory().length());
        assertTrue(new BaseItem(HistoryManager.getInstance().getHistory().getString(0)).isDone());
    }

    @Test
    public void totalsPerDayWeekAndMonthAddUpAndDropOldPeriods() throws Exception {
        TCStatisticsManager s = TCStatisticsManager.getInstance();
        long day = TimeUtil.getCurDayStartTime();
        // Totals stored on another day, week and month are dropped.
        String old = "[\"400\",\"36000000\",\"3.6E8\"]";
        // The stored totals are replaced with values from another period and reloaded through new
        // KeyValue objects, so the manager has to recognise them as stale and drop them instead of
        // adding to them.
        DataManager.getInstance().put("KEY_TIMECARD_TODAY9", old);
        DataManager.getInstance().put("KEY_TIMECARD_WEEK9", old);
        DataManager.getInstance().put("KEY_TIMECARD_MONTH9", old);
        s.todayRecordHour = s.new KeyValue("KEY_TIMECARD_TODAY9");
        s.weekRecordHour = s.new KeyValue("KEY_TIMECARD_WEEK9");
        s.monthRecordHour = s.new KeyValue("KEY_TIMECARD_MONTH9");

        worked(day - 60 * MIN, day + 30 * MIN, 10); // over midnight: today counts 30 min
        worked(day + 60 * MIN, day + 120 * MIN, 20);
        // Today gets 30 minutes at 10 plus 60 at 20, which is 1:30 and 5 + 20 = $25.00, so only
        // the part after midnight earns income today.
        assertEquals("1:30", s.getTodayHour());
        assertEquals("$25.00", s.getTodayIncome());
        // On the first day of a week or month the period's hour before midnight falls outside it;
        // on other days the full 90 minutes (15.00) count, giving 2:30 and $35.00.
        boolean weekBegan = TimeUtil.getCurWeekDayStartTime() == day, monthBegan = TimeUtil.getCurMonthStartTime() == day;
        assertEquals(weekBegan ? "1:30" : "2:30", s.getWeekHour());
        assertEquals(weekBegan ? "$25.00" : "$35.00", s.getWeekIncome());
        assertEquals(monthBegan ? "1:30" : "2:30", s.getMonthHour());
        assertEquals(monthBegan ? "$25.00" : "$35.00", s.getMonthIncome());

        // While clocked in, the running period adds on top of the stored totals without storing it.
        s.update(day + 180 * MIN, day + 195 * MIN, 40);
        // 15 minutes at 40 adds 0:15 and $10.00 to 1:30 and $25.00, while the stored record still
        // holds 90 minutes, 5,400,000 ms.
        assertEquals("1:45", s.getTodayHour());
        assertEquals("$35.00", s.getTodayIncome());
        assertEquals(String.valueOf(90 * MIN), s.todayRecordHour.workTime);
    }
}
