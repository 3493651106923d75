/*
 * Shows a login form for the fuel card account and checks the input before sending the credentials
 * through Proxyer. On success it stores the password, access token and its lifetime, the lock
 * reasons and the permission flags in MobileNowAccountManager. It then returns the bill group list
 * to the caller as JSON in the result Intent and finishes. Network callbacks post their dialog and
 * finish work through a Handler. Back and home navigation jump to the main menu.
 */
package com.solbemex.fleetpro.common.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.account.model.BillGroupList;
import com.solbemex.fleetpro.common.account.model.LockReasonList;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.util.Util;

import org.json.JSONObject;

public class AccountLoginActivity extends BaseActivity {

    public static final String ACCOUNT = "demo_account";
    public static final String PASSWD ="YOUR_PASSWORD";

    /**
     * Request codes are numbered in sequence from 1, so REQUEST_LOCK_CARD_SUBMIT is 8; inserting a
     * code shifts every later value.
     */
    public static final int REQUEST_GET_ACCOUNT = 1;
    public static final int REQUEST_GET_CARDS = REQUEST_GET_ACCOUNT + 1;
    public static final int REQUEST_GET_DRIVERS = REQUEST_GET_CARDS + 1;
    public static final int REQUEST_GET_INVOICES = REQUEST_GET_DRIVERS + 1;
    public static final int REQUEST_RESET_DRIVER_ID = REQUEST_GET_INVOICES + 1;
    public static final int REQUEST_LOCK_CARD = REQUEST_RESET_DRIVER_ID + 1;
    public static final int REQUEST_UNLOCK_CARD = REQUEST_LOCK_CARD + 1;
    public static final int REQUEST_LOCK_CARD_SUBMIT = REQUEST_UNLOCK_CARD + 1;

    public static final String ERROR_DOMAIN_INVALID = "error.login.username.domain.invalid";
    public static final String ERROR_CREDENTIAL_INCORRECT = "error.login.credential.incorrect";
    public static final String ERROR_ACCESSTOKEN_EXPIRED = "error.getaccount.accesstoken.expired";
    public static final String ERROR_ACCESSTOKEN_INCORRECT = "error.getaccount.accesstoken.incorrect";
    public static final String ERROR_ACCESSTOKEN_NOTFOUND = "error.getaccount.accesstoken.notfound";

    /**
     * Captured from the form at click time; passwd is saved only after a successful login.
     */
    private String account, passwd;

    private Button login;
    private EditText accountEdit, pwdEdit;

    /**
     * Created along with the activity, so posted Runnables run on the looper of the thread that
     * built it, where dialogs are dismissed and finish is called.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_login);
        this.setTitle(R.string.dashboard_fuel_cards );

        accountEdit = (EditText)findViewById(R.id.account);
        // Prefills the account field with the last saved account name, if there is one.
        if(MobileNowAccountManager.getInstance().getAccountName() != null) {
            accountEdit.setText(MobileNowAccountManager.getInstance().getAccountName());
        }
        pwdEdit = (EditText)findViewById(R.id.password);

        login = (Button)findViewById(R.id.login_btn);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown before the checks run, and both inputs are trimmed, so a
                // password of spaces counts as empty.
                showProgress(R.string.account_logining, false);
                account = accountEdit.getText().toString().trim();
                passwd = pwdEdit.getText().toString().trim();
                // The checks run in this order: network coverage, then an empty account, then the
                // password length. The password needs at least three characters, so "ab" is
                // rejected and "abc" passes.
                if (Util.isOutOfCoverage()) {
                    showError(getString(R.string.no_network));
                } else if (account == null || account.length() == 0) {
                    showInfo(getString(R.string.empty_account));
                } else if (passwd == null || passwd.length() <= 2) {
                    showInfo(getString(R.string.invalid_password));
                } else {
                    FlurryLog.addLog("ACTION_ACCOUNT_LOGIN");
                    Util.hideKeySoftInput(AccountLoginActivity.this);
                    // The reply arrives at accountLoginHandler.
                    Proxyer.getInstance().accountLogin(account, passwd, accountLoginHandler);
                }
            }
        });
        FlurryLog.addLog("VIEW_ACCOUNT_LOGIN");
    }

    /**
     * Handles the login reply. A result with success true must carry data, cardLockReason and
     * accessToken. If any of them is missing, an exception is thrown and the generic error dialog
     * appears; its button jumps to the main menu.
     */
    RequestManager.RequestListener accountLoginHandler = new RequestManager.RequestListener(){

        @Override
        public void requestFailed(final String error) {
            // Runs dismiss and the error dialog through the Handler rather than on the callback's
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    dismiss();
                    showError(error);

                }
            });
        }

        @Override
        public void requestSuccessed(String response) {
            try {
                JSONObject json = new JSONObject(response);

                JSONObject result = json.getJSONObject("result");
                boolean success = result.getBoolean("success");

                if(success){
                    final JSONObject data = result.getJSONObject("data");
                    final JSONObject reasons = result.getJSONObject("cardLockReason");
                    final String token= result.getString("accessToken");
                    // default token lifetime: 30 minutes
                    long ttl =1000*60*30;
                    try{
                        // The server value is in seconds, so "3600" gives 3,600,000 ms. If the key
                        // is missing or not numeric, the stack trace is printed and the 1,800,000
                        // ms default stays.
                        ttl = Long.parseLong(result.getString("tokenDurationInSeconds")) * 1000 ;
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Parsed before posting, so the Runnable only has to turn it back into JSON
                    // for the result Intent.
                    final BillGroupList grouplist = BillGroupList.fromJson(data.toString());

                    // The password, token and lock reasons are saved before the result is posted,
                    // so they are already stored when this activity returns RESULT_OK.
                    MobileNowAccountManager.getInstance().saveAccountPassword(passwd);
                    MobileNowAccountManager.getInstance().saveAccountToken(token,ttl);
                    MobileNowAccountManager.getInstance().saveLockReasonList(reasons.toString());

                    // When a domain username is returned, it is saved first; the account name is
                    // then replaced by the manager's corrected username, read after that save.
                    if(result.has("domainUsername"))
                    {
                        MobileNowAccountManager.getInstance().saveDomainUsername(result.getString("domainUsername"));
                        MobileNowAccountManager.getInstance().saveAccountName(MobileNowAccountManager.getInstance().getCorrectedUsername());
                    }

                    // Each flag is saved only when its key is present; an absent key leaves the
                    // stored flag untouched by this login.
                    if(reasons.has("disableLock"))
                    {
                        MobileNowAccountManager.getInstance().saveDisableLock(reasons.getBoolean("disableLock"));
                    }

                    if(reasons.has("disableUnlock"))
                    {
                        MobileNowAccountManager.getInstance().saveDisableUnlock(reasons.getBoolean("disableUnlock"));
                    }

                    if(reasons.has("disableResetDriverId"))
                    {
                        MobileNowAccountManager.getInstance().saveDisableResetDriverId(reasons.getBoolean("disableResetDriverId"));
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            dismiss();

                            FlurryLog.addLog("ACTION_ACCOUNT_LOGIN_RESULT", "RESULT", "SUCCESS");
                            Intent intent = new Intent();
                            StringBuffer temp = new StringBuffer(grouplist.toJson());
                            Log.v(MobileNowApp.TAG_LOG,MobileNowApp.TAG_LOG+temp.length());
                            // The caller reads the bill groups from this extra.
                            intent.putExtra("KEY_BILLGROUP_INFO", temp.toString());
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    });
                }else{
                    String message;
                    // Uses the server's error message when the result has an error object, and the
                    // generic service message otherwise.
                    if(result.has("error")){
                        JSONObject errorobj =  result.getJSONObject("error");
                        message = errorobj.getString("message");
                    }else{
                        message = getResources().getString(R.string.serviceErrorGenericMsg);
                    }

                    // Copied to a final local so the posted Runnable can capture it.
                    final String lastErrorMsg = message;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            dismiss();
                            FlurryLog.addLog("ACTION_ACCOUNT_LOGIN_RESULT", "RESULT", "FAIL");
                            showInfo(getResources().getString(R.string.error),
                                    lastErrorMsg, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismiss();
                                        }}
                            );

                        }
                    });
                }
            } catch (Exception e) {
                // Any parse failure lands here, including a missing key in a successful result;
                // this path runs directly rather than through the Handler.
                dismiss();
                showInfo(getResources().getString(R.string.error),
                        getResources().getString(R.string.serviceErrorGenericMsg), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                jump2MainMenu();
                            }}
                );
            }
        }
    };

    public void jump2MainMenu(){
        MobileNowApp.getInstance().jump2MainActivity(getActivity());
    }

    /**
     * When the reply succeeds, stores the card lock reasons after passing them through
     * LockReasonList. A failed request leaves the stored list unchanged, and a parse error jumps
     * to the main menu.
     */
    RequestManager.RequestListener getLockCardReasonsHandler = new RequestManager.RequestListener(){

        @Override
        public void requestFailed(final String error) {

        }

        @Override
        public void requestSuccessed(String response) {
            try {
                JSONObject json = new JSONObject(response);

                JSONObject result = json.getJSONObject("result");
                boolean success = result.getBoolean("success");

                if(success){
                    LockReasonList reasonList = LockReasonList.fromJson(result.toString());
                    MobileNowAccountManager.getInstance().saveLockReasonList(reasonList.toJson());
                }
            } catch (Exception e) {
                jump2MainMenu();
            }
        }
    };

    /**
     * Reads the account name and token saved by an earlier login.
     */
    public void getLockReasonList(){
        String accountname = MobileNowAccountManager.getInstance().getAccountName();
        String token =MobileNowAccountManager.getInstance().getAccountToken();

        Proxyer.getInstance().getCardLockReasons(accountname,token, getLockCardReasonsHandler);
    }

    /**
     * Only the action bar home item is handled: it hides the keyboard and jumps to the main menu;
     * any other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home :
                Util.hideKeySoftInput(AccountLoginActivity.this);
                this.jump2MainMenu();
                result = true;
                break;
        }
        return result;
    }

    /**
     * Overrides the default back handling without calling super and sends the user to the main
     * menu.
     */
    @Override
    public void onBackPressed(){
        this.jump2MainMenu();
    }
}
