/*
 * Shows one of four web pages (terms, FAQ, support, learn more), each in a BrowserFragment. The
 * page is chosen by a tag: the saved state takes precedence over the intent extra, which takes
 * precedence over the terms default. The URLs are rebuilt in onCreate from the support base URL
 * and the app's support flag. showContent hides the page currently shown, reuses a fragment
 * already registered under the new tag or creates one, then commits at once. onSaveInstanceState
 * stores the current tag so that re-creating the activity reopens the same page.
 */
package com.solbemex.fleetpro.common.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.poi.BrowserFragment;
import com.solbemex.fleetpro.common.type.BaseFragmentActivity;
import com.solbemex.fleetpro.common.util.Util;

public class GeneralSettingsActivity extends BaseFragmentActivity implements DialogInterface.OnCancelListener
{
    /**
     * Intent extra key whose value is one of the STATE_*_TAG constants below.
     */
    public static final String KEY_GENERAL_SETTINING_TAG = "KEY_GENERAL_SETTINING_TAG";

    /**
     * Each of these tag values also serves as the FragmentManager tag of its page, which is how
     * showContent finds existing fragments.
     */
    public static final String STATE_FAQ_TAG             = "state:fragment_faq_tag";

    public static final String STATE_TC_TAG              = "state:fragment_tc_tag";

    public static final String STATE_SUPPORT_TAG         = "state:fragment_support_tag";

    public static final String STATE_LEARN_MORE_TAG      = "state:fragment_learn_more_tag";

    private static final String STATE_FRAGMENT_TAG       = "state:fragment_tag";

    /**
     * These URL fields are replaced in initUrl before any fragment is created.
     */
    public String               baseUrl                  = "http://www.vendor.example/app";
    public String urlAppFlag = "/APP_SUPPORT_ID";
    public String TC_URL = baseUrl + urlAppFlag + "/mobilepage/toc.htm";
    public String FAQ_URL = baseUrl + urlAppFlag + "/mobilepage/faq.htm";
    public String SUPPORT_URL = baseUrl + urlAppFlag + "/mobilepage/support.htm";
    public String LEARN_MORE_URL = baseUrl + urlAppFlag + "/mobilepage/learnmore.htm";
    

    private String              currentContentFragmentTag;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_settings);
        setTitle(R.string.slide_title);
        Util.setUpActionBar(this);
        // Terms is the default; the extra and then the saved state may override it, in that order.
        currentContentFragmentTag = STATE_TC_TAG;
        initUrl();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.getString(KEY_GENERAL_SETTINING_TAG) != null)
            {
                currentContentFragmentTag = bundle.getString(KEY_GENERAL_SETTINING_TAG);
            }
        }

        if (savedInstanceState != null)
        {
            // A saved tag replaces the extra, so after re-creation the page last shown comes back
            // rather than the one requested at launch.
            currentContentFragmentTag = savedInstanceState.getString(STATE_FRAGMENT_TAG);
        }
        showContent(currentContentFragmentTag);
    }

    private void initUrl()
    {
        baseUrl = Perference.getInstance().getSupportBaseUrl();
        urlAppFlag = AppProfile.getInstance().getAppSupportUrl();

        // For example, a base "B" and a flag "/F" give "B/F/mobilepage/toc.htm"; the other three
        // pages differ only in their file name.
        TC_URL = baseUrl + urlAppFlag + "/mobilepage/toc.htm";
        FAQ_URL = baseUrl + urlAppFlag + "/mobilepage/faq.htm";
        SUPPORT_URL = baseUrl + urlAppFlag + "/mobilepage/support.htm";
        LEARN_MORE_URL = baseUrl + urlAppFlag + "/mobilepage/learnmore.htm";
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stored before super so the tag is saved alongside the fragment state.
        outState.putString(STATE_FRAGMENT_TAG, currentContentFragmentTag);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCancel(DialogInterface arg0)
    {
        // Cancelling a dialog closes the whole activity.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;
        switch (item.getItemId())
        {
        case android.R.id.home:
            Util.hideKeySoftInput(this);
            finish();
            ret = true;
            break;
        }
        return ret;
    }

    /**
     * On first display, the current and new tags are equal but no fragment exists yet, so nothing
     * is hidden. After re-creation the restored fragment is hidden and then shown again in the
     * same transaction, which leaves it visible.
     */
    private void showContent(String newFragmentTag)
    {
        String commitTag;
        Fragment fragmentToBeShow;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();

        // hide origin fragment firstly
        if (currentContentFragmentTag != null)
        {
            Fragment currentFragment = fm.findFragmentByTag(currentContentFragmentTag);
            if(currentFragment != null)
            {
                tr.hide(currentFragment);
            }
        }

        // find the fragment to be added
        if (STATE_TC_TAG.equals(newFragmentTag))
        {
            commitTag = STATE_TC_TAG;
            Fragment fragmentStore = fm.findFragmentByTag(STATE_TC_TAG);
            if (fragmentStore != null)
            {
                fragmentToBeShow = fragmentStore;
            }
            else
            {
                fragmentToBeShow = BrowserFragment.newInstance(TC_URL);
            }
        }
        else if (STATE_FAQ_TAG.equals(newFragmentTag))
        {
            commitTag = STATE_FAQ_TAG;
            Fragment fragmentStore = fm.findFragmentByTag(STATE_FAQ_TAG);
            if (fragmentStore != null)
            {
                fragmentToBeShow = fragmentStore;
            }
            else
            {
                fragmentToBeShow = BrowserFragment.newInstance(FAQ_URL);
            }
        }
        else if (STATE_SUPPORT_TAG.equals(newFragmentTag))
        {
            commitTag = STATE_SUPPORT_TAG;
            Fragment fragmentStore = fm.findFragmentByTag(STATE_SUPPORT_TAG);
            if (fragmentStore != null)
            {
                fragmentToBeShow = fragmentStore;
            }
            else
            {
                fragmentToBeShow = BrowserFragment.newInstance(SUPPORT_URL);
            }
        }
        else if(STATE_LEARN_MORE_TAG.equals(newFragmentTag))
        {
            commitTag = STATE_LEARN_MORE_TAG;
            Fragment fragmentStore = fm.findFragmentByTag(STATE_LEARN_MORE_TAG);
            if (fragmentStore != null)
            {
                fragmentToBeShow = fragmentStore;
            }
            else
            {
                fragmentToBeShow = BrowserFragment.newInstance(LEARN_MORE_URL);
            }
        }
        else
        {
            // An unknown tag returns before commit, so the pending hide is discarded and the
            // screen stays as it was.
            return;
        }

        // decide whether to add or show fragment
        if (fragmentToBeShow.isAdded())
        {
            tr.show(fragmentToBeShow);
        }
        else
        {
            tr.add(R.id.content, fragmentToBeShow, commitTag);
        }

        tr.commit();

        // remember the current tag
        currentContentFragmentTag = commitTag;
        // Runs the commit immediately, so the fragment state is current when this method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

}
