/*
 * Screen that lets the user pick a lock reason for one card or vehicle, optionally enter a hold
 * date range, and send a lock request to the server. Reasons come from the stored lock reason list
 * and become radio buttons tagged with their LockReason. The submit handler checks the choice and
 * the dates, then onLockcard asks for confirmation. It then either sends the request through
 * lockCard or goes to the login screen first, with onActivityResult retrying after a successful
 * login. lockCardHandler reads the server reply: on success it returns the parsed status map to
 * the caller with RESULT_OK and finishes, and on failure it shows an error and sets
 * RESULT_CANCELED while keeping the screen open.
 */
package com.solbemex.fleetpro.common.account;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.account.model.KeyValuePairParser;
import com.solbemex.fleetpro.common.account.model.LockCardRequestNode;
import com.solbemex.fleetpro.common.account.model.LockReason;
import com.solbemex.fleetpro.common.account.model.LockReasonList;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LockCardActivity extends BaseActivity {
    /**
     * Extra key under which the success result carries the map from each card number or vehicle ID
     * to its new status.
     */
    public static final String KEY_LOCK_CARD_LIST = "KEY_LOCK_CARD_LIST";
    /**
     * Extra key for the ID to lock; it is read from the launching intent and also saved in the
     * instance state.
     */
    public static final String KEY_CARD_ID = "KEY_CARD_ID";

    public static final String KEY_CUSTOMER_TYPE = "KEY_CUSTOMER_TYPE";
    private RadioGroup rgroup;
    /**
     * Holds the from/to date fields; it is shown only while a reason that needs a date range is
     * checked.
     */
    private View daterange;

    private Button submit;

    private String cusId = "FLEETNET";
    /**
     * Stays null if the launching intent had no card ID. It is passed unchanged to the request,
     * where it fills either cardNum or vehId.
     */
    private String cardID = null;

    /**
     * Reason picked at the last submit, kept so that the retry after login and the success log can
     * reuse it.
     */
    private LockReason reason = null;
    /**
     * Bound to the thread that creates the activity, so work posted here runs on that thread.
     */
    private Handler handler = new Handler();

    private EditText fromDate, toDate;
    private ImageButton fromCalendarBtn, endCalendarBtn;

    /**
     * Pattern of year, zero-padded month and day joined by hyphens; the pickers write it and the
     * submit handler parses it back.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_lock_card);

        // When this is null or has no reasons, the loop below is skipped and the group has no
        // buttons.
        LockReasonList list = MobileNowAccountManager.getInstance().getLockReasonList();

        rgroup = (RadioGroup) findViewById(R.id.reasonsRadioGroup);

        daterange = findViewById(R.id.daterange);
        fromCalendarBtn = (ImageButton) findViewById(R.id.fromCalendar);
        endCalendarBtn = (ImageButton) findViewById(R.id.toCalendar);
        fromDate = (EditText) findViewById(R.id.from);
        toDate = (EditText) findViewById(R.id.to);

        // Get the data from the intent
        Bundle extras = getIntent().getExtras();

        // Check if passed in data
        if (extras != null)
        {
            // Get card ID
            if (extras.getString(KEY_CARD_ID) != null)
            {
                // Save card ID
                cardID = extras.getString(KEY_CARD_ID);
            }
        }

        if(list != null && list.reasons != null){
            // Each button's ID is its index in the list and its tag is the LockReason; the submit
            // handler uses both to get the choice back.
            for(int i=0; i<list.reasons.size(); i++){
                final LockReason reason = list.reasons.get(i);

                RadioButton rb = new RadioButton(this);
                // Only date-range reasons get this listener. Checking one shows the date fields,
                // and checking any other button unchecks it, which hides them again through this
                // same listener.
                if(reason.needDateRange()){
                    rb.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            if(isChecked){
                                if(daterange != null){
                                    daterange.setVisibility(View.VISIBLE);
                                }
                            }else{
                                if(daterange != null){
                                    daterange.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
                rb.setText(reason.lockReason);
                // Indexes start at 0, so no button gets the ID -1 that RadioGroup uses for no
                // selection.
                rb.setId(i);
                rb.setTag(reason);
                rgroup.addView(rb);

            }
        }

        // The OnDateSetListener is built once in an instance initializer and reused by every
        // dialog this button opens.
        fromCalendarBtn.setOnClickListener(new View.OnClickListener() {
            DatePickerDialog.OnDateSetListener date;
            {
                date = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        Calendar myCalendar = Calendar.getInstance();
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        if(fromDate != null){
                            // Locale.US keeps the written digits and layout the same whatever the
                            // device locale is.
                            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                            fromDate.setText(sdf.format(myCalendar.getTime()));
                        }
                    }
                };
            }

            @Override
            public void onClick(View v) {
                // The dialog always opens on today's date, not on the value already in the field.
                Calendar myCalendar = Calendar.getInstance();
                new DatePickerDialog(LockCardActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();            }
        });

        // Same as the start-date button, but it writes into the end-date field.
        endCalendarBtn.setOnClickListener(new View.OnClickListener() {
            DatePickerDialog.OnDateSetListener date;
            {
                date = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        Calendar myCalendar = Calendar.getInstance();
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        if(toDate != null){
                            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                            toDate.setText(sdf.format(myCalendar.getTime()));
                        }
                    }
                };
            }

            @Override
            public void onClick(View v) {
                Calendar myCalendar = Calendar.getInstance();
                new DatePickerDialog(LockCardActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();            }
        });

        submit = (Button)findViewById(R.id.submit_btn);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no lock reason selected, show error message
                int id = rgroup.getCheckedRadioButtonId();
                if (id == -1)
                {
                    showInfo(getResources().getString(R.string.error),
                            getResources().getString(R.string.lock_reason_not_provide), null);
                }
                // Else validate the input and lock the card
                else
                {
                    RadioButton button = (RadioButton) rgroup.findViewById(id);
                    // The tag set while building the buttons gives back the LockReason for the
                    // checked button.
                    reason = (LockReason)button.getTag();

                    if(reason.needDateRange()){
                        // A date-range reason needs both fields filled after trimming; a null
                        // field skips its own check.
                        if( (fromDate != null && fromDate.getText().toString().trim().length() == 0) ||
                                (toDate != null && toDate.getText().toString().trim().length() == 0)){
                            showInfo(getResources().getString(R.string.error),
                                    getResources().getString(R.string.empty_date_range), null);
                        }else{

                            try{
                                // Text that fails to parse goes to the catch below and shows the
                                // same range error as a reversed range.
                                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                Date startDate = formatter.parse(fromDate.getText().toString());
                                Date endDate = formatter.parse(toDate.getText().toString());

                                // after is strict, so equal start and end dates pass and the lock
                                // goes ahead.
                                if(startDate.after(endDate)){
                                    showInfo(getResources().getString(R.string.error),
                                            getResources().getString(R.string.error_date_range), null);
                                }else{
                                    onLockcard(cardID, reason);
                                }
                            }catch(Exception e){
                                showInfo(getResources().getString(R.string.error),
                                        getResources().getString(R.string.error_date_range), null);
                            }
                        }

                    }else{
                        onLockcard(cardID, reason);
                    }
                }
            }
        });

        Util.setUpActionBar(this);

        // Records a view event for this screen.
        FlurryLog.addLog("VIEW_LOCK_CARD");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the card ID so onRestoreInstanceState can put it back when the activity is
        // recreated.
        outState.putString(KEY_CARD_ID, cardID);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Get states default values from the bundle
        cardID = savedInstanceState.getString(KEY_CARD_ID);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.account_logout_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Logout clears the stored token and returns to the main activity. The home arrow only
        // closes this screen. Any other item returns false so it is handled elsewhere.
        if(item.getItemId() == R.id.action_logout) {
            MobileNowAccountManager.getInstance().dologout();

            jump2MainMenu();
        }else if(item.getItemId() == android.R.id.home){
            finish();
        }else {
            ret = false;
        }

        return ret;
    }

    public void jump2MainMenu(){
        MobileNowApp.getInstance().jump2MainActivity(this.getActivity());
    }

    /**
     * Does nothing until the user confirms. If login is needed and the token has expired, it
     * clears the token and shows a notice that leads to the login screen. If login is needed but
     * the token has not expired, the name or token is missing, so login opens directly. Otherwise
     * the lock is sent at once. Both login routes use REQUEST_LOCK_CARD_SUBMIT so onActivityResult
     * can resume the lock.
     */
    private void onLockcard(final String cardNum, final LockReason reason){

        showConfirmation(getResources().getString(R.string.warning),
                getResources().getString(R.string.lock_confirmation_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(MobileNowAccountManager.getInstance().needLogin()){
                            if(MobileNowAccountManager.getInstance().isTokenExpired()){
                                MobileNowAccountManager.getInstance().clearAccountToken();
                                FlurryLog.addLog("ACTION_ACCOUNT_TOKEN_EXPIRED");

                                showInfo(getResources().getString(R.string.info),
                                        getResources().getString(R.string.session_expire_warning),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(LockCardActivity.this, AccountLoginActivity.class);
                                                startActivityForResult(intent, AccountLoginActivity.REQUEST_LOCK_CARD_SUBMIT);

                                            }
                                        });
                            }else{
                                Intent intent = new Intent(LockCardActivity.this, AccountLoginActivity.class);
                                startActivityForResult(intent, AccountLoginActivity.REQUEST_LOCK_CARD_SUBMIT);
                            }
                        }else{
                            lockCard(cardNum, reason);
                        }
                    }
                });
    }

    /**
     * Builds one request node and sends it as a single-item list with the stored account name and
     * token; the reply comes back through lockCardHandler.
     */
    private void lockCard(String cardNum, LockReason reason){
        // Every branch of lockCardHandler calls dismiss, which closes this progress display.
        showProgress(R.string.processing, false);

        LockCardRequestNode request = new LockCardRequestNode();
        // The profile decides the field: cardNum when the app has no vehicle IDs, vehId otherwise.
        // The reply parser makes the same choice.
        if(AppProfile.getInstance().hasNoVehID()){
            request.cardNum = cardNum;
        }else{
            request.vehId = cardNum;
        }

        // The server status to set comes from the reason's lockCode.
        request.status = reason.lockCode;
        // Hold dates are set only for date-range reasons and only from non-blank fields. A field
        // that fails to parse leaves its hold date unset.
        if(reason.needDateRange()){
            if(fromDate != null && fromDate.getText().toString().trim().length() != 0){
                try{
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    request.holdStart = formatter.parse(fromDate.getText().toString());
                }catch(Exception e){
                }
            }

            if(toDate != null && toDate.getText().toString().trim().length() != 0){
                try{
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    request.holdEnd = formatter.parse(toDate.getText().toString());
                }catch(Exception e){
                }
            }
        }

        List<LockCardRequestNode> requests = new ArrayList<LockCardRequestNode>();
        requests.add(request);

        String accountname = MobileNowAccountManager.getInstance().getAccountName();
        String token = MobileNowAccountManager.getInstance().getAccountToken();
        Proxyer.getInstance().lockCard(accountname, token,  requests, lockCardHandler);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After logging in, retry the lock
        if (resultCode == RESULT_OK && requestCode == AccountLoginActivity.REQUEST_LOCK_CARD_SUBMIT) {
            // Uses the fields instead of the dialog's arguments, so it sends the card ID restored
            // from state and the reason from the last submit. Any other result, such as a
            // cancelled login, leaves the screen as it is.
            lockCard(cardID, reason);
        }
    }

    RequestManager.RequestListener lockCardHandler = new RequestManager.RequestListener() {
        @Override
        public void requestFailed(String responseString) {
            dismiss();

            FlurryLog.addLog("ACTION_ACCOUNT_LOCK_CARD", "RESULT", "FAIL");
            showInfo(getResources().getString(R.string.error), getResources().getString(R.string.lock_failed), null);
        }

        @Override
        public void requestSuccessed(String responseString) {
            try {
                // Expects an object holding a result object with a boolean success; a missing key
                // throws and lands in the final catch as a generic failure.
                JSONObject object = new JSONObject(responseString);
                JSONObject result = object.getJSONObject("result");
                boolean success = result.getBoolean("success");
                if(success){
                    final HashMap<String, String> lockData = new HashMap<String, String>();
                    HashMap<String, String> map = null;
                    if(AppProfile.getInstance().hasNoVehID()){
                        // Each entry in the data array becomes a map entry from its cardNum or
                        // vehId to its status, keyed the same way lockCard filled the request.
                        map = KeyValuePairParser.parseStringPair(result.getJSONArray("data"), "cardNum", "status");
                    }else{
                        map = KeyValuePairParser.parseStringPair(result.getJSONArray("data"), "vehId", "status");
                    }

                    final HashMap<String, String> mymap = map;
                    // The success UI work is posted to handler so it runs on the activity's
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();

                            if (reason != null) {
                                FlurryLog.addLog("ACTION_ACCOUNT_LOCK_CARD", "RESULT", "SUCCESS", "TYPE", reason.lockReason);
                            }
                            onLockSuccess(mymap);
                        }
                    });
                }else{
                    String errorText = "";
                    // Shows the server's message when an error object is present, otherwise the
                    // generic failure text. An invalid-token code also clears the stored token, so
                    // the next confirm goes through login.
                    if(result.has("error")){
                        JSONObject error = result.getJSONObject("error");
                        errorText = error.getString("message");
                        String errorCode = error.getString("code");

                        if(MobileNowAccountManager.ERROR_CODE_TOKEN_INVALID.equalsIgnoreCase(errorCode)){
                            MobileNowAccountManager.getInstance().clearAccountToken();
                        }
                    }else{
                        errorText = getResources().getString(R.string.lock_failed);
                    }

                    dismiss();

                    FlurryLog.addLog("ACTION_ACCOUNT_LOCK_CARD", "RESULT", "FAIL");
                    showInfo(getResources().getString(R.string.error), errorText, null);

                    // Sets RESULT_CANCELED but leaves the screen open so the user can try again.
                    onLockFailed();
                }
            } catch (Exception e) {
                dismiss();
                showInfo(getResources().getString(R.string.error), getResources().getString(R.string.lock_failed), null);
                onLockFailed();
            }
        }
    };

    /**
     * Returns the parsed ID-to-status map to the caller under KEY_LOCK_CARD_LIST and closes the
     * screen.
     */
    private void onLockSuccess(HashMap<String, String> map){
        Intent returnIntent = new Intent();
        returnIntent.putExtra(KEY_LOCK_CARD_LIST, map);
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    private void onLockFailed(){
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
    }
}
