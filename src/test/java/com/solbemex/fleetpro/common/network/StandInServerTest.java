/*
 * Runs the app's real request calls under Robolectric and checks the replies the server sends
 * back, one backend per test. Replies and the anonymous listeners pass results from the request
 * thread into queues or lists, and the test thread reads them with a time limit, so a missing
 * reply fails the test instead of hanging it. The session test keeps pausing and resuming an
 * activity and idling the main looper until the warning dialog appears. The site test idles the
 * looper until the provider reports READY.
 */
package com.solbemex.fleetpro.common.network;

import android.content.Intent;
import android.os.Looper;

import com.solbemex.fleetpro.common.TeamChatSignUp;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.poi.provider.ProviderFactory;
import com.solbemex.fleetpro.common.poi.provider.SiteProvider;
import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.model.utility.Coordinate;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.NetworkListener;
import com.solbemex.fleetpro.common.type.NetworkProListener;
import com.solbemex.unmclocator.SlideMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's network layer against the stand-in server, one backend at a time. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    /** Collects what a request listener is handed, from the request thread. */
    static class Replies implements RequestManager.RequestListener {
        /**
         * Holds up to four replies; ArrayBlockingQueue.add throws IllegalStateException once it is
         * full, so a listener called more often than that breaks the test at the callback.
         */
        final BlockingQueue<String> queue = new ArrayBlockingQueue<String>(4);

        public void requestSuccessed(String response) {
            queue.add(response);
        }

        /**
         * The prefix keeps failures in the same queue as successes; result() then fails on them
         * because the prefixed text is not JSON.
         */
        public void requestFailed(String error) {
            queue.add("failed:" + error);
        }

        /**
         * Waits up to 20 s for the first reply and returns its "result" object; a failure reply
         * makes the JSONObject constructor throw JSONException.
         */
        JSONObject result() throws Exception {
            String reply = queue.poll(20, TimeUnit.SECONDS);
            assertNotNull("no reply", reply);
            return new JSONObject(reply).getJSONObject("result");
        }
    }

    /**
     * The login reply carries success, a non-empty accessToken and a data object with two
     * billGroups; a wrong password still gets a normal reply, with success false and an error
     * message.
     */
    @Test
    public void fuelCardLoginGetsATokenAndWrongPasswordIsRefused() throws Exception {
        Replies ok = new Replies();
        Proxyer.getInstance().accountLogin("fleetadmin", "cards123", ok);
        JSONObject result = ok.result();
        assertTrue(result.getBoolean("success"));
        assertFalse(result.getString("accessToken").isEmpty());
        assertEquals(2, result.getJSONObject("data").getJSONArray("billGroups").length());

        Replies wrong = new Replies();
        Proxyer.getInstance().accountLogin("fleetadmin", "nope", wrong);
        result = wrong.result();
        assertFalse(result.getBoolean("success"));
        assertFalse(result.getJSONObject("error").getString("message").isEmpty());
    }

    /**
     * The login flag is set and the session ID is one the server does not know, so listTask
     * reaches the server as a logged-in call and gets a session failure back.
     */
    @Test
    public void unknownSessionOnATaskCallLeadsToTheSessionExpiredPath() throws Exception {
        LoginManager.getInstance().setLoginFlag(true);
        UserDataManager.getInstance().setSessionID("no-such-session");
        final List<String> delivered = new ArrayList<String>();
        Proxyer.getInstance().listTask(new NetworkProListener() {
            public void onFailed(String error) {
                delivered.add(error);
            }

            public void onSuccessed(String response) {
                delivered.add(response);
            }
        });
        // The reply is dropped; a warning waits for the next activity to resume.
        ActivityController<SlideMainActivity> controller = Robolectric.buildActivity(SlideMainActivity.class).setup();
        // Each round waits 100 ms of real time for the reply thread, then pauses and resumes the
        // activity and idles the looper so the queued warning can show; this gives up after about
        // 10 s, and the dialog lookup below then fails.
        for (int i = 0; i < 100 && warning() == null; i++) {
            Thread.sleep(100);
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Neither listener callback ran: the session failure reaches only the warning dialog.
        assertTrue(delivered.isEmpty());
        AlertDialog dialog = warning();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the warning starts the next screen with KEY_SESSION_EXPIRED set to true.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("KEY_SESSION_EXPIRED", false));
    }

    /** The session warning, once it shows (the home screen's own dialogs don't count). */
    private static AlertDialog warning() {
        // Goes through every dialog shown so far and returns the first that is still showing and
        // titled "Warning"; String.valueOf turns a null title into "null", so untitled dialogs
        // never match.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && "Warning".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * update() fires one callback per method in the batch, so one listener collects the method
     * names of several replies.
     */
    @Test
    public void teamChatBatchBringsTheSyncEntries() throws Exception {
        TeamChatSignUp.signIn("mia");
        final BlockingQueue<String> methods = new ArrayBlockingQueue<String>(10);
        Proxyer.getInstance().update(new NetworkListener() {
            public void onFailed(String method, String error) {
                methods.add("failed " + method + " " + error);
            }

            public void onSuccessed(String method, JSONObject response) {
                methods.add(method);
            }
        });
        List<String> seen = new ArrayList<String>();
        // Stops after three names, or when no name arrives within 20 s, so a missing entry shows
        // up in the assertion message instead of hanging the test.
        for (String m; seen.size() < 3 && (m = methods.poll(20, TimeUnit.SECONDS)) != null; ) {
            seen.add(m);
        }
        assertTrue(seen.toString(), seen.contains("messageservice.getMessage"));
        assertTrue(seen.toString(), seen.contains("messageservice.getContactList"));
        assertTrue(seen.toString(), seen.contains("messageservice.getChatGroup"));
        // A successful batch also stores a team chat update time above zero.
        assertTrue(UserDataManager.getInstance().getUpdateTime(UserDataManager.KEY_UPDATE_TEAMCHAT_TIME) > 0);
    }

    @Test
    public void siteSearchFindsTheNetworksSitesNearestFirst() throws Exception {
        SiteProvider provider = ProviderFactory.getSiteProvider();
        // fetchSites returns true when the request is accepted; the sites arrive later.
        assertTrue(provider.fetchSites(new Coordinate(30.2672, -97.7431), 5, 0, 0, 0, 0, 0, 0));
        // Waits up to 200 rounds of 100 ms, idling the main looper on each round so the provider's
        // result can be delivered, until the state is READY.
        for (int i = 0; i < 200 && provider.getSiteProviderState() != SiteProvider.SiteProviderState.READY; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ArrayList<CFNSite> sites = provider.getSites();
        assertFalse(sites.isEmpty());
        // Each neighbouring pair must be in non-decreasing distance from the search point, so the
        // list runs from nearest to farthest.
        for (int i = 1; i < sites.size(); i++) {
            assertTrue(sites.get(i - 1).getDistanceFromSearchPoint() <= sites.get(i).getDistanceFromSearchPoint());
        }
    }
}
