/*
 * Shows a customer's fleet cards in a list and lets the user narrow it by fleet (spinner) or by
 * text, and lock or unlock single cards. The customer list comes in as JSON from the launching
 * intent or from saved state; `currentcardlist` holds the cards for the chosen fleet, the search
 * filters it, and lock or unlock results are written back into it before the list is redrawn. A
 * toggle first checks the account state and may detour through `AccountLoginActivity`, which
 * resumes the action in `onActivityResult` using the card saved at toggle time. Locking goes
 * through `LockCardActivity`, which returns a status map. Unlocking is sent through `Proxyer`, and
 * `unlockCardHandler` parses the reply into the same kind of map, keyed by card number or vehicle
 * id depending on `AppProfile.hasNoVehID()`.
 */
package com.solbemex.fleetpro.common.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.account.model.Card;
import com.solbemex.fleetpro.common.account.model.CardList;
import com.solbemex.fleetpro.common.account.model.Customer;
import com.solbemex.fleetpro.common.account.model.CustomerList;
import com.solbemex.fleetpro.common.account.model.KeyValuePairParser;
import com.solbemex.fleetpro.common.account.ui.CardListAdapter;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.type.BaseListActivity;
import com.solbemex.fleetpro.common.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CardsActivity extends BaseListActivity {

    /**
     * Bundle key for the customer list JSON kept across recreation; it differs from the intent
     * extra key "KEY_CUSTOMER_INFO" read in onCreate.
     */
    private static final String KEY_STORE_CUSTOMER_INFO = "KEY_STORE_CUSTOMER_INFO";
    private CustomerList customerlist = null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so runnables posted to it can touch views.
     */
    private Handler handler = new Handler();
    /**
     * Id of the synthetic first spinner entry that stands for every customer's cards; selection
     * compares against it case-insensitively.
     */
    public static final String ID_ALL_FLEET = "ALL Fleet";
    private EditText inputSearch;
    private CardListAdapter cardlistadapter;
    /**
     * Reused buffer for search hits; it is cleared on each text change and then handed to a new
     * adapter.
     */
    private ArrayList<Card> cardlist_filter = new ArrayList<Card>();
    public Spinner fleetspinner;
    /**
     * Request code for LockCardActivity; its OK result carries the "KEY_LOCK_CARD_LIST" status
     * map.
     */
    public static final int REQUEST_CODE_LOCK_CARDS = 10;
    /**
     * Id and number of the last toggled card, kept so a lock can resume after a login round trip.
     */
    private String currentSelectedCardId;
    private String currentSelectedCardNum = null;
    /**
     * Cards of the selected fleet before any search; the spinner replaces it, the search reads it,
     * and lock or unlock results update its entries.
     */
    private List<Card> currentcardlist;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_cards);
        fleetspinner = (Spinner) findViewById(R.id.fleetspinner);
        Bundle extras = getIntent().getExtras();
        // The intent extra takes priority over saved state. If neither has the JSON, no spinner
        // adapter or list is set and currentcardlist stays null, so typing in the search box does
        // nothing.
        if (extras != null && extras.getString("KEY_CUSTOMER_INFO") != null) {
            customerlist = CustomerList.fromJson(extras.getString("KEY_CUSTOMER_INFO"));
            initCustomerList(customerlist);
            populate(customerlist.getCards());

        } else if (savedInstanceState != null && savedInstanceState.getString(KEY_STORE_CUSTOMER_INFO) != null) {
            customerlist = CustomerList.fromJson(savedInstanceState.getString(KEY_STORE_CUSTOMER_INFO));
            initCustomerList(customerlist);
            populate(customerlist.getCards());
        }

        TextView activeHeader = (TextView) findViewById(R.id.activeheader);
        if(activeHeader != null)
        {
            // The header reads "inactive" only when both locking and unlocking are disabled; if
            // either action is allowed it reads "active".
            if(MobileNowAccountManager.getInstance().isLockDisabled() && MobileNowAccountManager.getInstance().isUnLockDisabled())
            {
                activeHeader.setText(R.string.inactive_header);
            }
            else
            {
                activeHeader.setText(R.string.active_header);
            }
        }

        inputSearch = (EditText) findViewById(R.id.search);

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Untrimmed length of the whole query, used as the length guard below.
                final int textlength = inputSearch.getText().length();
                cardlist_filter.clear();
                if (null != currentcardlist) {
                    for (Card card : currentcardlist) {
                        // A card is kept when the query is no longer than the card's JSON text and
                        // name plus description contains the trimmed query, ignoring case; e.g. "
                        // Truck " matches a card named "Big truck". An empty query matches every
                        // card.
                        if (textlength <= card.toJson().length()) {
                            if ((card.name + card.description).toLowerCase()
                                    .contains(inputSearch.getText().toString().toLowerCase().trim())) {
                                cardlist_filter.add(card);
                            }
                        }
                    }
                    // The adapter is rebuilt on every keystroke, even when the filter result
                    // equals the full list.
                    populate(cardlist_filter);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        Util.setUpActionBar(this);
        FlurryLog.addLog("VIEW_ACCOUNT_CARDS");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saved only when a list was loaded; otherwise onCreate finds no key and shows nothing.
        if(customerlist != null)
        {
            outState.putString(KEY_STORE_CUSTOMER_INFO, customerlist.toJson());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // This runs after onCreate, so it only reassigns the field; the spinner and list built in
        // onCreate are left as they are.
        if(savedInstanceState != null && savedInstanceState.getString(KEY_STORE_CUSTOMER_INFO) != null)
        {
            customerlist = CustomerList.fromJson(savedInstanceState.getString(KEY_STORE_CUSTOMER_INFO));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_logout_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Logout clears the account session in the manager before leaving for the main activity.
        if (item.getItemId() == R.id.action_logout) {
            MobileNowAccountManager.getInstance().dologout();
            jump2MainMenu();
            result = true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        }
        return result;
    }

    public void jump2MainMenu() {
        MobileNowApp.getInstance().jump2MainActivity(this.getActivity());
    }

    /**
     * Builds the spinner entries: "All fleet" at position 0, followed by the customers in their
     * given order. The initial card list is the combined cards, which matches that default first
     * position.
     */
    private void initCustomerList(CustomerList customers) {
        ArrayList<Customer> c = new ArrayList<Customer>();
        Customer all = new Customer();
        all.id = ID_ALL_FLEET;
        all.name = getResources().getString(R.string.all_fleet);
        c.add(all);
        if (null != customers && null != customers.customers) {
            for (int i = 0; i < customers.customers.size(); i++) {
                c.add(customers.customers.get(i));
            }
        }
        currentcardlist = customers.getCards();
        ArrayAdapter<Customer> adapter = new ArrayAdapter<Customer>(this, android.R.layout.simple_spinner_item, c);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        fleetspinner.setAdapter(adapter);
        fleetspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Customer item = (Customer) parentView.getItemAtPosition(position);

                String customerId = item.getId();

                // Any fleet change counts as account activity and refreshes the token's time.
                MobileNowAccountManager.getInstance().refreshTokenTime();
                //if select all fleet.
                if (ID_ALL_FLEET.equalsIgnoreCase(customerId)) {
                    currentcardlist = customers.getCards();
                    populate(currentcardlist);
                } else {
                    // A specific customer shows only its vehicles list; a null list leaves the
                    // previous adapter in place, because populate ignores null.
                    currentcardlist = item.vehicles;
                    populate(currentcardlist);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Each call builds a fresh adapter over the given list; null input keeps whatever list is
     * already shown.
     */
    private void populate(List<Card> cards) {
        if (cards != null) {
            cardlistadapter = new CardListAdapter(this,
                    R.layout.account_card_list_item, cards);
            setListAdapter(cardlistadapter);
        }
    }

    /**
     * Each map entry is key to new status. The key is a card name when the profile has no vehicle
     * ids, and a vehicle id otherwise. A probe Card carrying the key and status is passed to the
     * matching CardList helper along with currentcardlist.
     */
    private void onLockcardsSuccess(HashMap<String, String> map) {
        //loop set card's status.
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Card c = new Card();
            String key = iterator.next();
            c.status = map.get(key);
            if (AppProfile.getInstance().hasNoVehID())
            {
                c.name = key;
                CardList.lockByName(currentcardlist, c);
            }
            else
            {
                c.vehId = key;
                CardList.lockByID(currentcardlist, c);
            }
        }
        // Redrawn only when a fleet list exists, so that a null list does not wipe the screen.
        if (currentcardlist != null) {
            populate(currentcardlist);
        }
        showInfo(getResources().getString(R.string.info),
                getResources().getString(R.string.lock_success),null);
    }


    /**
     * Uses the same key convention as the lock path, which is why the unlock reply is parsed by
     * cardNum or vehId at 445.
     */
    private void onUnlockcardsSuccess(HashMap<String, String> map) {
        //loop set card's status.
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Card c = new Card();
            String key = iterator.next();
            c.status = map.get(key);
            if (AppProfile.getInstance().hasNoVehID())
            {
                c.name = key;
                CardList.lockByName(currentcardlist, c);
            }
            else
            {
                c.vehId = key;
                CardList.lockByID(currentcardlist, c);
            }
        }
        if (currentcardlist != null) {
            populate(currentcardlist);
        }
        showInfo(getResources().getString(R.string.info),
                getResources().getString(R.string.unlock_success),null);
    }

    /**
     * Called from a list row's toggle view, whose tag holds that row's Card. A tag that is not a
     * Card, or an action that is disabled for the card's current state, returns without any
     * feedback.
     */
    public void onToggleButton(View v) {

        //Get card object and put it to LockCardActivity

        Object tag = v.getTag();
        if(tag != null && tag instanceof  Card) {
            Card currentCard = (Card)tag;
            if(currentCard.isLocked() && MobileNowAccountManager.getInstance().isUnLockDisabled())
            {
                return;
            }

            if(!currentCard.isLocked() && MobileNowAccountManager.getInstance().isLockDisabled())
            {
                return;
            }

            // Stored so that onActivityResult can resume the lock or unlock after login.
            this.currentCard = currentCard;
            currentSelectedCardId = currentCard.vehId;
            currentSelectedCardNum = currentCard.name;
            // A final copy for the dialog listener, which picks the login request code from the
            // card's state at the time of the tap.
            final boolean locked = currentCard.isLocked();

            // When a login is needed, the request code records whether to unlock or lock
            // afterwards. If the token has expired, it is cleared first and the login opens only
            // after the user dismisses the warning.
            if (MobileNowAccountManager.getInstance().needLogin()) {

                if (MobileNowAccountManager.getInstance().isTokenExpired()) {

                    MobileNowAccountManager.getInstance().clearAccountToken();
                    FlurryLog.addLog("ACTION_ACCOUNT_TOKEN_EXPIRED");
                    showInfo(getResources().getString(R.string.info), getResources().getString(R.string.session_expire_warning), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(CardsActivity.this, AccountLoginActivity.class);
                            if (locked) {
                                CardsActivity.this.startActivityForResult(intent, AccountLoginActivity.REQUEST_UNLOCK_CARD);
                            } else {
                                CardsActivity.this.startActivityForResult(intent, AccountLoginActivity.REQUEST_LOCK_CARD);
                            }
                        }
                    });
                } else {
                    Intent intent = new Intent(CardsActivity.this, AccountLoginActivity.class);
                    if (locked) {
                        CardsActivity.this.startActivityForResult(intent, AccountLoginActivity.REQUEST_UNLOCK_CARD);
                    } else {
                        CardsActivity.this.startActivityForResult(intent, AccountLoginActivity.REQUEST_LOCK_CARD);
                    }

                }
            } else {
                MobileNowAccountManager.getInstance().refreshTokenTime();

                //Unlocked card
                if (currentCard.isLocked()) {
                    unlockCard(currentCard);
                } else {
                    // Locking needs the reason list from the account manager; without it an error
                    // is shown instead of LockCardActivity.
                    if (MobileNowAccountManager.getInstance().getLockReasonList() == null) {
                        showInfo(getResources().getString(R.string.error), Util.getString(R.string.can_not_lock_card), null);
                    } else {
                        lanchLockCardActivit(currentSelectedCardId, currentSelectedCardNum);
                    }
                }
            }
        }
    }

    /**
     * Card from the latest toggle; the unlock resumed after login sends this card.
     */
    private Card currentCard;

    /**
     * Asks for confirmation, then repeats the login check because the session may have lapsed
     * while the dialog was open. When still logged in, it shows progress and sends a one-card
     * unlock request.
     */
    private void unlockCard(final Card c) {

        if(MobileNowAccountManager.getInstance().isUnLockDisabled()){
            return;
        }

        showConfirmation(getResources().getString(R.string.warning),
            getResources().getString(R.string.unlock_confirmation_msg),
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (MobileNowAccountManager.getInstance().needLogin())
                {
                    if (MobileNowAccountManager.getInstance().isTokenExpired())
                    {

                        MobileNowAccountManager.getInstance().clearAccountToken();
                        FlurryLog.addLog("ACTION_ACCOUNT_TOKEN_EXPIRED");
                        showInfo(getResources().getString(R.string.info), getResources().getString(R.string.session_expire_warning), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(CardsActivity.this, AccountLoginActivity.class);
                                CardsActivity.this.startActivityForResult(intent, AccountLoginActivity.REQUEST_UNLOCK_CARD);
                            }
                        });
                    }
                    else
                    {
                        Intent intent = new Intent(CardsActivity.this, AccountLoginActivity.class);
                        CardsActivity.this.startActivityForResult(intent, AccountLoginActivity.REQUEST_UNLOCK_CARD);
                    }

                } else {
                    MobileNowAccountManager.getInstance().refreshTokenTime();
                    showProgress(R.string.processing, false);

                    ArrayList<Card> cards = new ArrayList<Card>();
                    cards.add(c);
                    unlockCard(cards);
                }
            }
        });
    }
    /**
     * Sends the account name and token with the cards; the reply arrives in unlockCardHandler.
     */
    private void unlockCard(List<Card> cards) {
        String accountname = MobileNowAccountManager.getInstance().getAccountName();
        String token = MobileNowAccountManager.getInstance().getAccountToken();
        Proxyer.getInstance().unlockCard(accountname, token, cards,unlockCardHandler);
    }

    /**
     * The customer type lookup reads the currentSelectedCardId field instead of vehId; the two
     * hold the same value on every shown call. The card key sent is the card number or the vehicle
     * id, following the same hasNoVehID rule as the result maps.
     */
    private void lanchLockCardActivit(String vehId, String cardNum) {
        Intent intent = new Intent(this, LockCardActivity.class);
        if (customerlist != null) {
            String cusType = customerlist.getCustomerTypeForCard(currentSelectedCardId);
            if (cusType != null) {
                intent.putExtra("KEY_CUSTOMER_TYPE", cusType);
            }
        }
        if (AppProfile.getInstance().hasNoVehID())
        {
            intent.putExtra("KEY_CARD_ID", cardNum);
        }
        else
        {
            intent.putExtra("KEY_CARD_ID", vehId);
        }

        // The result comes back to onActivityResult under REQUEST_CODE_LOCK_CARDS.
        super.startActivityForResult(intent, REQUEST_CODE_LOCK_CARDS);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Results other than OK are ignored, so cancelling login or the lock screen leaves the
        // list unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_LOCK_CARDS) {
                if (data != null) {

                    // Unchecked cast of the status map that LockCardActivity put in the result; a
                    // missing extra arrives as null here.
                    HashMap<String, String> cardmap = (HashMap<String, String>) data
                            .getSerializableExtra("KEY_LOCK_CARD_LIST");
                    onLockcardsSuccess(cardmap);
                }
            } else if (requestCode == AccountLoginActivity.REQUEST_LOCK_CARD) {
                // After a successful login, the lock resumes with the id and number saved at
                // toggle time.
                lanchLockCardActivit(currentSelectedCardId,currentSelectedCardNum);
            } else if (requestCode == AccountLoginActivity.REQUEST_UNLOCK_CARD) {
                // After a login for unlocking, the saved card is sent straight away, without the
                // confirmation dialog used by unlockCard(Card).
                ArrayList<Card> cards = new ArrayList<Card>();
                cards.add(currentCard);
                unlockCard(cards);
            }
        }
    }

    /**
     * Handles the unlock reply. Both failure paths dismiss the progress indicator and show an
     * error; success parses the status map.
     */
    RequestManager.RequestListener unlockCardHandler = new RequestManager.RequestListener()
    {
        @Override
        public void requestFailed(String responseContent)
        {
            // A transport-level failure shows a generic unlock error, since there is no body to
            // read a message from.
            dismiss();
            FlurryLog.addLog("ACTION_ACCOUNT_UNLOCK_CARD", "RESULT", "FAIL");
            showInfo(getResources().getString(R.string.error),
                    getResources().getString(R.string.unlock_failed),null);
        }

        @Override
        public void requestSuccessed(String responseContent)
        {
            try
            {
                // Expects a body like {"result":{"success":true,"data":[...]}}, or an "error"
                // object with "message" and "code" when success is false.
                JSONObject result = new JSONObject(responseContent);
                JSONObject resultObj = result.getJSONObject("result");

                boolean success = resultObj.getBoolean("success");

                if(success)
                {
                    HashMap<String, String> cardmap = new HashMap<String, String>();
                    // The key field must match how onUnlockcardsSuccess interprets keys: "cardNum"
                    // without vehicle ids, "vehId" otherwise.
                    if (AppProfile.getInstance().hasNoVehID())
                    {
                        cardmap = KeyValuePairParser.parseStringPair(resultObj.getJSONArray("data"), "cardNum", "status");
                    }
                    else
                    {
                        cardmap = KeyValuePairParser.parseStringPair(resultObj.getJSONArray("data"), "vehId", "status");
                    }
                    final HashMap<String, String> finalCardData = cardmap;

                    // The success UI work is posted to the activity's handler, so dismissing
                    // progress and redrawing run on the main thread.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dismiss();
                            FlurryLog.addLog("ACTION_ACCOUNT_UNLOCK_CARD", "RESULT", "SUCCESS");
                            onUnlockcardsSuccess(finalCardData);
                        }
                    });
                }
                else
                {


                    String message;
                    // The server's message is shown when present. An
                    // "error.authentication.invalid" code also clears the token, so the next
                    // toggle forces a login.
                    if (resultObj.has("error"))
                    {
                        JSONObject error = resultObj.getJSONObject("error");
                        message = error.getString("message");

                        String errorCode = error.getString("code");
                        if ("error.authentication.invalid".equalsIgnoreCase(errorCode))
                        {
                            MobileNowAccountManager.getInstance().clearAccountToken();
                        }
                    }
                    else
                    {
                        message = getResources().getString(R.string.unlock_failed);
                    }

                    dismiss();
                    FlurryLog.addLog("ACTION_ACCOUNT_UNLOCK_CARD", "RESULT", "FAIL");
                    showInfo(getResources().getString(R.string.error),
                            message,null);
                }

            }
            catch (Exception e)
            {
                // Any parse problem, such as a missing "result", "success" or "data", ends in the
                // generic unlock error and logs no analytics event.
                dismiss();
                showInfo(getResources().getString(R.string.error),
                        getResources().getString(R.string.unlock_failed),null);
            }
        }

    };
}
