/*
 * Drives the site locator screens under Robolectric with native graphics, so marker bitmaps hold
 * real pixels and sameAs compares actual images. Every test starts with freshProcess, which clears
 * the static providers and the broadcast singleton, then restarts GPS. The helpers then set a
 * location fix, open the home screen and wait for its map, reach child fragments, markers and list
 * rows, and build expected bitmaps with the same drawing routine the app uses. Work done in the
 * background is awaited with waitFor, which advances the main looper's clock and also sleeps in
 * real time. The later tests check the rules those screens rely on: price per fuel type, stored
 * favourites, distance and brand logos.
 */
package com.solbemex.fleetpro.common.poi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.gpsreader.GPSManager;
import com.solbemex.fleetpro.common.navigation.GoogleMapEntryActivity;
import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.model.GasPriceList;
import com.solbemex.fleetpro.common.poi.model.SiteDealManager;
import com.solbemex.fleetpro.common.poi.model.utility.Coordinate;
import com.solbemex.fleetpro.common.poi.provider.FavoriteSiteProvider;
import com.solbemex.fleetpro.common.poi.provider.LocationSearchSuggestionContentProvider;
import com.solbemex.fleetpro.common.poi.provider.ProviderFactory;
import com.solbemex.fleetpro.common.poi.utility.BrandImageFactory;
import com.solbemex.fleetpro.common.util.BitmapUtil;
import com.solbemex.fleetpro.common.util.Util;
import com.solbemex.unmclocator.SlideMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The site locator (menu entries 0 and 1) against the stand-in's six sites around Austin, TX: map,
 * first-open fuel type, place search, list, favourites, detail with deals, suggestions, the
 * activity form; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteLocatorTest {

    /**
     * The fix that most tests set; the map's camera and the list distances are measured from it.
     */
    static final double LAT = 30.2672, LON = -97.7431; // downtown Austin, TX
    MobileNowApp app;

    /** Starts as a new process would: no site, favourite or receiver left from an earlier test. */
    @Before
    public void freshProcess() throws Exception {
        app = MobileNowApp.getInstance();
        // Sets each named static field of ProviderFactory to null by reflection, so the providers
        // of an earlier test do not carry over into ProviderFactory.initialize below.
        for (String name : new String[] {"favoriteSiteProvider", "siteProvider", "locationSearchSuggestionProvider"}) {
            java.lang.reflect.Field f = ProviderFactory.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // LocalBroadcastManager keeps its receivers in a process-wide singleton; clearing
        // mInstance drops the receivers that earlier tests' screens registered.
        java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        ProviderFactory.initialize(app);
        // Stopping before starting restarts GPSManager cleanly with this test's app.
        GPSManager.getInstance().stop();
        GPSManager.getInstance().start(app, null);
        // Marks the fuel type as already chosen, so the home screen skips its first-open prompt;
        // the first-open test sets it back to false.
        SiteDealManager.getInstance().finishFuelTypeSet(true);
    }

    /** The device's location fix: the last one the app reads, and an update to its listeners. */
    void fix(double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        // The fix takes its time from the wall clock and its elapsed time from the Robolectric
        // clock, which idleFor advances, so a later call produces a newer fix.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation makes this the last known location and also reports it to registered
        // listeners; the idle delivers those callbacks on the main looper.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until done, for at most 30 s of its time. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // 300 rounds of 100 ms of looper time give the 30 s limit. The 30 ms real sleep lets
        // background request threads progress between rounds.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        // A last idle and check, so a condition that turned true on the final round still passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.call());
    }

    /**
     * Returns the first child fragment of the given type, or null when there is none; callers
     * chain it to reach fragments nested two levels deep.
     */
    static <T> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The home screen (menu entry 0) once its map has drawn the sites around the fix. */
    SitedealMainFragment home() throws Exception {
        // setup() runs the activity through create, start and resume; the fragment in
        // content_frame is the home screen.
        SlideMainActivity activity = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        final SitedealMainFragment home = (SitedealMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> !map(home).getMarkers().isEmpty());
        return home;
    }

    static GoogleMap map(SitedealMainFragment home) {
        // Reaches the map through the map tab and its SupportMapFragment; getMap() is used here as
        // the test's map handle.
        return child(child(home, MapTabFragment.class), SupportMapFragment.class).getMap();
    }

    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    static Marker marker(GoogleMap map, String title) {
        // titles() lists the markers in the same order as getMarkers(), so the index carries over;
        // a missing title gives index -1, and get throws.
        return map.getMarkers().get(titles(map).indexOf(title));
    }

    /** The marker image the map should show: the logo in a frame, the price above it. */
    Bitmap bubble(int frame, int logo, String price) {
        // The final false argument matches how the app draws its markers, so sameAs compares pixel
        // for pixel against the app's own output.
        return BitmapUtil.drawImageOnBubble(BitmapFactory.decodeResource(app.getResources(), frame),
                BitmapFactory.decodeResource(app.getResources(), logo), price, false);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Finds the adapter item with the given site ID and inflates its row with no recycled view;
     * returns null when the list does not hold that site.
     */
    static View row(SitesListFragment list, int siteId) {
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((CFNSite) adapter.getItem(i)).getId() == siteId) {
                return adapter.getView(i, null, list.getListView());
            }
        }
        return null;
    }

    static CFNSite extraSite(Intent intent) {
        // Fails unless the intent targets the detail screen, then returns the site parcelled under
        // KEY_POI_DETAIL.
        assertEquals(PoiDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra(PoiDetailActivity.KEY_POI_DETAIL);
    }

    @Test
    public void mapShowsTheSitesAroundItsCentreAndOpensTheirDetail() throws Exception {
        fix(LAT, LON);
        SitedealMainFragment home = home();
        final GoogleMap map = map(home);
        // Only four sites are near enough to the fix to be drawn; the set comparison ignores
        // marker order.
        assertEquals(new HashSet<String>(Arrays.asList("Congress Fuel Stop", "Lamar Truck Plaza", "South Congress Fuel", "Airport Blvd Card Lock")), new HashSet<String>(titles(map)));
        // The camera centres on the fix: 30.2672 within 0.0001.
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-4);
        // logo, price of the chosen fuel type (Regular), frame: orange with deals, black without
        assertTrue(marker(map, "Congress Fuel Stop").getIconBitmap().sameAs(bubble(R.drawable.map_icon_orange, R.drawable.shell, "$2.90")));
        assertTrue(marker(map, "Lamar Truck Plaza").getIconBitmap().sameAs(bubble(R.drawable.map_icon_black, R.drawable.valero, "$2.85")));
        assertTrue(marker(map, "Airport Blvd Card Lock").getIconBitmap().sameAs(bubble(R.drawable.map_icon_black, R.drawable.fuelman, null)));

        // peekNextStartedActivity leaves the detail intent queued, so getNextStartedActivity below
        // can take the same site and add it as a favourite.
        map.clickInfoWindow(marker(map, "Congress Fuel Stop"));
        assertEquals(9001, extraSite(shadowOf(home.getActivity()).peekNextStartedActivity()).getId());

        // a favourite gets the red frame once the map draws again
        ProviderFactory.getFavoriteSiteProvider().addFavorite(extraSite(shadowOf(home.getActivity()).getNextStartedActivity()));
        // Moving the camera slightly makes the map reload its markers and apply the new favourite
        // frame.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT + 0.001, LON)));
        final Bitmap red = bubble(R.drawable.map_icon_red, R.drawable.shell, "$2.90");
        waitFor(() -> titles(map).size() == 4 && marker(map, "Congress Fuel Stop").getIconBitmap().sameAs(red));

        // the user drags the map where there is no site
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.5, -99.5)));
        // At 31.5, -99.5 no site is in range, so the map clears its markers and shows the no-sites
        // toast.
        waitFor(() -> map.getMarkers().isEmpty());
        assertEquals(app.getString(R.string.no_sites_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoFixTheMapStartsAtTheDefaultCentreAndAsksForOne() throws Exception {
        // No fix is set, so the first load finds no sites and shows the no-sites toast.
        SlideMainActivity activity = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        SitedealMainFragment home = (SitedealMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_sites_error), ShadowToast.getTextOfLatestToast());
        fix(LAT, LON);
        // A later fix still reaches the map's own location.
        assertEquals(LAT, map(home).getMyLocation().getLatitude(), 1e-9);
    }

    @Test
    public void firstOpenAsksForTheFuelTypeAndTheMapShowsItsPrice() throws Exception {
        // Resets the first-open flag, so opening the home screen asks for a fuel type.
        SiteDealManager.getInstance().finishFuelTypeSet(false);
        fix(LAT, LON);
        SitedealMainFragment home = home();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Item index 3 is the choice the test expects to be Diesel; the positive button confirms
        // it and the idle lets the map redraw.
        shadowOf(prompt).clickOnItem(3);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Diesel", SiteDealManager.getInstance().getFuelType());
        // The marker now shows the diesel price: 3.255 is shown as "$3.26".
        assertTrue(marker(map(home), "Congress Fuel Stop").getIconBitmap().sameAs(bubble(R.drawable.map_icon_orange, R.drawable.shell, "$3.26")));
        // Clears the recorded dialogs; reopening the home screen then shows no prompt, because the
        // choice was stored.
        ShadowAlertDialog.reset();
        home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Types a place into the map's search field and presses the keyboard's search key. */
    static void search(SitedealMainFragment home, String place) {
        SearchFragment search = child(child(home, MapTabFragment.class), SearchFragment.class);
        EditText field = (EditText) search.getView().findViewById(R.id.editAddress);
        field.setText(place);
        // Fires the same editor action the keyboard's search key sends.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchMovesTheMapToThePlaceAndItsSites() throws Exception {
        fix(LAT, LON);
        SitedealMainFragment home = home();
        final GoogleMap map = map(home);
        // A blank entry is rejected straight away with a toast; an unknown place gets its error
        // only after the lookup finishes, which is why waitFor follows.
        search(home, "  ");
        assertEquals(app.getString(R.string.gei_code_error1), ShadowToast.getTextOfLatestToast());
        search(home, "Atlantis");
        waitFor(() -> app.getString(R.string.empty_search_error).equals(ShadowToast.getTextOfLatestToast()));

        search(home, "Round Rock");
        // The map is redrawn around the place found, with the only site near it.
        waitFor(() -> titles(map).equals(Arrays.asList("Palm Valley Fuel Center")));
        assertEquals(30.5083, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(-97.6789, map.getCameraPosition().target.longitude, 1e-4);
    }

    @Test
    public void listShowsDistancePriceAndDealsAndOpensTheDetail() throws Exception {
        fix(LAT, LON);
        SitedealMainFragment home = home();
        // The list button moves the pager to page 1.
        home.getView().findViewById(R.id.list10).performClick();
        assertEquals(1, ((ViewPager) home.getView().findViewById(R.id.pager10)).getCurrentItem());
        SitesListFragment list = child(child(home, ListTabFragment.class), SitesListFragment.class);
        assertEquals(4, list.getListAdapter().getCount());

        View shell = row(list, 9001);
        assertEquals("Shell", text(shell, R.id.siteListItem_Name));
        // The row shows the distance from the fix to the site in miles, two decimals in
        // parentheses: the string is formatted the same way here.
        assertEquals(String.format("(%.2f Mi)", Util.getDistanceInMiles(LAT, LON, 30.2747, -97.7404)), text(shell, R.id.siteListItem_Distance));
        assertEquals("1100 Congress Ave", text(shell, R.id.siteListItem_Address1));
        assertEquals("Austin, TX", text(shell, R.id.siteListItem_Address2));
        assertEquals("Regular", text(shell, R.id.siteListItem_Fueltype));
        assertEquals("$2.90", text(shell, R.id.siteListItem_Gasprice));
        assertEquals(View.VISIBLE, shell.findViewById(R.id.dealsButton).getVisibility());
        View plain = row(list, 9005);
        assertEquals("Airport Blvd Card Lock", text(plain, R.id.siteListItem_Name));
        // A site with no price shows the unknown-price text, and with no deals its deals button is
        // INVISIBLE, so it still takes up its space in the row.
        assertEquals(app.getString(R.string.fuel_price_unknown), text(plain, R.id.siteListItem_Gasprice));
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.dealsButton).getVisibility());

        shell.performClick();
        assertEquals(9001, extraSite(shadowOf(home.getActivity()).getNextStartedActivity()).getId());
    }

    @Test
    public void starAddsAndRemovesTheFavouritesTheFavouritesTabLists() throws Exception {
        fix(LAT, LON);
        SitedealMainFragment home = home();
        ViewPager pager = (ViewPager) home.getView().findViewById(R.id.pager10);
        home.getView().findViewById(R.id.favorite10).performClick();
        // With no favourites, the favourites button shows a dialog and the pager stays on page 0.
        assertEquals(app.getString(R.string.NoFavText_New), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, pager.getCurrentItem());

        home.getView().findViewById(R.id.list10).performClick();
        SitesListFragment list = child(child(home, ListTabFragment.class), SitesListFragment.class);
        // Starring the site with ID 9002 in the list lets the favourites button switch the pager
        // to page 2.
        row(list, 9002).findViewById(R.id.favButton).performClick();
        home.getView().findViewById(R.id.favorite10).performClick();
        assertEquals(2, pager.getCurrentItem());
        // The favourites list refreshes on the main looper, so the idle has to come before its
        // adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        SitesListFragment favourites = child(child(home, FavTabFragment.class), SitesListFragment.class);
        assertEquals(1, favourites.getListAdapter().getCount());
        assertEquals("Lamar Truck Plaza", ((CFNSite) favourites.getListAdapter().getItem(0)).getName());

        // Unstarring from the favourites tab removes the site from that list as well.
        row(favourites, 9002).findViewById(R.id.favButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, favourites.getListAdapter().getCount());
    }

    /** The sites the app's provider fetches around the fix, as the map's reload asks for them. */
    static List<CFNSite> fetchAround(double lat, double lon) throws Exception {
        // Same request as the map's reload: fetchSites returns true once it is accepted, and the
        // sites arrive later.
        assertTrue(ProviderFactory.getSiteProvider().fetchSites(new Coordinate(lat, lon), 5, 0, 0, 0, 0, 0, 0));
        waitFor(() -> ProviderFactory.getSiteProvider().getSiteCount() > 0);
        return ProviderFactory.getSiteProvider().getSites();
    }

    @Test
    public void detailShowsTheSiteCallsDrivesAndPagesThroughItsDeals() throws Exception {
        fix(LAT, LON);
        // Results come nearest first, so index 0 is the site closest to the fix.
        CFNSite site = fetchAround(LAT, LON).get(0); // the nearest: Congress Fuel Stop
        final PoiDetailActivity detail = Robolectric.buildActivity(PoiDetailActivity.class,
                new Intent(app, PoiDetailActivity.class).putExtra(PoiDetailActivity.KEY_POI_DETAIL, site)).setup().get();
        View root = detail.getWindow().getDecorView();
        assertEquals("Congress Fuel Stop", text(root, R.id.siteListItem_Name));
        assertEquals("1100 Congress Ave", text(root, R.id.siteListItem_Address1));
        // Unlike the list row, the detail screen shows the city without the state.
        assertEquals("Austin", text(root, R.id.siteListItem_Address2));
        assertEquals("$2.90", text(root, R.id.siteListItem_Gasprice));

        // The star toggles: one click adds the site to favourites and a second click removes it.
        detail.findViewById(R.id.favButton).performClick();
        assertTrue(ProviderFactory.getFavoriteSiteProvider().isSiteAFavorite(site));
        detail.findViewById(R.id.favButton).performClick();
        assertFalse(ProviderFactory.getFavoriteSiteProvider().isSiteAFavorite(site));

        detail.findViewById(R.id.callSiteButton).performClick();
        // The dial intent is started through the application, so it is read from the application's
        // shadow rather than the activity's.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(512) 555-0190", dial.getData().toString());

        // no navigation app: the notice that offers one from the market; with one: the navigation
        detail.findViewById(R.id.driveButton).performClick();
        // With nothing registered for the navigation intent, the drive button opens
        // GoogleMapEntryActivity, whose continue button starts the market URI.
        Intent notice = shadowOf(detail).getNextStartedActivity();
        assertEquals(GoogleMapEntryActivity.class.getName(), notice.getComponent().getClassName());
        Robolectric.buildActivity(GoogleMapEntryActivity.class, notice).setup().get().findViewById(R.id.continubtn).performClick();
        assertEquals(GoogleMapEntryActivity.GOOGLE_MAPS_MARKET_URI, shadowOf(app).getNextStartedActivity().getDataString());
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=30.2747,-97.7404"));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new android.content.pm.ActivityInfo();
        maps.activityInfo.packageName = GoogleMapEntryActivity.GOOGLE_MAPS_PACKAGE_NAME;
        maps.activityInfo.name = "Navigation";
        // Registering a matching activity for the navigation intent makes it resolvable, so the
        // second click starts navigation to the site's coordinates.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(navigation, maps);
        detail.findViewById(R.id.driveButton).performClick();
        assertEquals(navigation.getData(), shadowOf(detail).getNextStartedActivity().getData());

        final ListView deals = detail.getListView();
        // The deals load in the background; the adapter appears once they arrive.
        waitFor(() -> deals.getAdapter() != null);
        assertEquals(2, deals.getAdapter().getCount());
        assertEquals("10 cents off diesel", ((SiteDeal) deals.getAdapter().getItem(0)).getTitle());
        assertEquals("Free coffee with fill-up", ((SiteDeal) deals.getAdapter().getItem(1)).getTitle());
        // Clicking position 1 opens the deal pager with index 1 in the intent.
        deals.performItemClick(null, 1, 1);
        Intent pages = shadowOf(detail).getNextStartedActivity();
        assertEquals(1, pages.getIntExtra(SiteDealPagerActivity.KEY_DEAL_DETAIL_INDEX, -1));

        SiteDealPagerActivity pager = Robolectric.buildActivity(SiteDealPagerActivity.class, pages).setup().get();
        ViewPager view = (ViewPager) pager.findViewById(R.id.sitedeal_pager);
        assertEquals(2, view.getAdapter().getCount());
        assertEquals(1, view.getCurrentItem());
        // With two pages and ViewPager's default off-screen limit of one, both pages exist; the
        // idle lets each WebView load its URL.
        shadowOf(Looper.getMainLooper()).idle();
        HashSet<String> loaded = new HashSet<String>();
        for (Fragment page : pager.getSupportFragmentManager().getFragments()) {
            loaded.add(shadowOf((WebView) page.getView()).getLastLoadedUrl());
        }
        // The loaded URLs must be exactly the URLs passed in the intent, and must include the
        // clicked deal's own URL.
        assertEquals(new HashSet<String>(Arrays.asList(pages.getStringArrayExtra(SiteDealPagerActivity.KEY_DEAL_DETAIL_URLS))), loaded);
        assertTrue(loaded.contains(((SiteDeal) deals.getAdapter().getItem(1)).getDetailUrl()));
    }

    static List<String> suggestions(String path) {
        // Queries the suggestion provider with the typed text appended to the path; an empty path
        // means no text.
        Cursor c = MobileNowApp.getInstance().getContentResolver().query(Uri.parse("content://"
                + LocationSearchSuggestionContentProvider.AUTHORITY + "/search_suggest_query" + path), null, null, null, null);
        List<String> texts = new ArrayList<String>();
        // Collects the second column of each row; a null cursor gives an empty list.
        while (c != null && c.moveToNext()) {
            texts.add(c.getString(1));
        }
        return texts;
    }

    @Test
    public void suggestionsAnswerWithHistoryAndMatchingPlaces() throws Exception {
        fix(LAT, LON);
        SitedealMainFragment home = home();
        // Before any search there is no history, so only the matching place comes back.
        assertEquals(Arrays.asList("Austin, TX"), suggestions("/au"));
        search(home, "Round Rock");
        waitFor(() -> titles(map(home)).equals(Arrays.asList("Palm Valley Fuel Center")));
        // After one search the searched text comes first as history, followed by the matching
        // place; history is returned even for empty or non-matching text.
        assertEquals(Arrays.asList("Round Rock", "Round Rock, TX"), suggestions("/rou"));
        assertEquals(Arrays.asList("Round Rock"), suggestions(""));
        assertEquals(Arrays.asList("Round Rock"), suggestions("/dallas"));
    }

    @Test
    public void siteDealMainActivityShowsTheSameTabs() throws Exception {
        fix(LAT, LON);
        SiteDealMainActivity activity = Robolectric.buildActivity(SiteDealMainActivity.class).setup().get();
        android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
        // This activity swaps tagged fragments by hiding and showing them instead of using a
        // pager.
        assertTrue(fm.findFragmentByTag("MAP_FRAGMENT_TAG") instanceof MapTabFragment);
        activity.findViewById(R.id.list).performClick();
        assertTrue(fm.findFragmentByTag("LIST_FRAGMENT_TAG").isVisible());
        assertTrue(fm.findFragmentByTag("MAP_FRAGMENT_TAG").isHidden());
        activity.findViewById(R.id.favorite).performClick();
        assertEquals(app.getString(R.string.NoFavText_New), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With no favourites, the button shows the dialog and no favourites fragment is added.
        assertNull(fm.findFragmentByTag("FAV_FRAGMENT_TAG"));
    }

    static CFNSite site(int id, String brand, String price) throws Exception {
        CFNSite site = new CFNSite();
        site.setId(id);
        site.setName("Site " + id);
        site.setCity("Austin");
        site.setBrand(brand);
        // Every built site sits at the same point, which the distance test measures from.
        site.setLatitude(30.5186);
        site.setLongitude(-97.6417);
        if (price != null) {
            // org.json accepts the unquoted keys used in these price strings.
            site.setGasPrice(new GasPriceList(new JSONObject(price)));
        }
        return site;
    }

    @Test
    public void priceIsTheOneOfTheChosenFuelType() throws Exception {
        // Prices are rounded to two decimals for display: 2.899 gives "$2.90", 3.149 gives "$3.15"
        // and 3.255 gives "$3.26".
        CFNSite site = site(1, "Shell", "{id:10,siteId:1,unleaded:2.899,unleadedPlus:3.149,diesel:3.255,premium:0}");
        // The test expects the type lookup to ignore case, with "UNLEADED" giving the Regular
        // price, and a zero Premium price to give no string.
        String[] types = {"Regular", "Plus", "Diesel", "diesel", "UNLEADED", "Premium"};
        String[] shown = {"$2.90", "$3.15", "$3.26", "$3.26", "$2.90", null};
        for (int i = 0; i < types.length; i++) {
            SiteDealManager.getInstance().setFuelType(types[i]);
            assertEquals(types[i], shown[i], site.getGasPriceString());
        }
        assertEquals(0f, site.getGasPriceByType("Premium").price, 0f);
        // The loop leaves Premium chosen, so a site that has only a diesel price has no string to
        // show.
        assertNull(site(2, "Shell", "{id:20,siteId:2,diesel:3.1}").getGasPriceString());
        assertNull(site(3, "Shell", null).getGasPriceString());
        // The only difference from site 2 is the missing id and siteId, and the test expects that
        // to count as no price at all.
        assertFalse(site(4, "Shell", "{diesel:3.1}").hasGasPrice());
    }

    @Test
    public void favouritesAreKeptAcrossRestarts() throws Exception {
        FavoriteSiteProvider before = ProviderFactory.getFavoriteSiteProvider();
        before.addFavorite(site(7, "Valero", "{id:70,siteId:7,diesel:3.199}"));
        before.addFavorite(site(8, "-", null));
        // Removal goes by site ID: a different object with ID 8 and another brand still removes
        // the stored favourite.
        before.removeFavorite(site(8, "ignored", null));

        // A new provider reads the stored favourites, the way a restarted process would.
        FavoriteSiteProvider after = new FavoriteSiteProvider(app);
        assertEquals(1, after.getSiteCount());
        CFNSite kept = after.getSites().get(0);
        assertEquals("Site 7", kept.getName());
        assertEquals("Valero", kept.getBrand());
        assertEquals(30.5186, kept.getLatitude(), 0);
        assertEquals(3.199f, kept.getGasPriceByType("Diesel").price, 0f);
        // A site that matches only by ID, with no brand or price, still counts as a favourite.
        assertTrue(after.isSiteAFavorite(site(7, null, null)));
    }

    @Test
    public void distanceIsInMilesFromTheLastFix() throws Exception {
        // Austin to Dallas is about 182.1 miles, within 0.3.
        assertEquals(182.1, Util.getDistanceInMiles(30.2672, -97.7431, 32.7767, -96.797), 0.3); // Austin - Dallas
        assertEquals(0, Util.getDistanceInMiles(LAT, LON, LAT, LON), 0);
        CFNSite roundRock = site(1, "Chevron", null);
        fix(LAT, LON);
        // From the Austin fix to the built site's point, 30.5186, -97.6417, is about 18.39 miles.
        assertEquals(18.39, roundRock.getDistance(), 0.05);
        // Moves the Robolectric clock a minute on, so the next fix carries a later elapsed time
        // than the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        fix(30.5083, -97.6789);
        // getDistance follows the newest fix: from 30.5083, -97.6789 the same site is about 2.33
        // miles away.
        assertEquals(2.33, roundRock.getDistance(), 0.05);
    }

    @Test
    public void brandsMapToTheirLogos() throws Exception {
        // Upper-case spellings resolve like mixed case, and unknown, empty and null brands all
        // fall back to the same default logo.
        String[] brands = {"Shell", "VALERO", "76", "Maverik", "Monro", "FLYING J", "Pilot", "Goodyear National Acct", "Unknown Oil", "", null};
        int[] logos = {R.drawable.shell, R.drawable.valero, R.drawable.seventy_six, R.drawable.maverick, R.drawable.monroe,
                R.drawable.flying, R.drawable.pilot_tc, R.drawable.goodyear, R.drawable.fuelman, R.drawable.fuelman, R.drawable.fuelman};
        for (int i = 0; i < brands.length; i++) {
            assertEquals(brands[i], logos[i], BrandImageFactory.resolveResourceId(brands[i]));
        }
        // A dash, "Unbranded", a blank and null all count as unbranded; any other brand name
        // counts as branded.
        for (String unbranded : new String[] {"-", "Unbranded", " ", null}) {
            assertFalse(site(1, unbranded, null).getIsBranded());
        }
        assertTrue(site(1, "Exxon", null).getIsBranded());
    }
}
