/*
 * Exercises the settings screen of the main activity: the radius and fuel pickers and their
 * labels, Cancel on a picker, and the support, FAQ and terms rows. It also checks that a later
 * address search on the site list uses the radius and fuel type chosen here. The search runs on
 * worker threads, so waitFor polls the site provider with real sleeps while idling the main
 * looper.
 */
package com.solbemex.unmclocator.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.poi.ListTabFragment;
import com.solbemex.fleetpro.common.poi.SitedealMainFragment;
import com.solbemex.fleetpro.common.poi.provider.ProviderFactory;
import com.solbemex.fleetpro.common.poi.provider.SiteProvider;
import com.solbemex.unmclocator.R;
import com.solbemex.unmclocator.SlideMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab (menu entry 6): search radius and fuel type, and the support pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Dialog clicks and fragment commits only take effect once the main looper has run the
     * messages that are due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Switches through the activity's own handler rather than the menu list, then returns the root
     * view of the fragment now in content_frame.
     */
    private static View openSettings(SlideMainActivity activity) {
        activity.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_SETTING);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** Taps a row, picks the dialog item at position and confirms it. */
    private static void choose(View settings, int row, int position) {
        // The row click opens an AlertDialog whose list item is selected by position. The choice
        // is only applied by the positive button, as the Cancel case in the first test shows.
        settings.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, position, position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Lets the looper and the network threads run until the site search is done (and, with a list, shown). */
    private static void waitFor(SiteProvider provider, ListView sites) throws InterruptedException {
        // Up to 1500 rounds of 50 ms, about 75 s. When time runs out it returns without failing,
        // so a slow search surfaces in the caller's assertions instead.
        for (int i = 0; i < 1500; i++) {
            idle();
            // With sites null, only the provider state counts; otherwise READY is not enough, and
            // the list must also have an adapter with at least one row.
            if (provider.getSiteProviderState() == SiteProvider.SiteProviderState.READY
                    && (sites == null || sites.getAdapter() != null && sites.getAdapter().getCount() > 0)) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void radiusAndFuelTypeReachTheNextSiteSearch() throws Exception {
        SlideMainActivity activity = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        View settings = openSettings(activity);
        // The labels before any choice is made; the version row is only checked by its prefix.
        assertEquals("5 miles", text(settings, R.id.search_radus));
        assertEquals("Regular", text(settings, R.id.fuel_type));
        assertTrue(text(settings, R.id.app_version).startsWith("V1.0"));

        // Position 0 of the radius list gives 1 mile and position 3 of the fuel list gives Diesel,
        // as the next two assertions check.
        choose(settings, R.id.search_radus_item, 0);
        choose(settings, R.id.fuel_type_item, 3);
        assertEquals("1 mile", text(settings, R.id.search_radus));
        assertEquals("Diesel", text(settings, R.id.fuel_type));

        // Cancel keeps the stored choice.
        settings.findViewById(R.id.search_radus_item).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 4 is picked but the negative button is pressed, so the label must stay at the 1
        // mile stored above.
        dialog.getListView().performItemClick(null, 4, 4);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1 mile", text(settings, R.id.search_radus));

        activity.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_SITEDEALS);
        idle();
        SitedealMainFragment main = (SitedealMainFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // Moves to the second page; the ListTabFragment is then looked up among the child
        // fragments.
        main.switchTo(1);
        idle();
        View list = null;
        // If several children match, the last one wins; with none, list stays null and the
        // findViewById below throws a NullPointerException.
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            if (f instanceof ListTabFragment) {
                list = f.getView();
            }
        }
        // Let the map page's own first reload (also at the stored radius) finish before searching.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The provider is polled through ProviderFactory. The first wait passes no list, so it
        // only waits for the map page's reload to reach READY before the address search starts.
        SiteProvider provider = ProviderFactory.getSiteProvider();
        waitFor(provider, null);
        EditText address = (EditText) list.findViewById(R.id.editAddress);
        address.setText("Austin");
        // Starts the search as the keyboard's Search key would, through the EditText's editor
        // action.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView sites = (ListView) list.findViewById(android.R.id.list);
        waitFor(provider, sites);
        // Within 1 mile of Austin's centre there is one FDN site; at the default 5 miles there are four.
        assertEquals(1, sites.getAdapter().getCount());
        View row = sites.getAdapter().getView(0, null, sites);
        assertEquals("1100 Congress Ave", text(row, R.id.siteListItem_Address1));
        assertEquals("Diesel", text(row, R.id.siteListItem_Fueltype));
        // The row comes straight from the adapter's getView, so its fields can be read without a
        // layout pass.
        assertEquals("$3.26", text(row, R.id.siteListItem_Gasprice));
    }

    @Test
    public void eachPageRowOpensItsPage() {
        SlideMainActivity activity = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        View settings = openSettings(activity);
        // rows and urls are parallel arrays: each row must start GeneralSettingsActivity, and its
        // web view must load the URL at the same index.
        int[] rows = {R.id.support_item, R.id.faq_item, R.id.term_cd_item};
        String[] urls = {GeneralSettingsActivity.SUPPORT_URL, GeneralSettingsActivity.FAQ_URL,
                GeneralSettingsActivity.TC_URL};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(GeneralSettingsActivity.class.getName(), next.getComponent().getClassName());
            // getNextStartedActivity only records the intent, so the page is built from it here to
            // see which URL its web view loads.
            GeneralSettingsActivity page = Robolectric.buildActivity(GeneralSettingsActivity.class, next).setup().get();
            WebView web = (WebView) page.getSupportFragmentManager().findFragmentById(R.id.content).getView();
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
        }
        // The library's own page screen builds its addresses from the support base and the app's id.
        String[] tags = {com.solbemex.fleetpro.common.settings.GeneralSettingsActivity.STATE_LEARN_MORE_TAG,
                com.solbemex.fleetpro.common.settings.GeneralSettingsActivity.STATE_FAQ_TAG};
        String[] pages = {"learnmore", "faq"};
        // The same check for the library's own page screen: the fragment is found by the tag given
        // in the intent, and each tag maps to the page name at the same index.
        for (int i = 0; i < tags.length; i++) {
            Intent open = new Intent(activity, com.solbemex.fleetpro.common.settings.GeneralSettingsActivity.class)
                    .putExtra(com.solbemex.fleetpro.common.settings.GeneralSettingsActivity.KEY_GENERAL_SETTINING_TAG, tags[i]);
            FragmentActivity page = Robolectric.buildActivity(
                    com.solbemex.fleetpro.common.settings.GeneralSettingsActivity.class, open).setup().get();
            WebView web = (WebView) page.getSupportFragmentManager().findFragmentByTag(tags[i]).getView();
            assertEquals("http://production-server.example/app/unmc-0105b940-dc7a-11e3-9c1a-0800200c9a66/mobilepage/"
                    + pages[i] + ".htm", shadowOf(web).getLastLoadedUrl());
        }
    }
}
