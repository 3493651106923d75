/*
 * Base activity for the slide-menu main screen. It defines the menu item indices and the intent
 * extra key through which other code asks it to open a given item, and it tracks which item is
 * showing.
 */
package com.solbemex.fleetpro.common;

import com.solbemex.fleetpro.common.type.BaseFragmentActivity;

public class BaseSlideMainActivity extends BaseFragmentActivity {

    /**
     * Indices sent under KEY_INTENT_FRAGMENT_INDEX; push notifications and jump2MainActivity pick
     * their target item from these.
     */
    public static final int MENU_ITEM_HOME = 0;
    public static final int MENU_ITEM_SITEDEALS = 1;
    public static final int MENU_ITEM_TASK_LIST = 2;
    public static final int MENU_ITEM_MAPS = 3;
    public static final int MENU_ITEM_TEAMCHAT = 4;
    public static final int MENU_ITEM_FUELCARDS = 5;
    public static final int MENU_ITEM_SETTING = 6;
    public static final int MENU_ITEM_TEAMLIST = 7;
    public static final int MENU_ITEM_TIMECARD = 8;

    public static final String KEY_INTENT_FRAGMENT_INDEX = "KEY_INTENT_FRAGMENT_INDEX";
    public static final String KEY_BACKUP_FRAGMENT_INDEX = "KEY_BACKUP_FRAGMENT_INDEX";

    /**
     * Concrete main activity class that notification and jump intents target; it must be set
     * before those intents are built.
     */
    public static Class<?> instanceClass;

    /**
     * Starts at MENU_ITEM_HOME; isCurrentFragment compares against it.
     */
    protected int mCurtFragmentIndex = 0;

    public boolean isCurrentFragment(int fragmentIndex) {
        return mCurtFragmentIndex == fragmentIndex;
    }
}
