/*
 * Drives team chat's contact and group screens under Robolectric while network threads answer the
 * requests, signing users in or up through TeamChatSignUp. Shared steps are helpers. waitUntil
 * pumps the main looper and polls a condition, and contacts opens the main activity on the
 * team-chat entry. rows, members and requests read list adapters; menu clicks an item and builds
 * the screen it starts. The static main and chat controllers carry those screens between helpers
 * and tests. The last two tests feed JSON straight into MemberManager and GroupManager merges and
 * check the group form's errors and a failed leave.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.TeamChatSignUp;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.settings.UpdateActivity;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.teamchat.talk.ChatActivity;
import com.solbemex.fleetpro.common.type.NetworkListener;
import com.solbemex.fleetpro.common.util.Util;
import com.solbemex.unmclocator.SlideMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Team chat's contacts and groups (menu entry 4) against the stand-in: the sync, adding contacts
 * and answering requests, creating and editing groups, the own profile; then the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamChatContactsTest {

    /**
     * The condition type for waitUntil, so tests can pass lambdas.
     */
    interface Cond {
        boolean ok();
    }

    /**
     * contacts() sets main for each test; chat is set only by tests that open a chat screen.
     */
    static ActivityController<SlideMainActivity> main;
    static ActivityController<ChatActivity> chat;

    @After
    public void leaveChat() {
        // A chat that stays "visible" keeps refreshing from later syncs.
        if (chat != null) {
            chat.pause();
            chat = null;
        }
    }

    /** Runs the main looper until c holds, while the network threads answer; at most 15 s. */
    static void waitUntil(Cond c) {
        // 300 rounds of a 50 ms sleep give the 15 s limit. On timeout the loop returns quietly, so
        // the caller's next assertion reports the failure. Idling comes first so work posted to
        // the main thread is done before the check.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (c.ok()) {
                    return;
                }
                Thread.sleep(50);
            } catch (RuntimeException e) {
                // a list that a network thread is rebuilding, read half-way: not yet
            } catch (InterruptedException e) {
                // An interrupt stops the wait at once.
                return;
            }
        }
    }

    /** Waits for a request sent here for a test's own setup. */
    static class Done extends NetworkListener {
        /**
         * volatile so the wait loop sees a write made by whichever thread runs the callback.
         */
        volatile boolean done;

        public void onSuccessed(String method, JSONObject item) {
            done = true;
        }

        /**
         * A failure leaves done false, so await runs out its 15 s.
         */
        public void onFailed(String method, String error) {
        }

        void await() {
            waitUntil(() -> done);
        }
    }

    static Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is still showing; otherwise the result is null.
        return d != null && d.isShowing() ? d : null;
    }

    static boolean busy() {
        // A ProgressDialog on screen marks a request in flight; with no dialog this is false.
        return shown() instanceof ProgressDialog;
    }

    /** The message of the alert on screen. */
    static String alert() {
        // ProgressDialog is itself an AlertDialog, so the !busy() test is what keeps a spinner
        // from being read as the alert.
        waitUntil(() -> shown() instanceof AlertDialog && !busy());
        return String.valueOf(shadowOf((AlertDialog) shown()).getMessage());
    }

    static void yes() {
        ((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the team-chat entry of the main menu and waits for the first sync. */
    static SlideMainActivity contacts() {
        // setup() runs create, start and resume; the fragment change then starts the sync. If no
        // progress dialog ever shows, the wait ends at once.
        main = Robolectric.buildActivity(SlideMainActivity.class).setup();
        main.get().onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_TEAMCHAT);
        waitUntil(() -> !busy());
        return main.get();
    }

    /** Back on the contacts screen after another screen. */
    static List<String> back() {
        // The pause and resume cycle is what the tests expect to reload the rows.
        main.pause().resume();
        return rows(main.get());
    }

    static List<String> rows(Activity a) {
        // Section headers such as "Groups" and "Members" are items of the adapter too, so they
        // appear among the rows.
        ListAdapter ad = ((ListView) a.findViewById(R.id.contacts_list)).getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < ad.getCount(); i++) {
            out.add(((ContactListAdapter.ItemObject) ad.getItem(i)).getName());
        }
        return out;
    }

    static Intent tap(Activity a, String row) {
        ((ListView) a.findViewById(R.id.contacts_list)).performItemClick(null, rows(a).indexOf(row), 0);
        // Returns, and consumes, the intent of the screen the tap started.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The contacts screen's menu item id opens its screen. */
    static <T extends Activity> T menu(int id, Class<T> screen) {
        // Fails unless the item was handled and started exactly this screen; the screen is then
        // built from that same intent.
        assertTrue(shadowOf(main.get()).clickMenuItem(id));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Rows of a member list (name views), tapping those named in pick. */
    static List<String> members(Activity a, String... pick) {
        ListView list = (ListView) a.findViewById(R.id.member_list);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is a fresh view with no recycled one, clicked while it is read, so picking
            // goes through the row's own click handler.
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            out.add(name);
            if (Arrays.asList(pick).contains(name)) {
                row.performClick();
            }
        }
        return out;
    }

    /** Rows of the add-contact screen: titles, and "name:state" for requests. */
    static List<String> requests(AddFriendActivity a) {
        ListView list = (ListView) a.findViewById(R.id.approve_list);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // A visible title marks a section header. Any other row gives its name plus "answer"
            // when the accept and reject buttons show, or else its status text, for example
            // "Bea:Pending".
            out.add(v.findViewById(R.id.request_title).getVisibility() == View.VISIBLE
                    ? ((TextView) v.findViewById(R.id.request_title)).getText().toString()
                    : ((TextView) v.findViewById(R.id.request_name)).getText() + ":"
                    + (v.findViewById(R.id.action_layout).getVisibility() == View.VISIBLE ? "answer"
                    : ((TextView) v.findViewById(R.id.status_text)).getText()));
        }
        return out;
    }

    /** Signs a new user up (unique email and phone); returns what signs them in again. */
    static String[] newUser(String name) {
        long n = System.nanoTime();
        // The email is the lowercased name plus nanoTime. The phone is "7" plus the last nine
        // digits of nanoTime, zero-padded; n ending in 42 gives "7000000042".
        String[] user = {name, name.toLowerCase() + n + "@example.test", "pw" + name, "7" + String.format("%09d", n % 1000000000L)};
        signIn(user);
        return user;
    }

    static void signIn(String[] user) {
        // Signing in again goes through signUp with the same four values.
        TeamChatSignUp.signUp(user[0], user[1], user[2], user[3]);
    }

    static void request(AddFriendActivity add, String email) {
        ((EditText) add.findViewById(R.id.friend_account)).setText(email);
        add.findViewById(R.id.friend_add).performClick();
    }

    @Test
    public void syncFillsGroupsAndMembersAndRowsOpenChats() {
        TeamChatSignUp.signIn("dana");
        SlideMainActivity screen = contacts();
        List<String> rows = rows(screen);
        // Rows start with the groups header and the group, then after the members header come the
        // self row and the two contacts. Member 0 is the signed-in user, id 1001.
        assertEquals(Arrays.asList("Groups", "Dispatch"), rows.subList(0, 2));
        int members = rows.indexOf("Members");
        assertEquals(Arrays.asList("Me (notes to self)", "Luis", "Mia"), rows.subList(members + 1, members + 4));
        assertEquals("1001", MemberManager.getInstance().getMember(0).getUserId());

        Intent talk = tap(screen, "Luis");
        assertEquals(ChatActivity.class.getName(), talk.getComponent().getClassName());
        // Tapping a member row sends SELECT_GROUP false and makes that member current. A group row
        // sends true and makes the group current.
        assertFalse(talk.getBooleanExtra("SELECT_GROUP", true));
        assertEquals("Luis", MemberManager.getInstance().getCurMember().getName());
        talk = tap(screen, "Dispatch");
        assertTrue(talk.getBooleanExtra("SELECT_GROUP", false));
        assertEquals("Dispatch", GroupManager.getInstance().getCurtGroup().getName());

        // The dialog from the first sync is kept, so the check can prove the refresh showed its
        // own new progress dialog and left the rows unchanged.
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_refresh));
        waitUntil(() -> !busy());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog() != first);
        assertEquals(rows, rows(screen));
    }

    @Test
    public void addContactThenTheOthersAcceptAndReject() throws InterruptedException {
        String[] bea = newUser("Bea");
        String[] cal = newUser("Cal");
        String[] ann = newUser("Ann");
        contacts();
        AddFriendActivity add = menu(R.id.action_addcontact, AddFriendActivity.class);
        String nobody = "nobody" + System.nanoTime() + "@example.test";
        request(add, nobody);
        // An email with no account behind it brings up the invite alert. Confirming starts an
        // intent that wraps the mail intent in EXTRA_INTENT, addressed to that email.
        assertEquals(add.getString(R.string.invite_others), alert());
        yes();
        Intent mail = shadowOf(add).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(nobody, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        request(add, bea[1]);
        // The first request adds the header and Bea's row, making two.
        waitUntil(() -> requests(add).size() == 2);
        request(add, cal[1]);
        // The reply arrives on a network thread; the rows change only once the main thread runs.
        for (int i = 0; i < 100 && MemberManager.getInstance().getInvitedList().size() < 2; i++) {
            Thread.sleep(50);
        }
        // The extra wait lets a late reply land. If the rows still number two, it is the main
        // looper, not time, that updates them.
        Thread.sleep(300);
        assertEquals(2, requests(add).size());
        waitUntil(() -> requests(add).size() == 3);
        assertEquals(Arrays.asList("Pending requests", "Bea:Pending", "Cal:Pending"), requests(add));

        // Each invitee signs in and sees Ann's invitation with answer buttons; row 1 is the one
        // under the header. Bea accepts and Cal rejects. Once the list is empty, Ann shows among
        // the contacts only for Bea.
        for (String[] other : new String[][] {bea, cal}) {
            signIn(other);
            contacts();
            AddFriendActivity answer = menu(R.id.action_addcontact, AddFriendActivity.class);
            assertEquals(Arrays.asList("Invitations", "Ann:answer"), requests(answer));
            ListView list = (ListView) answer.findViewById(R.id.approve_list);
            list.getAdapter().getView(1, null, list).findViewById(other == bea ? R.id.requst_accept : R.id.requst_reject).performClick();
            waitUntil(() -> requests(answer).isEmpty());
            assertEquals(other == bea, back().contains("Ann"));
        }
        signIn(ann);
        // Back as Ann: only the accepted contact appears, and nothing is left on the add-contact
        // screen, not even a header.
        List<String> rows = rows(contacts());
        assertTrue(rows.contains("Bea"));
        assertFalse(rows.contains("Cal"));
        assertEquals(0, requests(menu(R.id.action_addcontact, AddFriendActivity.class)).size());
    }

    @Test
    public void createGroupShowsInBothMembersLists() {
        TeamChatSignUp.signIn("dana");
        contacts();
        GroupCreateActivity create = menu(R.id.action_create_group, GroupCreateActivity.class);
        // nanoTime keeps the group name unique across runs on the same server.
        String name = "Yard " + System.nanoTime();
        ((EditText) create.findViewById(R.id.group_name)).setText(name);
        // The first member row is the signed-in user; tapping "Luis" picks him for the group.
        assertEquals("Dana", members(create, "Luis").get(0));
        create.findViewById(R.id.goto_chat).performClick();
        TeamChatSignUp.waitFor(create);
        // The new group must show both in the creator's rows and, after a sign-in, in Luis's.
        assertTrue(back().contains(name));
        TeamChatSignUp.signIn("luis");
        assertTrue(rows(contacts()).contains(name));
    }

    @Test
    public void groupChatMenuAddsMembersShowsThemAndLeaves() {
        TeamChatSignUp.signIn("dana");
        contacts();
        String name = "Dock " + System.nanoTime();
        // Dana (member 0) and the member with id 1002. The group is made straight through Proxyer,
        // and a refresh then brings it into the rows.
        Vector<Member> two = new Vector<Member>(Arrays.asList(MemberManager.getInstance().getMember(0), MemberManager.getInstance().getMember("1002")));
        Done made = new Done();
        Proxyer.getInstance().createGroup(new Group(name, two), made);
        made.await();
        shadowOf(main.get()).clickMenuItem(R.id.action_refresh);
        waitUntil(() -> rows(main.get()).contains(name));
        // Kept in chat so the @After pauses it if the test fails early.
        chat = Robolectric.buildActivity(ChatActivity.class, tap(main.get(), name)).setup();
        Menu menu = new RoboMenu();
        chat.get().onCreateOptionsMenu(menu);
        // The menu's items are used by position: 0 adds members, 1 opens the edit screen with the
        // leave button, 2 shows group info.
        assertEquals("Add members", menu.getItem(0).getTitle());

        chat.get().onOptionsItemSelected(menu.getItem(0));
        ShadowActivity.IntentForResult started = shadowOf(chat.get()).getNextStartedActivityForResult();
        GroupActivity edit = Robolectric.buildActivity(GroupActivity.class, started.intent).setup().get();
        List<String> others = members(edit, "Mia");
        // The add-members screen offers only people outside the group. Picking Mia and saving must
        // close the screen.
        assertTrue(others.contains("Mia") && !others.contains("Luis") && !others.contains("Dana"));
        shadowOf(edit).clickMenuItem(R.id.action_save);
        TeamChatSignUp.waitFor(edit);
        assertTrue(edit.isFinishing());

        chat.get().onOptionsItemSelected(menu.getItem(2));
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, shadowOf(chat.get()).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Dana", "Luis", "Mia"), members(info));
        // The info screen lists all three members, now including Mia, and names the creator.
        assertEquals("Created by Dana", ((TextView) info.findViewById(R.id.create_by)).getText().toString());

        chat.get().onOptionsItemSelected(menu.getItem(1));
        started = shadowOf(chat.get()).getNextStartedActivityForResult();
        edit = Robolectric.buildActivity(GroupActivity.class, started.intent).setup().get();
        edit.findViewById(R.id.leave_group).performClick();
        assertEquals(edit.getString(R.string.leave_group_confirm), alert());
        yes();
        TeamChatSignUp.waitFor(edit);
        // The edit screen's result code is handed back to the chat, which finishes; the group then
        // leaves Dana's rows.
        shadowOf(chat.get()).receiveResult(started.intent, shadowOf(edit).getResultCode(), null);
        assertTrue(chat.get().isFinishing());
        assertFalse(back().contains(name));
        // Closed here, before signing in as another user, rather than left for the @After.
        chat.pause();
        chat = null;

        TeamChatSignUp.signIn("mia");
        contacts();
        assertTrue(rows(main.get()).contains(name));
        // setCurtGroup takes an index into the group list. The row index minus 1 skips the
        // "Groups" header that comes before the groups. Built without an intent, the info screen
        // shows the current group, where Dana is gone.
        GroupManager.getInstance().setCurtGroup(rows(main.get()).indexOf(name) - 1);
        info = Robolectric.buildActivity(GroupInfoActivity.class).setup().get();
        assertEquals(Arrays.asList("Luis", "Mia"), members(info));
    }

    @Test
    public void profileEditReachesTheOthers() throws Exception {
        String[] other = newUser("Eve");
        newUser("Fay");
        // Fay asks Eve to be her contact, so Eve's list holds Fay's profile.
        Done asked = new Done();
        // Fay, the user signed up last, asks Eve by Eve's email.
        Proxyer.getInstance().addContact(other[1], asked);
        asked.await();
        contacts();
        UpdateActivity profile = menu(R.id.action_profile, UpdateActivity.class);
        String name = "Fay " + System.nanoTime();
        ((EditText) profile.findViewById(R.id.account)).setText(name);
        profile.findViewById(R.id.btn_camera).performClick();
        // The camera button offers a choice; item 1 must start a GET_CONTENT pick.
        shadowOf((AlertDialog) shown()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File photo = new File(Util.getAppPath(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 120×90 PNG is written under the app path and returned as the pick. The screen then
            // holds a copy in the temp icon file.
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(new File(UserDataManager.getInstance().getTempUserIconFile()).exists());
        profile.findViewById(R.id.submit).performClick();
        TeamChatSignUp.waitFor(profile);
        assertTrue(profile.isFinishing());
        // The picked photo is now the user's own.
        assertFalse(new File(UserDataManager.getInstance().getTempUserIconFile()).exists());

        // Eve, signed in, must see Fay's new name on Fay's pending request to her.
        signIn(other);
        contacts();
        assertEquals(Arrays.asList(name), names(MemberManager.getInstance().getBeInvitedList()));
    }

    @Test
    public void contactsActivityOpensAndRowsOpenChats() {
        TeamChatSignUp.signIn("luis");
        // The standalone contacts screen must show the same kinds of rows and open a chat on tap
        // like the menu entry.
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        waitUntil(() -> !busy());
        assertTrue(rows(screen).containsAll(Arrays.asList("Dispatch", "Me (notes to self)", "Dana", "Mia")));
        assertEquals(ChatActivity.class.getName(), tap(screen, "Mia").getComponent().getClassName());
        assertEquals("Mia", MemberManager.getInstance().getCurMember().getName());
    }

    /** A getContactList entry; each contact is "id:name:status". */
    static JSONObject contactList(String... contacts) throws Exception {
        JSONArray list = new JSONArray();
        for (String c : contacts) {
            // Splitting on ":" means names here cannot contain a colon.
            String[] f = c.split(":");
            list.put(new JSONObject().put("id", f[0]).put("userName", f[1]).put("status", f[2]));
        }
        return new JSONObject().put("contactList", list);
    }

    static List<String> names(Vector<Member> list) {
        List<String> out = new ArrayList<String>();
        for (Member m : list) {
            out.add(m.getName());
        }
        return out;
    }

    @Test
    public void syncMergeSortsContactsByStatusKeepsSelfFirstAndPlaces() throws Exception {
        // A user known on this device only (the next real sign-in starts afresh).
        MobileNowApp.getInstance().clearAllData();
        UserDataManager.getInstance().setAccount("");
        // org.json reads unquoted keys and single-quoted strings, so this short form parses.
        UserDataManager.getInstance().setUser(User.fromJson("{id:1001,userName:'Dana'}"));
        MemberManager mm = MemberManager.getInstance();
        // Contacts that arrive before the own user: the own user moves to the front.
        mm.addMembers(contactList("2002:Ben:NORMAL", "1001:Dana:NORMAL",
                "2001:Ann:PENDING_SELF_APPROVE", "2003:Cy:PENDING_OTHER_APPROVE", "2004:Dee:PENDING_OTHER_APPROVE"));
        // Ann arrives twice but must be kept once. addSelf then puts Dana first although she
        // arrived second. Ann waits on this user's approval; Cy and Dee wait on the other side.
        mm.addMembers(contactList("2001:Ann:PENDING_SELF_APPROVE"));
        mm.addSelf();
        assertEquals(Arrays.asList("Dana", "Ben"), names(mm.getMembers()));
        assertEquals(Arrays.asList("Ann"), names(mm.getBeInvitedList()));
        assertEquals(Arrays.asList("Cy", "Dee"), names(mm.getInvitedList()));

        // Answers: Ann's request rejected here, Cy accepted, Dee rejected on the other side; Ben renamed.
        // Ben, chosen for a chat, stays the chosen contact in his new entry.
        mm.setCurMember(mm.indexOfMember("2002"));
        // Rejected requests leave both pending lists without becoming members. Cy joins as a
        // member after Benny, and Ben's entry takes the new name.
        mm.addMembers(contactList("2001:Ann:REJECTED_BY_SELF", "2003:Cy:NORMAL", "2004:Dee:REJECTED_BY_OTHER", "2002:Benny:NORMAL"));
        // The current member must be the very object now stored for id 2002, not the old entry.
        assertSame(mm.getMember("2002"), mm.getCurMember());
        assertEquals(0, mm.getBeInvitedList().size() + mm.getInvitedList().size());
        assertEquals(Arrays.asList("Dana", "Benny", "Cy"), names(mm.getMembers()));

        GroupManager gm = GroupManager.getInstance();
        gm.addGroup(new JSONObject("{chatGroupList:[{id:'301',name:'Dispatch',creatorUserId:'1001',memberList:[1001,2002]},"
                + "{id:'302',name:'Yard',creatorUserId:'2002',memberList:[2002,1001]}]}"));
        // Two new messages give Yard an unread count of 2.
        gm.addNewMsgCnt("302");
        gm.addNewMsgCnt("302");
        // The next sync: Dispatch is gone, Yard has a new member and keeps its unread count.
        gm.addGroup(new JSONObject("{chatGroupList:[{id:'302',name:'Yard',creatorUserId:'2002',memberList:[2002,1001,2003]}]}"));
        assertEquals(1, gm.getGroups().size());
        assertEquals(2, gm.getGroups().get(0).getNewMsgCnt());
        // Group members follow the group's memberList order, 2002, 1001, 2003, not the contact
        // order.
        assertEquals(Arrays.asList("Benny", "Dana", "Cy"), names(mm.getGroupMembers(gm.getGroups().get(0))));
    }

    @Test
    public void groupFormChecksAndAFailedLeave() throws Exception {
        TeamChatSignUp.signIn("dana");
        contacts();
        GroupCreateActivity create = menu(R.id.action_create_group, GroupCreateActivity.class);
        // With no name the form must refuse; with a name but no member picked it must refuse
        // again.
        create.findViewById(R.id.goto_chat).performClick();
        assertEquals(create.getString(R.string.no_group_name), alert());
        ((EditText) create.findViewById(R.id.group_name)).setText("Alone");
        create.findViewById(R.id.goto_chat).performClick();
        assertEquals(create.getString(R.string.no_member_selected), alert());

        // A group the server no longer has for this user: leaving fails and the screen stays usable.
        GroupManager.getInstance().addGroup(new Group(new JSONObject("{id:'999999',name:'Gone',creatorUserId:'1001',memberList:[1001]}")));
        GroupManager.getInstance().setCurtGroup(GroupManager.getInstance().getGroups().size() - 1);
        GroupActivity edit = Robolectric.buildActivity(GroupActivity.class).setup().get();
        edit.findViewById(R.id.leave_group).performClick();
        // The confirmed leave fails; once the spinner is gone the screen must still be open and
        // the group still current.
        yes();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> !busy());
        assertFalse(busy());
        assertFalse(edit.isFinishing());
        assertEquals("Gone", GroupManager.getInstance().getCurtGroup().getName());
    }
}
