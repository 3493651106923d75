package com.solbemex.fleetpro.common.upgrade;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.unmclocator.SlideMainActivity;
import com.solbemex.unmclocator.UNMCLocatorApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upgrade check against the store stand-in's listing (system property market.listing). The
 * app is this build's 1.0.0, versionCode 1 (manifest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpgradeTest.App.class)
public class UpgradeTest {

    /** The app, except that its shutdown (System.exit) is counted instead of ending the test JVM. */
    public static class App extends UNMCLocatorApp {
        int shutdowns;

        @Override
        public void shutdown() {
            shutdowns++;
        }
    }

    private static final String MARKET = "market://details?id=com.solbemex.unmclocator";

    private SlideMainActivity activity;
    private File listing;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        // The app's own check at start reads the default, empty listing: no dialog.
        finishCheck();
        assertNull(shown());
        listing = File.createTempFile("listing", ".properties");
        System.setProperty("market.listing", listing.getPath());
    }

    @After
    public void clear() {
        System.clearProperty("market.listing");
        listing.delete();
    }

    /**
     * Lets the store query (an AsyncTask, on the shared serial executor, where an earlier
     * task may still be running) and its result on the main looper run.
     */
    private static void finishCheck() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(90, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lists version/versionCode in the store and runs the check; returns the upgrade dialog it showed, if any. */
    private Dialog check(String version, int versionCode) throws Exception {
        FileWriter out = new FileWriter(listing);
        out.write(version == null ? "" : "version=" + version + "\nversionCode=" + versionCode + "\n");
        out.close();
        Dialog before = shown();
        UpgradeManager.getInstance().startCheck();
        finishCheck();
        Dialog after = shown();
        return after == before ? null : after;
    }

    /** The latest upgrade dialog shown so far. */
    private static Dialog shown() {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ForceUpgradeDialog || d instanceof UpgradeNotificationDialog) {
                found = d;
            }
        }
        return found;
    }

    private Intent nextStarted() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void higherCodeAndThirdPartForceTheUpgrade() throws Exception {
        App app = (App) activity.getApplication();
        Dialog dialog = check("1.0.1", 2);
        assertTrue(dialog instanceof ForceUpgradeDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Upgrade", text(dialog, R.id.alertTitle));
        assertTrue(text(dialog, R.id.message).contains("\n1.0.0\n"));
        assertTrue(text(dialog, R.id.message).contains("\n1.0.1\n"));

        // Upgrade now: the store page opens, then the app shuts down.
        dialog.findViewById(R.id.upgradenow).performClick();
        assertEquals(MARKET, nextStarted().getDataString());
        assertEquals(1, app.shutdowns);
        assertFalse(dialog.isShowing());

        // Back on the dialog also shuts the app down.
        dialog = check("1.0.2", 3);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, app.shutdowns);

        // The force-upgrade screen: current version, Upgrade now opens the store and shuts down.
        ForceUpgradeActivity screen = Robolectric.buildActivity(ForceUpgradeActivity.class).setup().get();
        assertEquals("Current version: 1.0.0", ((TextView) screen.findViewById(R.id.currentversion)).getText().toString());
        screen.findViewById(R.id.upgradenow).performClick();
        assertEquals(MARKET, nextStarted().getDataString());
        assertEquals(3, app.shutdowns);
    }

    @Test
    public void higherCodeOnlyOffersTheUpgrade() throws Exception {
        App app = (App) activity.getApplication();
        // The same third part (or none) with a higher code only offers the upgrade.
        assertTrue(check("1.1", 2) instanceof UpgradeNotificationDialog);
        Dialog dialog = check("1.1.0", 2);
        assertTrue(dialog instanceof UpgradeNotificationDialog);
        assertEquals("Skip this version", text(dialog, R.id.action_middle));
        assertTrue(text(dialog, R.id.message).contains("\n1.1.0\n"));
        dialog.findViewById(R.id.action_top).performClick();
        assertEquals(MARKET, nextStarted().getDataString());
        assertFalse(dialog.isShowing());

        // Not this version: that versionCode is not offered again, a newer one is.
        check("1.1", 2).findViewById(R.id.action_middle).performClick();
        assertNull(check("1.1", 2));
        dialog = check("1.2", 3);
        assertTrue(dialog instanceof UpgradeNotificationDialog);

        // Later: no check for a day, whatever is listed.
        dialog.findViewById(R.id.action_bottom).performClick();
        assertNull(check("1.3", 4));
        assertNull(check("2.0.1", 5));
        assertEquals(0, app.shutdowns);
    }

    @Test
    public void sameOrUnlistedVersionShowsNothing() throws Exception {
        assertNull(check("1.0", 1));
        // A higher third part without a higher versionCode is no upgrade either, nor is a lower code.
        assertNull(check("1.0.9", 1));
        assertNull(check("0.9", 0));
        // Nothing listed: the store answers none.
        assertNull(check(null, 0));
        assertNull(nextStarted());
    }
}
