/*
 * Robolectric tests that follow a push, a chat sync and a phone book change through the app to
 * what the user sees. A push is sent as a broadcast, the service it starts is run by hand, and the
 * notification it posts is checked for its text and for the menu entry its tap intent carries.
 * Widget tests create a widget through the Launcher shadow and read the count from the views it
 * was last given, while messages from another user arrive through sync. The tests share state
 * through singletons and the static PhoneBook.numbers list, and each one signs in first.
 */
package com.solbemex.fleetpro.common;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.tasks.model.TaskManager;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.teamchat.talk.ChatActivity;
import com.solbemex.fleetpro.common.teamchat.talk.ChatRequest;
import com.solbemex.fleetpro.common.teamchat.talk.MsgData;
import com.solbemex.fleetpro.common.teamchat.talk.MsgManager;
import com.solbemex.unmclocator.SlideMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.solbemex.fleetpro.common.teamchat.talk.ChatMessagesTest.await;
import static com.solbemex.fleetpro.common.teamchat.talk.ChatMessagesTest.otherPhoneSends;
import static com.solbemex.fleetpro.common.teamchat.talk.ChatMessagesTest.row;
import static com.solbemex.fleetpro.common.teamchat.talk.ChatMessagesTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes, the home-screen widget's new-message count and the phone book listener. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushAndWidgetTest.Launcher.class)
public class PushAndWidgetTest {

    /** The home screen: Robolectric's widget host, which also applies updates addressed to the provider. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        /**
         * Sends updates addressed to the provider's ComponentName to that provider's widget ids.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Applies the views to every widget id made for that provider, here the single id from
            // createWidget, so getViewFor returns the updated layout.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** The phone book: a number per row. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static, so it is shared across tests and provider instances and read at query time: a
         * change shows on the next query.
         */
        static final List<String> numbers = new ArrayList<String>();

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Has a single Phone.NUMBER column, whatever the projection, selection or order, so
            // every query returns all listed numbers.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String number : numbers) {
                cursor.addRow(new Object[] {number});
            }
            return cursor;
        }

        public boolean onCreate() {
            // Returning true tells the framework the provider started.
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert gives null, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static Application app() {
        return MobileNowApp.getInstance();
    }

    /** A push as the GCM receiver gets it, handed to the service; returns the notification it posts (null if none). */
    static Notification push(String message, String module) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The count from before the broadcast shows whether this push posted a new notification.
        int before = shadowOf(manager).size();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Message", message).putExtra("Module", module);
        app().sendBroadcast(gcm);
        // Idling the main looper delivers the broadcast, and its receiver starts a service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips other started services until one carries the GCM action; if none was started,
        // started becomes null and the loop fails the test.
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (!gcm.getAction().equals(started.getAction()));
        // Robolectric does not run started services itself, so the service is built with the
        // captured intent and onStartCommand is called with flags 0 and startId 1.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
        // The service counts as done once it has called stopSelf.
        await(() -> shadowOf(service).isStoppedBySelf());
        // Reads the notification posted under the id just before CURRENT_NOTIFICATION_ID. Gives
        // null when the count did not grow, as for the signed-out push.
        return shadowOf(manager).size() > before ? shadowOf(manager).getNotification(GCMIntentService.CURRENT_NOTIFICATION_ID - 1) : null;
    }

    /** Taps the notification. */
    static SlideMainActivity open(Notification n) {
        // The intent wrapped in the notification's PendingIntent.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SlideMainActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the activity acts on the intent's extras as on a
        // real launch.
        return Robolectric.buildActivity(SlideMainActivity.class, intent).setup().get();
    }

    static int entry(Notification n) {
        // -1 when the intent has no fragment index.
        return shadowOf(n.contentIntent).getSavedIntent().getIntExtra(BaseSlideMainActivity.KEY_INTENT_FRAGMENT_INDEX, -1);
    }

    @Test
    public void chatPushSyncsTheChatAndItsNotificationOpensTheTeamChatEntry() throws Exception {
        // nanoTime keeps the text unique, so a message left over from another test cannot match.
        String text = "Dock 4 is free " + System.nanoTime();
        TeamChatSignUp.signIn("dana");
        // The message must be waiting on the server before the push, because the push's sync is
        // what fetches it.
        otherPhoneSends("luis", 1001, text);
        Notification n = push(text, "CHAT");
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        SlideMainActivity main = open(n);
        assertTrue(main.isCurrentFragment(BaseSlideMainActivity.MENU_ITEM_TEAMCHAT));
        // Polls because the contacts list fills only after the sync. row gives -1 while no Luis
        // row exists.
        assertTrue(await(() -> {
            ListView list = (ListView) main.findViewById(R.id.contacts_list);
            int luis = row(list, "Luis");
            return luis >= 0 && ((TextView) list.getAdapter().getView(luis, null, list).findViewById(R.id.contact_lastword))
                    .getText().toString().equals("Luis:" + text);
        }));
    }

    @Test
    public void pushesOpenTheirEntryAndNeedTheLogin() throws Exception {
        String note = "Keys are at the desk " + System.nanoTime();
        TeamChatSignUp.signIn("mia");
        // Expected entries by module: CHAT and NEWS open the team chat, and TASK and TEAM open the
        // task list.
        Notification chat = push("chat", "CHAT");
        assertEquals(BaseSlideMainActivity.MENU_ITEM_TEAMCHAT, entry(chat));
        assertEquals(BaseSlideMainActivity.MENU_ITEM_TASK_LIST, entry(push("job", "TASK")));
        // the older chat notification still opens the team chat
        assertEquals(BaseSlideMainActivity.MENU_ITEM_TEAMCHAT, entry(chat));
        assertEquals(BaseSlideMainActivity.MENU_ITEM_TASK_LIST, entry(push("team", "TEAM")));
        assertEquals(BaseSlideMainActivity.MENU_ITEM_TEAMCHAT, entry(push("what", "NEWS")));
        // without a module both the chat and the jobs (all of them here) are fetched
        TaskManager.getInstance().clearAll();
        // With the update time at 0 and the tasks cleared, task 7002 exists only if the push's
        // fetch brings it back.
        UserDataManager.getInstance().setUpdateTime("KEY_UPDATE_TASK_TIME", 0);
        otherPhoneSends("dana", 1003, note);
        // An empty message with no module gives the generic new_message text and opens the home
        // entry.
        Notification plain = push("", null);
        assertEquals(app().getString(R.string.new_message), plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(open(plain).isCurrentFragment(BaseSlideMainActivity.MENU_ITEM_HOME));
        assertTrue(await(() -> TaskManager.getInstance().getTask(7002) != null));
        assertTrue(await(() -> {
            MsgData last = MsgManager.getInstance().getLastMsgData(MemberManager.getInstance().getMember("1001"));
            return last != null && note.equals(last.getText());
        }));

        // Once the login flag is cleared, the push posts nothing, so push sees the count
        // unchanged.
        LoginManager.getInstance().setLoginFlag(false);
        assertNull(push("signed out", "CHAT"));
    }

    static void show(SlideMainActivity main, int entry) {
        // settle lets the work started by the entry switch finish before the caller checks
        // anything.
        main.onFragmentChanged(entry);
        settle();
    }

    /** Signs in with the main activity on its home entry, after the waiting messages were fetched and seen. */
    static SlideMainActivity home(String name) {
        TeamChatSignUp.signIn(name);
        // Fetches the waiting messages first. Showing the team chat and then home marks them seen,
        // so the widget starts at none.
        ChatRequest.getInstance().sync();
        settle();
        SlideMainActivity main = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        show(main, BaseSlideMainActivity.MENU_ITEM_TEAMCHAT);
        show(main, BaseSlideMainActivity.MENU_ITEM_HOME);
        return main;
    }

    static void newMessage(String text) throws Exception {
        // The nanoTime suffix makes each text distinct.
        otherPhoneSends("luis", 1003, text + " " + System.nanoTime());
        ChatRequest.getInstance().sync();
        settle();
    }

    static String count(View widget) {
        // A hidden prompt counts as none, whatever the count view holds.
        return widget.findViewById(R.id.message_prompt).getVisibility() != View.VISIBLE ? "none"
                : ((TextView) widget.findViewById(R.id.newmessage_count)).getText().toString();
    }

    @Test
    public void newMessagesShowOnTheWidgetUntilItIsTapped() throws Exception {
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app()));
        // Creates one widget for the provider and returns its id.
        int widget = launcher.createWidget(MobileNowAppWidgetProvider.class, R.layout.widget_layout);
        home("luis");
        assertEquals("none", count(launcher.getViewFor(widget)));
        otherPhoneSends("mia", 1002, "Call me " + System.nanoTime());
        otherPhoneSends("mia", 1002, "Back at the yard " + System.nanoTime());
        ChatRequest.getInstance().sync();
        // Polls because the widget update arrives after the sync. The two new messages should read
        // as 2.
        assertTrue(await(() -> "2".equals(count(launcher.getViewFor(widget)))));

        // Tapping the message text fires its click intent, and idling runs it. This clears the
        // count and starts the main activity on the team chat entry.
        launcher.getViewFor(widget).findViewById(R.id.message_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("none", count(launcher.getViewFor(widget)));
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(SlideMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BaseSlideMainActivity.MENU_ITEM_TEAMCHAT, next.getIntExtra(BaseSlideMainActivity.KEY_INTENT_FRAGMENT_INDEX, -1));
    }

    @Test
    public void theWidgetCountsWhileTheChatIsOutOfSightAndTheChatClearsIt() throws Exception {
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app()));
        int widget = launcher.createWidget(MobileNowAppWidgetProvider.class, R.layout.widget_layout);
        SlideMainActivity main = home("mia");
        show(main, BaseSlideMainActivity.MENU_ITEM_TEAMCHAT);
        // A message arriving while the team chat entry is in view does not raise the count.
        newMessage("seen in the list");
        assertEquals("none", count(launcher.getViewFor(widget)));
        show(main, BaseSlideMainActivity.MENU_ITEM_HOME);
        newMessage("unread");
        // After one more message with home in view, the widget reads 2.
        assertEquals("2", count(launcher.getViewFor(widget)));

        show(main, BaseSlideMainActivity.MENU_ITEM_TEAMCHAT);
        ListView contacts = (ListView) main.findViewById(R.id.contacts_list);
        assertTrue(await(() -> row(contacts, "Luis") >= 0));
        // Tapping Luis's row starts ChatActivity. The captured intent is then used to build it,
        // since Robolectric does not launch it.
        contacts.performItemClick(null, row(contacts, "Luis"), 0);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals("none", count(launcher.getViewFor(widget)));
        newMessage("seen in the chat");
        assertEquals("none", count(launcher.getViewFor(widget)));
        // Pausing and stopping puts the chat out of sight, so the next message is counted. Only
        // its form is checked, not its value.
        chat.pause().stop();
        newMessage("while away");
        assertTrue(count(launcher.getViewFor(widget)).matches("\\d+"));
        // Bringing the chat back and idling clears the count again.
        chat.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("none", count(launcher.getViewFor(widget)));
        chat.pause().stop().destroy();
    }

    @Test
    public void phoneBookChangesWhileSignedInSendTheNewNumbers() throws Exception {
        // Registers PhoneBook under ContactsContract.AUTHORITY, so queries on Phone.CONTENT_URI
        // reach it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        TeamChatSignUp.signIn("sam");
        // The list is static, so numbers left by an earlier test are removed first.
        PhoneBook.numbers.clear();
        PhoneBook.numbers.addAll(Arrays.asList("(512) 555-0177", "512-555-0188"));
        // Clearing the log means only lines written after the change are inspected.
        ShadowLog.clear();
        // Acts as an edit to the phone book, which the app's observer reacts to while signed in.
        app().getContentResolver().notifyChange(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null);
        assertTrue(await(() -> {
            String sent = "", stored = "";
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MobileNowApp.TAG_SERVER_LOG)) {
                // Expects digits only, for example "(512) 555-0177" sent as "5125550177".
                sent += item.msg.contains("\"contactPtnList\":[\"5125550177\",\"5125550188\"]") ? "yes" : "";
                // Spaces are removed first, so the stored count matches however the JSON is
                // spaced.
                stored += item.msg.replace(" ", "").contains("\"contactPtnCount\":2") ? "yes" : "";
            }
            // Both lines must appear, though they may be separate log entries.
            return !sent.isEmpty() && !stored.isEmpty();
        }));
    }
}
