/*
 * Checks whether a request may be sent and dispatches it. Each sendRequest can require a logged-in
 * user with a known id, then hands the body to a fresh PostRequseter carrying the Authenticater's
 * current header. A shared instance is reachable through getInstance.
 */
package com.solbemex.fleetpro.common.network;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.NetworkListener;
import com.solbemex.fleetpro.common.util.Util;

import org.json.JSONObject;

public class RequestManager {
    public static final String TAG = "com.solbemex.fleetpro.common.login.teamchat.network.RequestManager";

    static RequestManager instance = new RequestManager();

    public static RequestManager getInstance() {
        return instance;
    }

    public RequestManager() {

    }

    private Authenticater authenticater = new Authenticater();

    public interface RequestListener {
        void requestSuccessed(String response);

        void requestFailed(String error);
    }


    NetworkListener defualtListener = new NetworkListener() {

        @Override
        public void onSuccessed(String method, JSONObject item) {

        }

        @Override
        public void onFailed(String errorCode, String errorInfo) {

        }
    };

    public void sendRequest(String url, String data, RequestListener listener, boolean bNeedLogin) {
        Util.printJson(data);
        // A null listener is replaced by defualtListener, so PostRequseter can call the listener
        // without null checks.
        if (listener == null)
            listener = defualtListener;
        // With bNeedLogin false the check is skipped. When the check fails, the listener gets
        // invalid_status at once on the caller's thread, not on a worker thread.
        if (bNeedLogin && isInvalidUserState()) {
            if (listener != null)
                listener.requestFailed(Util.getString(R.string.invalid_status));
            return;
        }
        // The header name and value are read for each request, so a credential change applies only
        // to later calls.
        PostRequseter requseter = new PostRequseter(authenticater.getAuthHeader(), authenticater.getAuthValue());
        requseter.sendRequest(url, data, listener);
    }

    private boolean isInvalidUserState() {
        return !LoginManager.getInstance().isLogined() || UserDataManager.getInstance().getUserID() == null;
    }
}
