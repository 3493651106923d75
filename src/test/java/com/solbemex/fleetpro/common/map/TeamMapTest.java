/*
 * Exercises the team map and team list entries of the main activity and the location sharing
 * behind them, after a sign-in on a device whose data is cleared first. waitUntil() and settle()
 * pump the main looper while network threads run, and fix() hands a GPS fix to GPSManager.
 * openMap() selects an entry and returns the GoogleMap once three markers exist, while marker(),
 * named(), at() and gps() read member markers and last fixes from the static GMapFragment.gpsList.
 * MapSyncManager is a singleton: tests clear it before expecting a fresh share and read what came
 * back through shared(). The last test feeds it JSON directly and checks the bounds it keeps in
 * millionths of a degree.
 */
package com.solbemex.fleetpro.common.map;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.TeamChatSignUp;
import com.solbemex.fleetpro.common.gpsreader.GPSManager;
import com.solbemex.fleetpro.common.settings.Perference;
import com.solbemex.fleetpro.common.tasks.model.Gps;
import com.solbemex.fleetpro.common.tasks.model.TaskEvent;
import com.solbemex.fleetpro.common.tasks.model.UserGps;
import com.solbemex.fleetpro.common.tasks.model.UserList;
import com.solbemex.fleetpro.common.teamchat.contact.Member;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.unmclocator.SlideMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Team map (entry 3), team list (entry 7) and location sharing, signed in as the manager Dana. */
@RunWith(RobolectricTestRunner.class)
public class TeamMapTest {

    /** Runs the main looper until the check holds, for at most 15 s. */
    public static void waitUntil(Callable<Boolean> check) {
        // The check runs before each pass, so a condition that already holds costs one idle. Each
        // miss idles and sleeps 100 ms, up to 150 times (about 15 s). Timing out does not fail;
        // callers assert afterwards. Exceptions thrown by the check are rethrown as
        // AssertionError.
        try {
            for (int i = 0; i < 150 && !check.call(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // A last idle runs whatever the step that satisfied the check posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the network threads run for 2 s. */
    public static void settle() {
        long end = System.currentTimeMillis() + 2000;
        // The time check lets waitUntil pump the looper for the full 2 s, well within its 15 s
        // limit.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** On a device with no data, Dana signs in (no push brings the company's users) and the main activity opens. */
    public static ActivityController<SlideMainActivity> signInWithTeam() {
        // Clearing first means no members, fixes or tokens survive from earlier runs.
        MobileNowApp.getInstance().clearAllData();
        TeamChatSignUp.signIn("dana");
        return Robolectric.buildActivity(SlideMainActivity.class).setup();
    }

    /** The device's GPS reports a fix, as the location service would. */
    static void fix(double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        // Stamping the current time makes the fix count as recent.
        loc.setTime(System.currentTimeMillis());
        GPSManager.getInstance().onLocationChanged(loc);
    }

    /** Opens the entry (team map or team list) and waits for the markers of Dana, Luis and Mia. */
    static GoogleMap openMap(SlideMainActivity main, int entry) {
        main.onFragmentChanged(entry);
        shadowOf(Looper.getMainLooper()).idle();
        GMapFragment fragment = (GMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The map lives in a child fragment of the team fragment, so it is looked up through the
        // child manager.
        GoogleMap map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.teamchat_map)).getMap();
        // Three markers means every member's last fix has been drawn.
        waitUntil(() -> map.getMarkers().size() >= 3);
        return map;
    }

    static Marker marker(GoogleMap map, long userId) {
        Marker found = null;
        for (Marker m : map.getMarkers()) {
            // Member markers have no title and carry the user id as snippet; the marker added on
            // focus has a title and is skipped. A second match fails the test, and no match
            // returns null.
            if (m.getTitle() == null && String.valueOf(userId).equals(m.getSnippet())) {
                assertNull("one marker per member", found);
                found = m;
            }
        }
        return found;
    }

    /** The map's camera looks at the point (the map keeps it in single precision). */
    static void assertAt(LatLng point, GoogleMap map) {
        // A tolerance of 1e-5 degrees absorbs the map's single-precision storage of the target.
        assertEquals(point.latitude, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(point.longitude, map.getCameraPosition().target.longitude, 1e-5);
    }

    static LatLng at(long userId) {
        // Reads the member's stored last fix; it fails if the member has none.
        return new LatLng(gps(userId).getLatitude(), gps(userId).getLongitude());
    }

    static boolean named(GoogleMap map, String title, LatLng point) {
        boolean found = false;
        for (Marker m : map.getMarkers()) {
            // Requires an exact position match and keeps scanning after a hit.
            found |= title.equals(m.getTitle()) && point.equals(m.getPosition());
        }
        return found;
    }

    static void focus(SlideMainActivity main, long userId) {
        Gallery gallery = (Gallery) main.findViewById(R.id.peoplelist);
        GMapFragment.ImageAdapter people = (GMapFragment.ImageAdapter) gallery.getAdapter();
        int i = 0;
        // Walks the gallery's adapter until the id matches and fails once past the last item. The
        // item click then acts as a tap.
        while (people.getUserId(i) != userId) {
            assertTrue("not in the gallery: " + userId, ++i < people.getCount());
        }
        gallery.performItemClick(null, i, 0);
    }

    static Gps gps(long userId) {
        // gpsList is the static list the map fragment fills from the server.
        return MemberManager.getUserGps(GMapFragment.gpsList, userId).getGps();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static MemberLocation shared(String userId) {
        // Returns null until the shared-location reply includes the id.
        for (MemberLocation ml : MapSyncManager.getInstance().getMembers()) {
            if (userId.equals(ml.userId)) {
                return ml;
            }
        }
        return null;
    }

    @Test
    public void teamMapShowsEveryMemberAtTheLastFix() {
        SlideMainActivity main = signInWithTeam().get();
        // Adds a run-dependent fraction: nanoTime % 1000 = 437 gives 30.25437, so a fix left by an
        // earlier share is unlikely to match.
        double lat = 30.25 + (System.nanoTime() % 1000) / 1e5;
        fix(lat, -97.75);
        // Clearing makes the wait below depend on a fresh share reply.
        MapSyncManager.getInstance().clear();
        GoogleMap map = openMap(main, BaseSlideMainActivity.MENU_ITEM_MAPS);
        waitUntil(() -> shared("1001") != null);

        // a tap in the gallery focuses the member: camera and a named marker at the last fix
        focus(main, 1003);
        assertAt(at(1003), map);
        // Focusing zooms to the single-member level and adds a titled marker at the member's last
        // fix.
        assertEquals(GMapFragment.VIEW_SINGLE_ZOOM_LEVEL, map.getCameraPosition().zoom, 0);
        assertTrue(named(map, "Mia", at(1003)));

        // refresh from the menu: every marker is drawn anew, none is left behind
        List<Marker> before = new ArrayList<Marker>(map.getMarkers());
        // Keeps the old markers so the wait can tell the map has been redrawn: the first old
        // marker is gone.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_maps_refresh));
        waitUntil(() -> !map.getMarkers().contains(before.get(0)));
        settle();
        int withFix = 0;
        for (UserGps ug : GMapFragment.gpsList) {
            if (ug.getGps() != null) {
                withFix++;
                assertEquals(at(ug.getUserId()), marker(map, ug.getUserId()).getPosition());
            }
        }
        // Each member with a fix has exactly one marker at that fix, and nothing else remains,
        // including the titled focus marker.
        assertEquals(withFix, map.getMarkers().size());
        // Member 1001's marker sits at the fix sent above, so 1001 is the signed-in user.
        assertEquals(lat, marker(map, 1001).getPosition().latitude, 1e-9);
        focus(main, 1002);
        assertTrue(named(map, "Luis", at(1002)));
        // a tap on Luis's marker, then Mia in the gallery: Luis keeps his own marker
        ((GMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onMarkerClick(marker(map, 1002));
        focus(main, 1003);
        assertEquals(at(1002), marker(map, 1002).getPosition());

        // info window of Luis: name, last event, fix time; its tap offers a call
        Marker luis = marker(map, 1002);
        // The info window shows name, last event text and formatted fix time; tapping it starts a
        // dial intent from the application.
        View window = map.getInfoWindowAdapter().getInfoWindow(luis);
        assertEquals("Luis", text(window, R.id.name));
        assertEquals(TaskEvent.getString(MemberManager.getLocationEvent(GMapFragment.eventsList, 1002).getEvent()),
                text(window, R.id.status));
        assertEquals(TimeUtil.getDateFormat(gps(1002).getGpsTime()), text(window, R.id.date));
        map.clickInfoWindow(luis);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5125550102", call.getDataString());

        // "fit all" shows the bounds of all members
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_summary));
        // Extremes start inverted, so the first marker sets all four. The camera must then centre
        // on the midpoint of the markers' box.
        double s = 90, n = -90, w = 180, e = -180;
        for (Marker m : map.getMarkers()) {
            s = Math.min(s, m.getPosition().latitude);
            n = Math.max(n, m.getPosition().latitude);
            w = Math.min(w, m.getPosition().longitude);
            e = Math.max(e, m.getPosition().longitude);
        }
        assertAt(new LatLng((s + n) / 2, (w + e) / 2), map);
    }

    @Test
    public void teamListShowsEachMemberAndReturnsToTheMapFocused() {
        SlideMainActivity main = signInWithTeam().get();
        // Entry 7 opens the team map too, so its markers are awaited before the list.
        GoogleMap map = openMap(main, BaseSlideMainActivity.MENU_ITEM_TEAMLIST);
        settle();

        // entry 7 shows the team map and, with its data, opens the team list for a result
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Once the data is in, the entry starts the team list for a result.
        assertEquals(AccountListActivity.class.getName(), request.intent.getComponent().getClassName());
        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class, request.intent).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.task_list);
        // One row per known member, each showing the member's name.
        assertEquals(MemberManager.getInstance().getMembers().size(), rows.getAdapter().getCount());
        int mia = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            Member member = MemberManager.getInstance().getMember(i);
            assertEquals(member.getName(), text(row, R.id.name));
            if ("1003".equals(member.getUserId())) {
                mia = i;
            }
            if ("1002".equals(member.getUserId())) {
                // Luis has signed in before: online, with his last event and fix time
                assertEquals(View.GONE, row.findViewById(R.id.line_status).getVisibility());
                assertEquals(TaskEvent.getString(MemberManager.getLocationEvent(GMapFragment.eventsList, 1002).getEvent()),
                        text(row, R.id.status));
                assertEquals(TimeUtil.getDateFormat(gps(1002).getGpsTime()), text(row, R.id.date));
                assertEquals(View.VISIBLE, row.findViewById(R.id.date).getVisibility());
            }
        }
        // Tapping a row finishes the list. Its result, handed back to the main activity, focuses
        // the map on that member with a titled marker.
        rows.performItemClick(null, mia, 0);
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertAt(at(1003), map);
        assertTrue(named(map, "Mia", at(1003)));
    }

    @Test
    public void leavingTheTeamListBeforeItsDataOpensNothing() {
        SlideMainActivity main = signInWithTeam().get();
        // A null list means the team data is not loaded yet.
        GMapFragment.gpsList = null;
        main.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_TEAMLIST);
        // Leaving for home before the load completes, then waiting for it, must start no team
        // list.
        main.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_HOME);
        waitUntil(() -> GMapFragment.gpsList != null);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aMemberGoneFromTheTeamLeavesTheOthersOnTheMap() {
        // Keeps the controller so the activity can be paused and resumed.
        ActivityController<SlideMainActivity> controller = signInWithTeam();
        GoogleMap map = openMap(controller.get(), BaseSlideMainActivity.MENU_ITEM_MAPS);
        settle();
        assertNotNull(marker(map, 1003));

        // the user sync drops Luis; the map still has his last fix when it redraws on resume
        MemberManager.getInstance().storeUserList(UserList.fromJson("[{\"id\":1002,\"deleted\":true}]"));
        controller.pause().resume();
        settle();
        for (long id = 1001; id <= 1003; id++) {
            // All three markers return on resume, deleted member included, and his info window
            // shows an empty name but his fix time.
            assertNotNull(marker(map, id));
        }
        View window = map.getInfoWindowAdapter().getInfoWindow(marker(map, 1002));
        assertEquals("", text(window, R.id.name));
        assertEquals(TimeUtil.getDateFormat(gps(1002).getGpsTime()), text(window, R.id.date));
    }

    @Test
    public void sharingSendsTheLastFixAndKeepsTheTeamsPositions() {
        SlideMainActivity main = signInWithTeam().get();
        double lat = 30.2 + (System.nanoTime() % 1000) / 1e5;
        // The finally block turns sharing back on for the preference singleton.
        try {
            // opening a team entry signed in starts the sharing: the fix goes out, the team's come back
            fix(lat, -97.7);
            MapSyncManager.getInstance().clear();
            main.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_TEAMLIST);
            // Entering the team list while signed in sends this device's fix and brings back all
            // three members' positions and names.
            waitUntil(() -> shared("1001") != null && shared("1002") != null && shared("1003") != null);
            assertEquals(lat, shared("1001").lat, 1e-9);
            assertEquals(MemberManager.getInstance().getUserName("1002"), shared("1002").getName());
            assertEquals(MemberManager.getInstance().getUserName("1003"), shared("1003").getName());

            // sharing off: no request; on again: the newer fix goes out at once
            Perference.getInstance().enablePosition(false);
            fix(lat + 0.01, -97.7);
            // With sharing off, clearing and re-entering the entry sends nothing, so after 2 s
            // nothing has been received.
            MapSyncManager.getInstance().clear();
            main.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_TEAMLIST);
            settle();
            assertFalse(MapSyncManager.getInstance().isReceived());
            // Switching sharing on sends the newer fix at once, without re-entering the entry.
            Perference.getInstance().enablePosition(true);
            waitUntil(() -> shared("1001") != null);
            assertEquals(lat + 0.01, shared("1001").lat, 1e-9);
        } finally {
            Perference.getInstance().enablePosition(true);
        }
    }

    @Test
    public void boundsCoverAllSharedMembers() throws Exception {
        MapSyncManager sync = MapSyncManager.getInstance();
        // exit() resets the manager, and an empty list yields no map info.
        sync.exit();
        sync.addLocations(new JSONObject("{\"gpsList\":[]}"));
        assertNull(sync.getCurMapInfo());

        // Member 7 appears twice and member 8's id is a number. All three fixes count: max lat
        // 41000000, min lat -10000001, and centre lat (41000000 - 10000001) / 2 = 15499999 after
        // integer truncation; centre lon (-96000000 - 98250000) / 2 = -97125000.
        String three = "{\"gpsList\":["
                + "{\"userId\":\"7\",\"gps\":{\"latitude\":40.0,\"longitude\":-97.5,\"gpsTime\":5}},"
                + "{\"userId\":8,\"gps\":{\"latitude\":-10.000001,\"longitude\":-98.25,\"gpsTime\":6}},"
                + "{\"userId\":\"7\",\"gps\":{\"latitude\":41.0,\"longitude\":-96.0,\"gpsTime\":7}}]}";
        sync.addLocations(new JSONObject(three));
        MapInfo info = sync.getCurMapInfo();
        assertEquals(41000000, info.maxLat);
        assertEquals(-10000001, info.minLat);
        assertEquals(-96000000, info.maxLon);
        assertEquals(-98250000, info.minLon);
        assertEquals(15499999, info.centerLat);
        assertEquals(-97125000, info.centerLon);

        // a member without coordinates counts at 0,0
        sync.addLocations(new JSONObject("{\"gpsList\":[{\"userId\":\"7\",\"gps\":{\"latitude\":40.0,\"longitude\":-97.5}},"
                + "{\"userId\":\"9\",\"gps\":{}}]}"));
        // Bounds come from this call alone: the empty gps counts at 0,0, so max lon is 0 and
        // centre lat (40000000 + 0) / 2 = 20000000.
        assertEquals(0, sync.getCurMapInfo().maxLon);
        assertEquals(20000000, sync.getCurMapInfo().centerLat);

        // with a chat filter, only each chosen member's first fix counts
        sync.setChatMemberIDs(new java.util.Vector<String>(java.util.Arrays.asList("7")));
        sync.addLocations(new JSONObject(three));
        assertEquals(1, sync.getMembers().size());
        assertEquals(40000000, sync.getCurMapInfo().centerLat);
        // exit() and clear() leave the singleton empty for other tests.
        sync.exit();
        sync.clear();
    }
}
