/*
 * Shows a WebView screen: the two factories create the fragment, optionally attaching a listener,
 * and onCreateView inflates the layout and starts loading a fixed http page in it.
 */
package com.solbemex.fleetpro.common.cardmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.type.BaseFragment;
import com.solbemex.fleetpro.common.ui.OnBackListener;

public class AccountWebViewFragment extends BaseFragment implements OnBackListener {
    public static AccountWebViewFragment newInstance(){
            AccountWebViewFragment fragment = new  AccountWebViewFragment ();
            return fragment;
    }

    /**
     * Builds through the no-arg factory, then attaches the listener so it is set before the
     * fragment is shown.
     */
    public static AccountWebViewFragment newInstance(FragmentListener fragmentListener){
        AccountWebViewFragment fragment = newInstance ();
        fragment.setFragmentListener (fragmentListener);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns the inherited rootView before the WebView lookup below, and rootView is also
        // what the method returns.
        rootView = inflater.inflate (R.layout.account_webview_main, container, false);

        WebView myWebView = (WebView) findViewById(R.id.webview);
        myWebView.loadUrl("http://stackoverflow.com");

        return rootView;
    }

    @Override
    public boolean isEnableBack() {
        return false;
    }
}
