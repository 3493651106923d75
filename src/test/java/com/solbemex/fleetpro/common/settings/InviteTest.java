/*
 * Drives the invitation screen end to end through Robolectric, with its checks made against the
 * invitation server's replies. openInvites signs in with a team, moves the main activity to the
 * team list, selects the invite item from the list's options menu and builds the InviteActivity
 * that this starts. fill, answer and preview then act on that screen: fill edits the invite rows,
 * answer clicks a button and returns the message of the dialog that replies, and preview reads the
 * texts in the preview dialog. The Contacts provider is fed by the static contactEmail, and main
 * must be set by openInvites before teamList runs.
 */
package com.solbemex.fleetpro.common.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.map.AccountListActivity;
import com.solbemex.fleetpro.common.map.TeamMapTest;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.unmclocator.SlideMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invitations of company users: the team list's manager menu → InviteActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /**
     * Read by Contacts at query time, not when the provider is built, so it must be set before the
     * contact picker queries; each run adds a nanoTime suffix so that the address differs between
     * runs.
     */
    static String contactEmail;

    /** The phone's contacts: one person with an email address. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly the caller's projection, so column names and order
            // come from the picker's query.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A row is added only for a two-column projection, with the name first and the email
            // second, so the picker must ask for columns in that order; any other projection gets
            // an empty cursor.
            if (projection.length == 2) {
                cursor.addRow(new Object[] { "Rosa Diaz", contactEmail });
            }
            return cursor;
        }

        /**
         * onCreate returns true so that Robolectric treats the provider as started; the write and
         * type methods below do nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Null until openInvites assigns it; teamList depends on it.
     */
    SlideMainActivity main;

    private AccountListActivity teamList() {
        main.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_TEAMLIST);
        // getNextStartedActivity consumes the intent that the fragment switch just started, and
        // setup runs the list activity through its lifecycle up to resume.
        return Robolectric.buildActivity(AccountListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private InviteActivity openInvites() {
        main = TeamMapTest.signInWithTeam().get();
        AccountListActivity list = teamList();
        // the manager's menu has the invite item
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(AccountListActivity.MENU_INVITE_ACCOUNT);
        // findItem returns null when the item is absent, so this title check fails unless the menu
        // holds the invite item.
        assertEquals(list.getString(R.string.invites), item.getTitle().toString());
        list.onOptionsItemSelected(item);
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Waits for the email template to load, because the preview tests later fill it in.
        TeamMapTest.waitUntil(() -> SettingsManager.getInstance().getEmailInviteTemplate() != null);
        return invite;
    }

    private static View row(InviteActivity invite, int i) {
        // Returns the i-th child of the invite list, or null when there are fewer rows than i + 1.
        return ((LinearLayout) invite.findViewById(R.id.invite_list)).getChildAt(i);
    }

    private static void fill(InviteActivity invite, int i, String ptn, String email) {
        // Adds rows until index i exists, so fill(invite, 2, …) on a one-row list clicks add
        // twice; a row that already exists is overwritten, and "" clears the field.
        while (((LinearLayout) invite.findViewById(R.id.invite_list)).getChildCount() <= i) {
            invite.findViewById(R.id.add_invite).performClick();
        }
        ((EditText) row(invite, i).findViewById(R.id.invite_via_ptn)).setText(ptn);
        ((EditText) row(invite, i).findViewById(R.id.invite_via_email)).setText(email);
    }

    /** Clicks the view and returns the message of the dialog that answers. */
    private static String answer(InviteActivity invite, int id) {
        // The dialog showing before the click is kept so that the wait below only succeeds once a
        // new dialog is showing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        invite.findViewById(id).performClick();
        // A ProgressDialog shown while the request runs is skipped, so the wait ends on the dialog
        // that carries the result.
        TeamMapTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // String.valueOf turns a null message into "null" rather than throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static String preview(int id) {
        View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Returns null when the view is not shown, which lets the tests check that a channel
        // without an address has no preview text.
        return view.findViewById(id).isShown() ? ((TextView) view.findViewById(id)).getText().toString() : null;
    }

    /**
     * Covers the contact picker filling the email, the preview, a successful send, and the invited
     * manager appearing in the team list after the next sync.
     */
    @Test
    public void inviteAManagerByPhoneAndPickedEmail() {
        InviteActivity invite = openInvites();
        contactEmail = "rosa" + System.nanoTime() + "@haulers.example";
        // Registering under ContactsContract.AUTHORITY makes the picker's contact queries reach
        // the Contacts class above.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // The number is "737" plus seven zero-padded digits, for example nanoTime 123456789012345
        // → /1000 = 123456789012 → % 10000000 = 6789012 → "7376789012", which is ten digits.
        String ptn = String.format("737%07d", System.nanoTime() / 1000 % 10000000);
        // The email is left empty here so that the picker is what supplies it.
        fill(invite, 0, ptn, "");

        // the email comes from the contact picker
        row(invite, 0).findViewById(R.id.invite_select_email).performClick();
        // Captures the request that the select button started for a result, so the reply can be
        // matched to it.
        ShadowActivity.IntentForResult pick = shadowOf(invite).getNextStartedActivityForResult();
        EmailContactsActivity contacts = Robolectric.buildActivity(EmailContactsActivity.class, pick.intent).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.country_list);
        // A count of 1 means the single row from Contacts has loaded.
        TeamMapTest.waitUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        // Hands the picker's result intent back to the invite screen as RESULT_OK, in the way the
        // system returns a picked result.
        shadowOf(invite).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
        assertEquals(contactEmail, ((EditText) row(invite, 0).findViewById(R.id.invite_via_email)).getText().toString());
        ((RadioGroup) row(invite, 0).findViewById(R.id.invite_account_type)).check(R.id.type_manager);

        // the preview shows both texts; send creates the user on the stand-in
        answer(invite, R.id.show_preview);
        assertTrue(preview(R.id.invite_message_sms).contains(ptn));
        assertTrue(preview(R.id.invite_message_email).contains(contactEmail));
        assertEquals(invite.getString(R.string.invite_successed), answer(invite, R.id.send_invite));
        // Pressing the positive button of the success dialog is what finishes the invite screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TeamMapTest.waitUntil(invite::isFinishing);
        assertTrue(invite.isFinishing());

        // the next team sync brings the new manager, who shows offline until the first login
        TeamMapTest.signInWithTeam();
        // idOf gives "none" until the synced user list holds the new email, so this waits for that
        // sync.
        TeamMapTest.waitUntil(() -> MemberManager.getInstance().getMember(idOf(contactEmail)) != null);
        User user = MemberManager.getInstance().getUser(Long.parseLong(idOf(contactEmail)));
        assertEquals(ptn, user.getPtn());
        assertTrue(user.isManager());
        // main is still the activity opened in openInvites.
        ListView rows = (ListView) teamList().findViewById(R.id.task_list);
        int seen = 0;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Assumes that adapter row i and MemberManager's member i are the same person.
            String id = MemberManager.getInstance().getMember(i).getUserId();
            if (id.equals(idOf(contactEmail)) || id.equals("1002")) {
                seen++;
                // The invited user shows line_status and hides status, and member "1002" shows the
                // reverse.
                boolean invited = !id.equals("1002");
                View r = rows.getAdapter().getView(i, null, rows);
                assertEquals(invited ? View.VISIBLE : View.GONE, r.findViewById(R.id.line_status).getVisibility());
                assertEquals(invited ? View.GONE : View.VISIBLE, r.findViewById(R.id.status).getVisibility());
            }
        }
        // Two matches are required, so both the invited user and "1002" must be rows in the list.
        assertEquals(2, seen);
    }

    /**
     * A linear scan by email that returns "none" instead of null, so equals calls on the result
     * are safe; Long.parseLong("none") throws, which is why the parse above follows the wait.
     */
    private static String idOf(String email) {
        for (User u : MemberManager.getInstance().loadUserList().getList()) {
            if (email.equals(u.getEmail())) {
                return String.valueOf(u.getId());
            }
        }
        return "none";
    }

    @Test
    public void fieldsAreCheckedHereAndOnTheServer() {
        InviteActivity invite = openInvites();
        // Send and preview both reject a form that only has its blank row.
        assertEquals(invite.getString(R.string.invite_empty), answer(invite, R.id.send_invite));
        assertEquals(invite.getString(R.string.invite_empty), answer(invite, R.id.show_preview));
        // with its only row deleted, the preview asks for input as well
        row(invite, 0).findViewById(R.id.invite_delete).performClick();
        assertEquals(invite.getString(R.string.invite_empty), answer(invite, R.id.show_preview));
        // The delete left no rows, so fill adds a new row 0 first.
        fill(invite, 0, "", "not-an-email");
        // The warning puts the rejected value before the text, with a space between them.
        assertEquals("not-an-email " + invite.getString(R.string.invite_info_warning), answer(invite, R.id.send_invite));
        fill(invite, 0, "12ab", "");
        assertEquals("12ab " + invite.getString(R.string.invite_info_warning), answer(invite, R.id.send_invite));

        // existing, duplicate and (for the server) too short numbers and emails come back in error.details
        String twice = "twice" + System.nanoTime() + "@haulers.example";
        fill(invite, 0, "5125550101", "luis@haulers.example");
        fill(invite, 1, "", twice);
        // This row repeats row 1's email and carries a short number, so one send produces every
        // kind of server detail.
        fill(invite, 2, "5125550", twice);
        String error = answer(invite, R.id.send_invite);
        // The server details come back as JSON arrays joined by spaces, in the order short number,
        // existing number, then emails.
        assertTrue(error, error.startsWith("[\"5125550\"] [\"5125550101\"] [\"luis@haulers.example\",\"" + twice + "\"]"));
        assertTrue(error, error.endsWith(" These accounts can't be added."));
        // After an error the screen stays open so the rows can be corrected.
        assertFalse(invite.isFinishing());
    }

    @Test
    public void previewFillsTheTemplatePlaceholders() {
        InviteActivity invite = openInvites();
        String email = "neo" + System.nanoTime() + "@haulers.example";
        // The row has only an email, so only the email preview should be shown.
        fill(invite, 0, "", email);
        answer(invite, R.id.show_preview);
        String text = preview(R.id.invite_message_email);
        assertTrue(text, text.contains("Dana has added you to Lone Star Haulers"));
        assertTrue(text, text.contains(email + " and the password " + SettingsManager.NEW_LOGIN_PASSWORD));
        // No "${" may remain, which means every template placeholder was replaced.
        assertFalse(text, text.contains("${"));
        assertEquals(null, preview(R.id.invite_message_sms));

        // Overwrites row 0 with a number and clears the email, reversing which preview is shown.
        fill(invite, 0, "5125550199", "");
        answer(invite, R.id.show_preview);
        text = preview(R.id.invite_message_sms);
        assertTrue(text, text.contains("Dana invited you to Lone Star Haulers. Log in with 5125550199 / "
                + SettingsManager.NEW_LOGIN_PASSWORD));
        assertFalse(text, text.contains("${"));
        assertEquals(null, preview(R.id.invite_message_email));
    }
}
