/*
 * Drives the real main activity under Robolectric and checks which fragment holds
 * R.id.content_frame and which menu entry is current. It covers home at launch, an entry picked
 * from the slide menu, the entry kept across recreate, the login detour for team chat and the
 * return to home after a session expiry. Each test builds its own activity, and two of them set
 * the LoginManager flag before acting.
 */
package com.solbemex.unmclocator;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.poi.SitedealMainFragment;
import com.solbemex.fleetpro.common.teamchat.register.RegisterActivity;
import com.solbemex.unmclocator.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the real Application and main activity, its menu and the session-expired path. */
@RunWith(RobolectricTestRunner.class)
public class SlideMainActivityTest {

    /**
     * Fragment transactions are committed asynchronously, so the looper is idled first; without
     * this, findFragmentById could still return the previous fragment.
     */
    private static Fragment shown(SlideMainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void opensOnHomeAndMenuShowsTheChosenEntry() {
        SlideMainActivity activity = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof UNMCLocatorApp);
        assertTrue(shown(activity) instanceof SitedealMainFragment);
        assertTrue(activity.isCurrentFragment(BaseSlideMainActivity.MENU_ITEM_HOME));

        ListView menu = (ListView) activity.findViewById(R.id.slide_menu);
        // The menu constant is passed as the position with a null view, so this relies on the
        // entry's index in slide_menu being equal to that constant.
        menu.performItemClick(null, BaseSlideMainActivity.MENU_ITEM_SETTING, 0);
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertTrue(activity.isCurrentFragment(BaseSlideMainActivity.MENU_ITEM_SETTING));
    }

    @Test
    public void aRecreatedWindowKeepsTheEntryChosenAfterItsLaunch() {
        // The launch intent asks for settings, and the menu click then moves to site deals;
        // recreate must restore that later choice, not the one in the intent.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SlideMainActivity.class)
                .putExtra(BaseSlideMainActivity.KEY_INTENT_FRAGMENT_INDEX, BaseSlideMainActivity.MENU_ITEM_SETTING);
        ActivityController<SlideMainActivity> controller = Robolectric.buildActivity(SlideMainActivity.class, launch).setup();
        ((ListView) controller.get().findViewById(R.id.slide_menu)).performItemClick(null, BaseSlideMainActivity.MENU_ITEM_SITEDEALS, 0);
        SlideMainActivity rotated = controller.recreate().get();
        assertTrue(rotated.isCurrentFragment(BaseSlideMainActivity.MENU_ITEM_SITEDEALS));
        assertTrue(shown(rotated) instanceof SitedealMainFragment);
    }

    @Test
    public void teamChatEntryAsksForTheLoginFirst() {
        // The flag is cleared before the activity is built, so team chat finds the user logged
        // out.
        LoginManager.getInstance().setLoginFlag(false);
        SlideMainActivity activity = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        activity.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_TEAMCHAT);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // The team chat entry was not taken: RegisterActivity was started instead, and home stays
        // the current entry.
        assertTrue(activity.isCurrentFragment(BaseSlideMainActivity.MENU_ITEM_HOME));
    }

    @Test
    public void sessionExpiredLogsOutAndShowsHome() {
        ActivityController<SlideMainActivity> controller = Robolectric.buildActivity(SlideMainActivity.class).setup();
        SlideMainActivity activity = controller.get();
        activity.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_SETTING);
        LoginManager.getInstance().setLoginFlag(true);

        UNMCLocatorApp.getInstance().sessionExpired(activity);
        // sessionExpired only starts an activity. Passing that intent to newIntent delivers it to
        // the same running activity, and the assertions below show the activity back on home
        // afterwards.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());

        assertFalse(LoginManager.getInstance().isLogined());
        assertTrue(shown(activity) instanceof SitedealMainFragment);
    }
}
