/*
 * Drives the fuel-card account screens end to end under Robolectric against a server holding a
 * seeded account. It covers login, the summary counts, the card and driver lists, locking,
 * unlocking, PIN reset, logout and session expiry, then the rules beneath them: token lifetime,
 * card-name masking, hold date ranges and which status codes count as locked. summary() builds the
 * main activity, selects the fuel-card entry and runs loginFor() when a login screen is requested,
 * and open() follows a summary row to the activity it starts. call(), setStatus() and serverCard()
 * talk to the server directly through Proxyer with the stored name and token. Every dialog read
 * goes through the shared set old, so each expected message is matched once, and tests that change
 * a card on the server restore it in a finally block.
 */
package com.solbemex.fleetpro.common.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.account.model.Card;
import com.solbemex.fleetpro.common.account.model.Driver;
import com.solbemex.fleetpro.common.account.model.LockCardRequestNode;
import com.solbemex.fleetpro.common.account.ui.CardListAdapter;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.unmclocator.SlideMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.solbemex.fleetpro.common.BaseSlideMainActivity.KEY_INTENT_FRAGMENT_INDEX;
import static com.solbemex.fleetpro.common.BaseSlideMainActivity.MENU_ITEM_FUELCARDS;
import static com.solbemex.fleetpro.common.BaseSlideMainActivity.MENU_ITEM_HOME;
import static com.solbemex.fleetpro.common.TeamChatSignUp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fuel-card account (main menu entry 5) against the stand-in's seeded account fleetadmin /
 * cards123: bill groups 100 and 200, cards ...5612, ...5614, ...5621 (locked "L"), ...5631 and
 * drivers 4101, 4102, 4201. A test that changes a card on the server sets it back.
 */
@RunWith(RobolectricTestRunner.class)
public class FuelCardAccountTest {

    /**
     * Full sixteen-digit numbers of two seeded cards: the server and the Card tag hold the full
     * number, while list rows show it masked, as cardsMaskedAndSearchable checks.
     */
    static final String TRUCK14 = "7083050012345614", VAN21 = "7083050012345621";
    /**
     * Singleton holding the login name, domain, token and lock settings; tests read it to see what
     * a login or logout stored, and call() takes the name and token from it.
     */
    static final MobileNowAccountManager ACCOUNT = MobileNowAccountManager.getInstance();

    /** Dialogs already read; dialog() looks only at newer ones. */
    static final Set<Dialog> old = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());

    /**
     * Walks the shown dialogs from newest to oldest and returns the first AlertDialog that is
     * still showing and not yet in old. Progress dialogs are skipped because ProgressDialog
     * extends AlertDialog. Returns null when nothing qualifies.
     */
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && !old.contains(d)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Waits for an unread alert, asserts that one was found, then adds it to old so the next call
     * waits for a different dialog. String.valueOf turns a missing message into the text "null"
     * instead of throwing.
     */
    static String waitForMessage() {
        waitUntil(() -> dialog() != null);
        AlertDialog d = dialog();
        assertNotNull("no dialog", d);
        old.add(d);
        return String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Clicks the button on the last shown dialog whether or not it is in old, so this call must
     * follow the waitForMessage() that read that dialog. The idle runs the click handler before
     * the test continues.
     */
    static void press(int button) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        ((AlertDialog) shown.get(shown.size() - 1)).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        // Works for EditText too, since it extends TextView, which is how the prefilled account
        // field is read.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String counts(View v) {
        // Gives the cards count and the drivers count separated by a space, so the seeded totals
        // read "4 3".
        return text(v, R.id.cardsvalue) + " " + text(v, R.id.driversvalue);
    }

    /** Types into the login screen the intent opens, presses Login and waits for the reply. */
    static AccountLoginActivity login(Intent intent, String name, String password) {
        // setup() runs create, start and resume, so the fields found below exist before any text
        // is typed.
        AccountLoginActivity la = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup().get();
        ((EditText) la.findViewById(R.id.account)).setText(name);
        ((EditText) la.findViewById(R.id.password)).setText(password);
        // Marks every dialog shown so far as read, so the wait below and the caller's
        // waitForMessage() react only to a message caused by this attempt.
        old.addAll(ShadowDialog.getShownDialogs());
        la.findViewById(R.id.login_btn).performClick();
        // The attempt ends either when the activity finishes (accepted) or when a new dialog
        // appears (rejected); the caller checks which.
        waitUntil(() -> la.isFinishing() || dialog() != null);
        return la;
    }

    /** Answers the login the host asked for with the seeded account and hands the result back. */
    static void loginFor(Activity host) {
        // Takes the pending start-for-result, which removes it from the shadow's queue, and checks
        // that it targets the login screen.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(AccountLoginActivity.class.getName(), intent.getComponent().getClassName());
        // Drains the plain started-activity records, so later peeks (in open() or after a second
        // login) see only screens started from here on.
        while (shadowOf(host).getNextStartedActivity() != null) {
            // screens started so far are not looked at again
        }
        // The seeded credentials; the assertion below requires the login to succeed.
        AccountLoginActivity la = login(intent, "fleetadmin", "cards123");
        assertTrue(la.isFinishing());
        // Hands the login's result intent to the host as RESULT_OK under the original request, as
        // the framework does on finish, then idles so the host's result handler runs.
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, shadowOf(la).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View summaryView(SlideMainActivity main) {
        // The summary is whatever fragment fills the main activity's content frame once the
        // fuel-card entry is selected.
        return main.getSupportFragmentManager().findFragmentById(com.solbemex.unmclocator.R.id.content_frame).getView();
    }

    /** Opens menu entry 5, logs in if asked and waits for the summary. */
    static SlideMainActivity summary() {
        // A fresh main activity is built on every call.
        SlideMainActivity main = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        main.onFragmentChanged(MENU_ITEM_FUELCARDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Peeks rather than takes, so the request stays queued for loginFor(). No request is
        // pending when a usable token is already stored.
        if (shadowOf(main).peekNextStartedActivityForResult() != null) {
            loginFor(main);
        }
        // The summary counts as loaded once the cards count text is non-empty.
        waitUntil(() -> text(summaryView(main), R.id.cardsvalue).length() > 0);
        return main;
    }

    /** Presses a summary row and opens the screen it starts. */
    static <T extends Activity> T open(SlideMainActivity main, int row, Class<T> screen) {
        // Pressing the row may first need a server round trip, hence the wait for a started
        // activity.
        summaryView(main).findViewById(row).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Takes the record, leaving nothing queued for the next open().
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the screen with the very intent the row sent, so its extras (such as a chosen
        // bill group) reach the screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Idles first so the list lays out rows after any adapter change. getChildAt returns null past
     * the last laid-out row, which ends the loop in cardSwitch().
     */
    static View row(ListView list, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i);
    }

    /**
     * Matches on the Card in the switch's tag by full number, because the visible name is masked.
     * Throws when no laid-out row carries the number.
     */
    static View cardSwitch(CardsActivity ca, String number) {
        for (int i = 0; row(ca.getListView(), i) != null; i++) {
            View s = row(ca.getListView(), i).findViewById(R.id.active);
            if (number.equals(((Card) s.getTag()).name)) {
                return s;
            }
        }
        throw new AssertionError("no row for card " + number);
    }

    /** Sends lock, unlock or (with null) getCards with the stored account; returns the result. */
    @SuppressWarnings("unchecked")
    static JSONObject call(List<?> cards) throws Exception {
        // Capacity one, as exactly one callback is expected per request.
        BlockingQueue<String> reply = new ArrayBlockingQueue<String>(1);
        RequestManager.RequestListener l = new RequestManager.RequestListener() {
            public void requestSuccessed(String response) {
                reply.add(response);
            }

            public void requestFailed(String error) {
                // A failure becomes a result with success false and the error text, so the
                // assertion below fails showing that text instead of waiting out the timeout.
                reply.add("{\"result\":{\"success\":false,\"failed\":\"" + error + "\"}}");
            }
        };
        String name = ACCOUNT.getAccountName(), token = ACCOUNT.getAccountToken();
        // null selects getCards; a list starting with a Card selects unlock; any other list is
        // sent as lock nodes. An empty list throws on get(0).
        if (cards == null) {
            Proxyer.getInstance().getCards(name, token, null, l);
        } else if (cards.get(0) instanceof Card) {
            Proxyer.getInstance().unlockCard(name, token, (List<Card>) cards, l);
        } else {
            Proxyer.getInstance().lockCard(name, token, (List<LockCardRequestNode>) cards, l);
        }
        // Waits at most 30 s for the reply, then unwraps its result object.
        JSONObject result = new JSONObject(reply.poll(30, TimeUnit.SECONDS)).getJSONObject("result");
        assertTrue(result.toString(), result.getBoolean("success"));
        return result;
    }

    /** Sets a card's status on the server: "A" unlocks it, another code locks it. */
    static void setStatus(String number, String code) throws Exception {
        // Builds both a Card and a lock node with the same number, and the code decides which is
        // sent. For example, setStatus(VAN21, "L") sends a lock node with status L, while
        // setStatus(TRUCK14, "A") sends the Card as an unlock.
        Card c = new Card();
        LockCardRequestNode n = new LockCardRequestNode();
        c.name = n.cardNum = number;
        n.status = code;
        call("A".equals(code) ? Arrays.asList(c) : Arrays.asList(n));
    }

    static JSONObject serverCard(String number) throws Exception {
        // Re-reads every card through getCards and searches each customer's vehicles array by full
        // number; the first match is returned.
        JSONArray customers = call(null).getJSONObject("data").getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            JSONArray cards = customers.getJSONObject(i).getJSONArray("vehicles");
            for (int j = 0; j < cards.length(); j++) {
                if (number.equals(cards.getJSONObject(j).getString("name"))) {
                    return cards.getJSONObject(j);
                }
            }
        }
        throw new AssertionError("no card " + number + " on the server");
    }

    // ---- the screens ------------------------------------------------------------------------

    @Test
    public void login_messagesThenSuccess_backGoesHome() {
        // With no token stored, selecting the entry leaves the summary invisible and requests the
        // login screen.
        SlideMainActivity main = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        main.onFragmentChanged(MENU_ITEM_FUELCARDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, summaryView(main).getVisibility());
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AccountLoginActivity.class.getName(), intent.getComponent().getClassName());

        // Three rejected attempts follow: an empty name, a short password, and a wrong password
        // made unique with nanoTime so it can never match the seeded one. Each leaves the login
        // screen open.
        AccountLoginActivity la = login(intent, "", "cards123");
        assertEquals(la.getString(R.string.empty_account), waitForMessage());
        la = login(intent, "fleetadmin", "ab");
        assertEquals(la.getString(R.string.invalid_password), waitForMessage());
        la = login(intent, "fleetadmin", "wrong-" + System.nanoTime());
        assertEquals("The user name or password is incorrect.", waitForMessage());
        assertFalse(la.isFinishing());
        // A rejected login stores no token.
        assertNull(ACCOUNT.getAccountToken());

        // A name with a prefix before a backslash is split: the prefix becomes the domain and the
        // rest the account name.
        la = login(intent, "UNMC\\fleetadmin", "cards123");
        assertTrue(la.isFinishing());
        assertNotNull(ACCOUNT.getAccountToken());
        assertEquals("fleetadmin", ACCOUNT.getAccountName());
        assertEquals("UNMC", ACCOUNT.getDomain());
        // Token lifetime stored at login: 1800 * 1000 ms, i.e. 30 minutes, which
        // tokenExpiresAfterItsTimeAndEachActionRenewsIt works against.
        assertEquals(Long.valueOf(1800 * 1000L), DataManager.getInstance().get("KYE_ACCOUNT_TOKEN_TTL"));
        // The lock reasons and the three lock, unlock and reset flags arrive with the login reply.
        assertEquals(3, ACCOUNT.getLockReasonList().reasons.size());
        assertFalse(ACCOUNT.isLockDisabled() || ACCOUNT.isUnLockDisabled() || ACCOUNT.isDisableResetDriverId());
        assertFalse(ACCOUNT.needLogin());
        // Only after the result is delivered does the summary become visible and load its counts.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(la).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, summaryView(main).getVisibility());
        assertEquals("4 3", counts(summaryView(main)));

        // Built without an intent after a successful login, the login screen prefills the stored
        // name, and back starts the main activity at the home entry.
        AccountLoginActivity again = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        assertEquals("fleetadmin", text(again.getWindow().getDecorView(), R.id.account));
        again.onBackPressed();
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(SlideMainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(MENU_ITEM_HOME, home.getIntExtra(KEY_INTENT_FRAGMENT_INDEX, -1));
    }

    @Test
    public void summaryCountsPerBillGroup() {
        View v = summaryView(summary());
        Spinner groups = (Spinner) v.findViewById(R.id.billgroupspinner);
        // An "all" entry plus two bill groups.
        assertEquals(3, groups.getCount());
        assertEquals(v.getContext().getString(R.string.all_bill_group), groups.getItemAtPosition(0).toString());
        assertEquals("Austin Fleet", groups.getItemAtPosition(1).toString());
        assertEquals("4 3", counts(v));
        groups.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Per-group counts add up to the totals: 3 + 1 cards and 2 + 1 drivers give "4 3".
        assertEquals("3 2", counts(v));
        groups.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 1", counts(v));
        // The invoices row stays hidden while the app profile has invoices off.
        assertEquals(View.GONE, v.findViewById(R.id.invoices).getVisibility());
    }

    @Test
    public void cardsMaskedAndSearchable() {
        CardsActivity ca = open(summary(), R.id.cards, CardsActivity.class);
        ListView list = ca.getListView();
        // The masked name keeps the first four and last four digits.
        assertEquals(4, list.getCount());
        assertEquals("7083XXXXXXXX5612", text(row(list, 0), R.id.name));
        assertEquals("Truck 12 - F-150", text(row(list, 0), R.id.description));
        ((EditText) ca.findViewById(R.id.search)).setText("SPRINTER ");
        // The test expects the search to match the description with different case and a trailing
        // space.
        assertEquals(1, list.getCount());
        assertEquals("7083XXXXXXXX5614", text(row(list, 0), R.id.name));

        Spinner fleets = (Spinner) ca.findViewById(R.id.fleetspinner);
        assertEquals(ca.getString(R.string.all_fleet), fleets.getItemAtPosition(0).toString());
        // Index 2 selects the second fleet, since index 0 is the "all" entry.
        fleets.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lone Star Haulers - Gulf", fleets.getSelectedItem().toString());
        assertEquals(1, list.getCount());
        assertEquals("7083XXXXXXXX5631", text(row(list, 0), R.id.name));
    }

    @Test
    public void lockACardWithAHoldRange() throws Exception {
        SlideMainActivity main = summary();
        // Forces the card active first, so its switch opens the lock screen rather than an unlock
        // prompt. The finally block leaves it active again.
        setStatus(TRUCK14, "A");
        try {
            CardsActivity ca = open(main, R.id.cards, CardsActivity.class);
            cardSwitch(ca, TRUCK14).performClick();
            // Pressing an active card's switch starts LockCardActivity for a result, carrying the
            // full number as KEY_CARD_ID.
            Intent intent = shadowOf(ca).getNextStartedActivityForResult().intent;
            assertEquals(TRUCK14, intent.getStringExtra(LockCardActivity.KEY_CARD_ID));
            LockCardActivity lock = Robolectric.buildActivity(LockCardActivity.class, intent).setup().get();
            RadioGroup reasons = (RadioGroup) lock.findViewById(R.id.reasonsRadioGroup);
            assertEquals(3, reasons.getChildCount());
            View submit = lock.findViewById(R.id.submit_btn);
            // Submitting with no reason checked shows a message, and positive dismisses it.
            submit.performClick();
            assertEquals(lock.getString(R.string.lock_reason_not_provide), waitForMessage());
            press(BUTTON_POSITIVE);

            // The third reason is the temporary hold, and only it shows the date range.
            RadioButton hold = (RadioButton) reasons.getChildAt(2);
            assertEquals("Temporary hold", hold.getText().toString());
            hold.setChecked(true);
            assertEquals(View.VISIBLE, lock.findViewById(R.id.daterange).getVisibility());
            EditText from = (EditText) lock.findViewById(R.id.from), to = (EditText) lock.findViewById(R.id.to);
            from.setText("2030-05-10");
            // Submitting with only the start date filled gives the empty-range message.
            submit.performClick();
            assertEquals(lock.getString(R.string.empty_date_range), waitForMessage());
            to.setText("2030-05-01");
            // An end date before the start gives the range error.
            submit.performClick();
            assertEquals(lock.getString(R.string.error_date_range), waitForMessage());
            to.setText("2030-05-20");
            // A valid range reaches the confirmation, and positive sends the lock and finishes the
            // screen.
            submit.performClick();
            assertEquals(lock.getString(R.string.lock_confirmation_msg), waitForMessage());
            press(BUTTON_POSITIVE);
            waitUntil(lock::isFinishing);
            assertTrue(lock.isFinishing());

            // The list screen receives the result, shows the success message and sets the row's
            // Card to status T. The server then reports T and a hold start in the typed year.
            shadowOf(ca).receiveResult(intent, Activity.RESULT_OK, shadowOf(lock).getResultIntent());
            assertEquals(ca.getString(R.string.lock_success), waitForMessage());
            assertEquals("T", ((Card) cardSwitch(ca, TRUCK14).getTag()).status);
            JSONObject onServer = serverCard(TRUCK14);
            assertEquals("T", onServer.getString("status"));
            assertTrue(onServer.getString("holdStart").contains("2030"));
        } finally {
            setStatus(TRUCK14, "A");
        }
    }

    @Test
    public void unlockALockedCard() throws Exception {
        SlideMainActivity main = summary();
        // Locks the card first and locks it again afterwards, since the seed has it locked.
        setStatus(VAN21, "L");
        try {
            CardsActivity ca = open(main, R.id.cards, CardsActivity.class);
            cardSwitch(ca, VAN21).performClick();
            // A locked card's switch asks for confirmation in the list itself; no lock screen
            // opens.
            assertEquals(ca.getString(R.string.unlock_confirmation_msg), waitForMessage());
            press(BUTTON_POSITIVE);
            assertEquals(ca.getString(R.string.unlock_success), waitForMessage());
            // Status A on both the row's Card and the server shows the unlock went through.
            assertEquals("A", ((Card) cardSwitch(ca, VAN21).getTag()).status);
            assertEquals("A", serverCard(VAN21).getString("status"));
        } finally {
            setStatus(VAN21, "L");
        }
    }

    @Test
    public void driversSearchAndPinReset() {
        DriversActivity da = open(summary(), R.id.drivers, DriversActivity.class);
        ListView list = da.getListView();
        // All three seeded drivers are listed before the search.
        assertEquals(3, list.getCount());
        ((EditText) da.findViewById(R.id.search)).setText("mia");
        // The test expects a lowercase search to match a capitalised name.
        assertEquals(1, list.getCount());
        assertEquals("Mia Chen", text(row(list, 0), R.id.description));
        assertEquals("D4102", text(row(list, 0), R.id.driverid));
        // Reset asks for confirmation, sends the reset and shows success.
        row(list, 0).findViewById(R.id.reset).performClick();
        assertEquals(da.getString(R.string.reset_driverid_confirmation_msg), waitForMessage());
        press(BUTTON_POSITIVE);
        assertEquals(da.getString(R.string.reset_success), waitForMessage());
        for (int i = 0; i < list.getCount(); i++) {
            // Finds driver 4102 by id rather than by row, then expects a four-digit id where the
            // prefixed one was shown.
            if (((Driver) list.getItemAtPosition(i)).id == 4102) {
                assertTrue(text(row(list, i), R.id.driverid).matches("\\d{4}"));
                return;
            }
        }
        throw new AssertionError("Mia Chen is no longer listed");
    }

    @Test
    public void logoutOnEachScreen_tokenRefusedByTheServer() {
        SlideMainActivity main = summary();
        // Logout from the main menu clears the token and switches to the home entry, so
        // re-entering the fuel-card entry asks for the login.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ACCOUNT.getAccountToken());
        assertTrue(main.isCurrentFragment(MENU_ITEM_HOME));
        main.onFragmentChanged(MENU_ITEM_FUELCARDS);
        shadowOf(Looper.getMainLooper()).idle();
        loginFor(main);

        for (Class<? extends Activity> screen : Arrays.asList(CardsActivity.class, DriversActivity.class,
                LockCardActivity.class, InvoicesActivity.class)) {
            // Each screen gets a fresh token so it opens. Logout from its menu must clear the
            // token and start the main activity.
            ACCOUNT.saveAccountToken("t" + System.nanoTime(), 60000);
            Activity a = Robolectric.buildActivity(screen).setup().get();
            shadowOf(a).clickMenuItem(R.id.action_logout);
            assertNull(screen.getName(), ACCOUNT.getAccountToken());
            assertEquals(SlideMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        // A token the server no longer knows: the cards row asks for the login, then opens the cards.
        ACCOUNT.saveAccountToken("stale-" + System.nanoTime(), 60000);
        // The server refuses the stale token: the cards row shows the expired message and clears
        // the token, and after a new login the cards screen opens.
        summaryView(main).findViewById(R.id.cards).performClick();
        assertEquals("Your sign-in has expired. Please sign in again.", waitForMessage());
        assertNull(ACCOUNT.getAccountToken());
        press(BUTTON_POSITIVE);
        loginFor(main);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(CardsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountMainAndInvoicesOpen() {
        // Used on its own, the account main screen also requests the login and then shows the same
        // counts.
        Activity am = Robolectric.buildActivity(AccountMainActivity.class).setup().get();
        loginFor(am);
        assertEquals("4 3", counts(am.getWindow().getDecorView()));
        assertEquals(View.GONE, am.findViewById(R.id.invoices).getVisibility());
        shadowOf(am).clickMenuItem(R.id.action_logout);
        // Logout finishes this screen and leaves a login required.
        assertTrue(am.isFinishing() && ACCOUNT.needLogin());

        // A profile with invoices shows the row, which opens the chosen bill group's balance.
        AppProfile.getInstance().setInvoiceAvaialble(true);
        // The finally block turns invoices off again for the profile singleton.
        try {
            SlideMainActivity main = summary();
            View v = summaryView(main);
            assertEquals(View.VISIBLE, v.findViewById(R.id.invoices).getVisibility());
            ((Spinner) v.findViewById(R.id.billgroupspinner)).setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            // With the first bill group chosen, the invoices screen shows its account number,
            // current balance and available credit.
            View w = open(main, R.id.invoices, InvoicesActivity.class).getWindow().getDecorView();
            assertEquals("UN-88001 $1842.37 $8157.63",
                    text(w, R.id.accountno) + " " + text(w, R.id.currentBalance) + " " + text(w, R.id.availableCredit));
            // a group further down the list stays chosen on the invoices screen
            ((Spinner) v.findViewById(R.id.billgroupspinner)).setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            // A second open with the second group chosen must show that group selected in the
            // invoices spinner.
            Activity houston = open(main, R.id.invoices, InvoicesActivity.class);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Houston Fleet", ((Spinner) houston.findViewById(R.id.invoicespinner)).getSelectedItem().toString());
        } finally {
            AppProfile.getInstance().setInvoiceAvaialble(false);
        }
    }

    @Test
    public void aRefusedSummaryOpensTheLoginAndItsCancelShowsTheScreenAgain() {
        SlideMainActivity main = summary();
        // A token the server does not know makes re-selecting the entry show a message ending in
        // the relogin text. After positive, the login screen is requested.
        ACCOUNT.saveAccountToken("stale-" + System.nanoTime(), 60000);
        main.onFragmentChanged(MENU_ITEM_FUELCARDS);
        assertTrue(waitForMessage().endsWith("You need login again!"));
        press(BUTTON_POSITIVE);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AccountLoginActivity.class.getName(), intent.getComponent().getClassName());
        // Cancelling the login still leaves the summary visible.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, summaryView(main).getVisibility());
    }

    // ---- the rules they rest on -------------------------------------------------------------

    @Test
    public void tokenExpiresAfterItsTimeAndEachActionRenewsIt() {
        // A login is required at the start of this test.
        assertTrue(ACCOUNT.needLogin());
        SlideMainActivity main = summary();
        long now = System.currentTimeMillis();
        // Sets the token's base to 29 minutes ago: 1,740,000 ms is under the 1,800,000 ms
        // lifetime, so it is still valid.
        DataManager.getInstance().put("KYE_ACCOUNT_TOKEN_BASE", Long.valueOf(now - 29 * 60 * 1000L));
        assertFalse(ACCOUNT.isTokenExpired());
        ((Spinner) summaryView(main).findViewById(R.id.billgroupspinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Changing the bill group counts as an action and resets the base to the current time.
        assertTrue((Long) DataManager.getInstance().get("KYE_ACCOUNT_TOKEN_BASE") >= now);

        // 31 minutes idle: the cards row warns, drops the token (not the name) and asks for the login.
        DataManager.getInstance().put("KYE_ACCOUNT_TOKEN_BASE", Long.valueOf(now - 31 * 60 * 1000L));
        assertTrue(ACCOUNT.isTokenExpired() && ACCOUNT.needLogin());
        summaryView(main).findViewById(R.id.cards).performClick();
        assertEquals(main.getString(R.string.session_expire_warning), waitForMessage());
        assertNull(ACCOUNT.getAccountToken());
        // Expiry drops only the token; the name stays for the next login.
        assertEquals("fleetadmin", ACCOUNT.getAccountName());
        press(BUTTON_POSITIVE);
        assertEquals(AccountLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void cardNamesKeepOnlyTheirFirstAndLastFour() {
        // A bare Activity serves as the adapter's context.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ACCOUNT.saveLockReasonList("{\"reasons\":[]}");
        List<Card> cards = new ArrayList<Card>();
        for (String name : new String[] {"1234567890123456", "12345678", "123456789"}) {
            Card c = new Card();
            c.name = c.vehId = name;
            c.status = "A";
            cards.add(c);
        }
        CardListAdapter adapter = new CardListAdapter(a, R.layout.account_card_list_item, cards);
        // 16 digits keep 4 + 4 around eight X's, 8 digits leave nothing to mask, and 9 digits give
        // a single X.
        assertEquals("1234XXXXXXXX3456", text(adapter.getView(0, null, null), R.id.name));
        assertEquals("12345678", text(adapter.getView(1, null, null), R.id.name));
        assertEquals("1234X6789", text(adapter.getView(2, null, null), R.id.name));
        // With parsing off, the full number shows; the finally block turns parsing on again.
        AppProfile.getInstance().setCardNameNeedParse(false);
        try {
            assertEquals("1234567890123456", text(adapter.getView(0, null, null), R.id.name));
        } finally {
            AppProfile.getInstance().setCardNameNeedParse(true);
        }
    }

    @Test
    public void onlyTheHoldCodeAsksForAValidDateRange() {
        SlideMainActivity main = summary();
        // Opens the lock screen directly with a card id, not through the card list.
        LockCardActivity lock = Robolectric.buildActivity(LockCardActivity.class,
                new Intent(main, LockCardActivity.class).putExtra(LockCardActivity.KEY_CARD_ID, TRUCK14)).setup().get();
        RadioGroup reasons = (RadioGroup) lock.findViewById(R.id.reasonsRadioGroup);
        View range = lock.findViewById(R.id.daterange), submit = lock.findViewById(R.id.submit_btn);
        ((RadioButton) reasons.getChildAt(2)).setChecked(true);
        assertEquals(View.VISIBLE, range.getVisibility());
        ((EditText) lock.findViewById(R.id.from)).setText("05/01/2030");
        ((EditText) lock.findViewById(R.id.to)).setText("2030-05-02");
        // A start date not in year-month-day form gives the range error.
        submit.performClick();
        assertEquals(lock.getString(R.string.error_date_range), waitForMessage());
        ((EditText) lock.findViewById(R.id.from)).setText("2030-05-02");
        // Equal start and end dates pass the check, so a one-day range is allowed. Negative then
        // closes the confirmation without locking.
        submit.performClick();
        assertEquals(lock.getString(R.string.lock_confirmation_msg), waitForMessage());
        press(BUTTON_NEGATIVE);

        // The first two reasons hide the range and reach the confirmation even with the end date
        // cleared.
        for (int i = 0; i < 2; i++) {
            ((RadioButton) reasons.getChildAt(i)).setChecked(true);
            assertEquals(View.GONE, range.getVisibility());
            ((EditText) lock.findViewById(R.id.to)).setText("");
            submit.performClick();
            assertEquals(lock.getString(R.string.lock_confirmation_msg), waitForMessage());
            press(BUTTON_NEGATIVE);
        }
    }

    @Test
    public void onlyAnActiveStatusCountsAsUnlocked() {
        // Only case variants of "A" and "ACTIVE" count as unlocked. Every other code, including
        // empty and null, counts as locked. The status doubles as the assertion message.
        String[][] statuses = {{"A", "a", "ACTIVE", "Active"}, {"L", "S", "T", "", null}};
        for (int locked = 0; locked < 2; locked++) {
            for (String s : statuses[locked]) {
                Card c = new Card();
                c.status = s;
                assertEquals(s, locked == 1, c.isLocked());
            }
        }
    }
}
