/*
 * Runs team chat end to end under Robolectric against the server that RequestManager reaches.
 * Seeded users sign in, open a chat from the main menu's contact list and send text, voice,
 * pictures, predefined texts and resent or forwarded messages; the test then signs in as the
 * receiver and checks that the rows appear. Helpers idle the main looper with real sleeps so
 * network threads can finish, read the chat list as "R:"/"L:" strings, and move ChatActivity
 * through pause/stop and restart/resume around screens it starts for a result. The field open
 * holds the chat on screen: leaveTheChat tears it down after each test and before each openChat.
 * Messages from another phone are made by raw batch calls under their own session.
 */
package com.solbemex.fleetpro.common.teamchat.talk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.TeamChatSignUp;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.teamchat.contact.ContactListActivity;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.util.Util;
import com.solbemex.fleetpro.common.util.audio.AudioUtil;
import com.solbemex.unmclocator.SlideMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Team chat between the seeded users: the contacts entry of the main menu, ChatActivity and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesTest {

    /** The microphone: Robolectric's recorder, which here also writes a few AMR bytes to its file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Replaces the recorder's start: the shadow's own start runs first so its state stays
         * right, and then the output file gets bytes.
         */
        @Implementation
        protected void start() {
            super.start();
            // The output path is the one the app set on the recorder, so the file it later reads
            // exists and is not empty.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n<123".getBytes());
            } catch (Exception e) {
                // A write failure is rethrown unchecked, failing the test instead of leaving an
                // empty recording.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The chat on screen, or null when none is open.
     */
    ActivityController<ChatActivity> open;

    /** Runs the main looper, letting the network threads work, until the check holds (at most 15 s). */
    public static boolean await(BooleanSupplier check) {
        // Up to 150 rounds of idle plus 100 ms sleep, about 15 s. The check runs before each
        // round, and an interrupt stops waiting early.
        for (int i = 0; i < 150 && !check.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        // One last idle and check count results posted during the final sleep. A timeout returns
        // false rather than throwing, so callers assert on the result.
        shadowOf(Looper.getMainLooper()).idle();
        return check.getAsBoolean();
    }

    /** Waits until no request of the app is seen on its way three checks in a row. */
    public static void settle() {
        // A one-element array, because the lambda cannot reassign a local.
        int[] quiet = {0};
        await(() -> {
            quiet[0]++;
            // Any thread whose stack holds a class whose name contains either network class resets
            // the count. Three checks in a row with no such thread give true: counts 1, 2, 3, and
            // 3 > 2.
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    if (e.getClassName().contains("network.PostRequseter") || e.getClassName().contains("network.Proxyer")) {
                        quiet[0] = 0;
                    }
                }
            }
            return quiet[0] > 2;
        });
    }

    /** A batch call to the team chat server as another phone makes it. */
    public static JSONObject batch(String sub, String sid, long since) throws Exception {
        // A queue of capacity one hands the reply from the network callback to the test thread.
        BlockingQueue<String> reply = new ArrayBlockingQueue<String>(1);
        // The body holds the call given in sub inside params, plus lastUpdateTime and a sessionId
        // only when sid is not null. With sid null and since -1, the context is
        // {"lastUpdateTime":-1}; an empty sub gives an empty params list.
        RequestManager.getInstance().sendRequest(Proxyer.serverTeamchatURL, "{\"method\":\"messageservice.batchRequestSubmit\",\"params\":["
                + sub + "],\"requestContext\":{\"lastUpdateTime\":" + since + (sid == null ? "" : ",\"sessionId\":\"" + sid + "\"") + "}}",
                new RequestManager.RequestListener() {
                    public void requestSuccessed(String response) {
                        // Success and failure both put their text in the queue, so poll returns
                        // either one.
                        reply.add(response);
                    }

                    public void requestFailed(String error) {
                        reply.add(error);
                    }
                }, false);
        // poll gives null after 20 s, and a text that is not JSON makes the JSONObject constructor
        // throw, so both cases end the test with an exception.
        return new JSONObject(reply.poll(20, TimeUnit.SECONDS)).getJSONObject("result");
    }

    /** A seeded user writes to userId from another phone, leaving this one alone. */
    public static void otherPhoneSends(String name, int userId, String text) throws Exception {
        // Signs in with a login name and password built from name and takes the sessionId from the
        // first entry of responseList.
        String sid = batch("{\"method\":\"auth.deviceLogin\",\"params\":[{\"loginName\":\"" + name + "@haulers.example\",\"password\":\""
                + name + "123\"}]}", null, -1).getJSONArray("responseList").getJSONObject(0).getString("sessionId");
        // Sends under that session to the single receiver userId and requires success to be true.
        assertTrue(batch("{\"method\":\"messageservice.sendMessage\",\"message\":{\"content\":\"" + text
                + "\",\"messageType\":2,\"sendModel\":0,\"receiverIdList\":[" + userId + "]}}", sid, -1).getBoolean("success"));
    }

    /** The row of a contacts list whose name starts with name, -1 if none. */
    public static int row(ListView list, String name) {
        // A null list, or no match, gives -1. Each row is built fresh with a null convertView, and
        // rows whose contact_context_lyt is not visible are skipped. The first row whose name
        // starts with name wins.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(R.id.contact_context_lyt).getVisibility() == View.VISIBLE
                    && ((TextView) v.findViewById(R.id.contact_usernane)).getText().toString().startsWith(name)) {
                return i;
            }
        }
        return -1;
    }

    @After
    public void leaveTheChat() {
        // The check on isDestroyed avoids destroying a chat that a test already destroyed.
        if (open != null && !open.get().isDestroyed()) {
            open.pause().stop().destroy();
        }
        open = null;
    }

    void signIn(String name) {
        // Settling first lets the previous user's requests finish before another user signs in.
        settle();
        TeamChatSignUp.signIn(name);
    }

    /** Leaves the chat on screen, opens the team chat entry of the main menu and taps name. */
    ChatActivity openChat(String name) {
        // Leaving the chat first keeps a single ChatActivity alive at a time.
        leaveTheChat();
        ActivityController<SlideMainActivity> home = Robolectric.buildActivity(SlideMainActivity.class).setup();
        SlideMainActivity main = home.get();
        main.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_TEAMCHAT);
        // The contact list fills from the network, so the row is awaited and not read once.
        assertTrue("no row " + name, await(() -> row((ListView) main.findViewById(R.id.contacts_list), name) >= 0));
        ListView contacts = (ListView) main.findViewById(R.id.contacts_list);
        contacts.performItemClick(null, row(contacts, name), 0);
        // The main screen is paused and stopped as it would be once the chat covers it. The chat
        // is then built from the intent main started.
        home.pause().stop();
        open = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return open.get();
    }

    /** The chat starts a screen for a result: it stops, then gets the result and comes back. */
    Intent away() {
        // The chat stops before it gets the result, in the same order as on a device.
        open.pause().stop();
        return shadowOf(open.get()).getNextStartedActivityForResult().intent;
    }

    void back(Intent request, Activity child) {
        // The result goes in before restart and resume, so the chat has handled it when it is back
        // on screen.
        shadowOf(open.get()).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        open.restart().resume();
    }

    /** The chat's row views, oldest first. */
    static List<View> views(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.chart_list);
        List<View> out = new ArrayList<View>();
        // Header views are skipped, and each row is built fresh from the adapter.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    static View content(View row) {
        // A visible right layout marks the user's own message, and the message view is the first
        // child of that side's container.
        boolean right = row.findViewById(R.id.right_layout).getVisibility() == View.VISIBLE;
        return ((ViewGroup) row.findViewById(right ? R.id.right_msg_content : R.id.left_msg_content)).getChildAt(0);
    }

    /** The chat as the user sees it: "R:" (own, right) or "L:" (left), then the text, "picture" or "voice". */
    static List<String> rows(ChatActivity chat) {
        List<String> out = new ArrayList<String>();
        for (View v : views(chat)) {
            View c = content(v);
            // A TextView gives its text, an AnimationDrawable background gives "voice", and an
            // ImageView with a drawable gives "picture". Anything else gives "?", though a view of
            // another type throws on the ImageView cast.
            out.add((v.findViewById(R.id.right_layout).getVisibility() == View.VISIBLE ? "R:" : "L:")
                    + (c instanceof TextView ? ((TextView) c).getText() : c.getBackground() instanceof AnimationDrawable ? "voice"
                    : ((ImageView) c).getDrawable() != null ? "picture" : "?"));
        }
        return out;
    }

    static View last(ChatActivity chat) {
        // Throws IndexOutOfBoundsException when the chat has no rows.
        return views(chat).get(views(chat).size() - 1);
    }

    static boolean shows(ChatActivity chat, String... rows) {
        // indexOfSubList needs the given rows next to each other, in order: [L:a, R:b, L:c]
        // matches ("R:b","L:c") but not ("L:a","L:c").
        return await(() -> Collections.indexOfSubList(rows(chat), Arrays.asList(rows)) >= 0);
    }

    static void type(ChatActivity chat, String text) {
        // The toggle is clicked only while the input is hidden; a second click would act on the
        // button again instead.
        if (chat.findViewById(R.id.talk_text_layout).getVisibility() != View.VISIBLE) {
            chat.findViewById(R.id.text_action_btn).performClick();
        }
        ((EditText) chat.findViewById(R.id.talk_text)).setText(text);
        chat.findViewById(R.id.talk_send).performClick();
    }

    /** Types and sends a text, then waits until the server took it (the input is cleared). */
    static void send(ChatActivity chat, String text) {
        type(chat, text);
        assertTrue("not sent: " + text, await(() -> ((EditText) chat.findViewById(R.id.talk_text)).length() == 0));
    }

    static void pick(int item) {
        // Idling first lets a posted dialog show. A negative item clicks the positive button;
        // otherwise the list entry at item is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        if (item < 0) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void hold(View button, long ms) throws InterruptedException {
        // The thread really sleeps between down and up, so any duration measured in wall time
        // matches ms.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(ms);
        button.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textChatWithAMemberAndTheGroup() {
        // The nanoTime suffixes keep messages from earlier runs on the same server from matching.
        String toLuis = "Trailer 12 is ready " + System.nanoTime();
        String toGroup = "Yard closes at 6 " + System.nanoTime();
        signIn("dana");
        ChatActivity chat = openChat("Luis");
        assertEquals(chat.getString(R.string.chat_with) + "Luis", chat.getActionBar().getTitle().toString());
        // A blank text is not sent, and the alert names the reason.
        type(chat, " ");
        assertEquals(chat.getString(R.string.no_text_send), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        send(chat, toLuis);
        assertTrue(shows(chat, "R:" + toLuis));
        ChatActivity group = openChat("Dispatch");
        send(group, toGroup);
        assertTrue(shows(group, "R:" + toGroup));

        // The receiver sees both messages on the left.
        signIn("luis");
        assertTrue(shows(openChat("Dana"), "L:" + toLuis));
        assertTrue(shows(openChat("Dispatch"), "L:" + toGroup));
    }

    @Test
    @Config(shadows = Microphone.class)
    public void voiceMessageIsRecordedSentAndPlayed() throws Exception {
        signIn("mia");
        ChatActivity chat = openChat("Luis");
        // The recorder the singleton made in an earlier test has no Microphone shadow.
        AudioUtil.getInstance().releaseRecording();
        // The member message count is taken first, so it tells whether each hold added a message.
        int before = MsgManager.getInstance().getMemberMsgList().size();
        // A 50 ms hold is refused with a toast and leaves the count unchanged; the 1200 ms hold
        // below adds exactly one message.
        hold(chat.findViewById(R.id.hold_to_talk), 50);
        assertEquals(chat.getString(R.string.time_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(before, MsgManager.getInstance().getMemberMsgList().size());
        hold(chat.findViewById(R.id.hold_to_talk), 1200);
        assertEquals(before + 1, MsgManager.getInstance().getMemberMsgList().size());
        assertEquals("R:voice", rows(chat).get(views(chat).size() - 1));
        // Settling lets the upload finish before the receiver signs in.
        settle();

        signIn("luis");
        chat = openChat("Mia");
        assertTrue(shows(chat, "L:voice"));
        View row = last(chat);
        // The point beside a received voice message is visible before it is played.
        assertEquals(View.VISIBLE, row.findViewById(R.id.left_voice_point).getVisibility());
        // Any source reports 1200 ms, so playback has a length to run through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));
        row.findViewById(R.id.left_msg_content).performClick();
        assertTrue(await(() -> row.findViewById(R.id.left_voice_point).getVisibility() == View.GONE));
        // A freshly built last row also hides the point, so the played state is kept beyond the
        // clicked view.
        assertEquals(View.GONE, last(chat).findViewById(R.id.left_voice_point).getVisibility());
    }

    @Test
    public void photoFromTheCameraAndTheGalleryIsSentAndShown() throws Exception {
        signIn("luis");
        ChatActivity chat = openChat("Mia");
        int before = MsgManager.getInstance().getMemberMsgList().size();
        chat.findViewById(R.id.send_pic).performClick();
        pick(0);
        Intent toCamera = away();
        // A camera is registered before the camera screen is built, and the capture finishes that
        // screen.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraPVActivity camera = Robolectric.buildActivity(CameraPVActivity.class, toCamera).setup().get();
        camera.findViewById(R.id.capture_btn).performClick();
        assertTrue(camera.isFinishing());
        back(toCamera, camera);
        assertTrue(shows(chat, "R:picture"));

        chat.findViewById(R.id.send_pic).performClick();
        pick(1);
        Intent toGallery = away();
        assertEquals(Intent.ACTION_GET_CONTENT, toGallery.getAction());
        String photo = Util.getAppPath() + "pick.jpg";
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(open.get()).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + photo)));
        open.restart().resume();
        // The positive button confirms the dialog that appears once the chosen photo is back.
        pick(-1);
        // Both pictures count as new member messages: before + 2.
        assertTrue(await(() -> MsgManager.getInstance().getMemberMsgList().size() == before + 2));
        assertTrue(shows(chat, "R:picture", "R:picture"));
        settle();

        signIn("mia");
        assertTrue(shows(openChat("Luis"), "L:picture", "L:picture"));
    }

    @Test
    public void predefinedTextGoesIntoTheInputAndAddedOnesAreKept() {
        String added = "Unloading at bay " + System.nanoTime();
        signIn("dana");
        ChatActivity chat = openChat("Mia");
        // The first click shows the text input. The second, with it showing, starts the predefined
        // text screen for a result.
        chat.findViewById(R.id.text_action_btn).performClick();
        chat.findViewById(R.id.text_action_btn).performClick();
        Intent toTexts = away();
        ActivityController<AutoTextActivity> texts = Robolectric.buildActivity(AutoTextActivity.class, toTexts).setup();
        shadowOf(texts.get()).clickMenuItem(R.id.addtext);
        Intent toAdd = shadowOf(texts.get()).getNextStartedActivityForResult().intent;
        AutoTextAddActivity add = Robolectric.buildActivity(AutoTextAddActivity.class, toAdd).setup().get();
        // Saving with an empty text keeps the add screen open.
        add.findViewById(R.id.save).performClick();
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.autotext_edit_add)).setText(added);
        add.findViewById(R.id.save).performClick();
        shadowOf(texts.get()).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The list screen is destroyed and built again, so the new entry has to be kept beyond one
        // instance.
        texts.pause().stop().destroy();

        // opened again, the list still has the new text; tapping it puts it into the chat's input
        texts = Robolectric.buildActivity(AutoTextActivity.class, toTexts).setup();
        ListView list = texts.get().getListView();
        int last = list.getAdapter().getCount() - 1;
        assertEquals(added, list.getAdapter().getItem(last));
        // Tapping the last entry returns it, and back feeds it to the chat's input.
        list.performItemClick(null, last, last);
        back(toTexts, texts.get());
        assertEquals(added, ((EditText) chat.findViewById(R.id.talk_text)).getText().toString());
    }

    @Test
    public void longPressResendsOrForwardsThroughTheSearchableContactList() {
        String text = "Pallets counted " + System.nanoTime();
        signIn("luis");
        ChatActivity chat = openChat("Dana");
        send(chat, text);
        content(last(chat)).performLongClick();
        // Item 0 sends the message again, giving two equal rows in a row.
        pick(0);
        assertTrue(shows(chat, "R:" + text, "R:" + text));
        content(last(chat)).performLongClick();
        // Item 1 closes the chat and opens the contact list to forward to.
        pick(1);
        assertTrue(chat.isFinishing());
        leaveTheChat();
        ActivityController<ContactListActivity> picker = Robolectric.buildActivity(ContactListActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
        ((EditText) picker.get().findViewById(R.id.search)).setText("mi");
        ListView list = (ListView) picker.get().findViewById(R.id.contacts_list);
        list.performItemClick(null, row(list, "Mia"), 0);
        pick(-1);
        picker.pause().stop().destroy();
        // The picker starts the chat with the chosen contact, and that chat becomes open.
        open = Robolectric.buildActivity(ChatActivity.class, shadowOf(picker.get()).getNextStartedActivity()).setup();
        assertTrue(shows(open.get(), "R:" + text));
        settle();

        signIn("dana");
        // The first receiver gets the message twice, from the send and the resend; the forward
        // target gets it once.
        assertTrue(shows(openChat("Luis"), "L:" + text, "L:" + text));
        signIn("mia");
        assertTrue(shows(openChat("Luis"), "L:" + text));
    }

    @Test
    public void conversationKeepsItsOrderAndMarksWhatArrived() throws Exception {
        String tag = " " + System.nanoTime();
        signIn("dana");
        ChatActivity chat = openChat("Mia");
        otherPhoneSends("mia", 1001, "one" + tag);
        // sync pulls what the other phone sent without waiting for a poll.
        ChatRequest.getInstance().sync();
        assertTrue(shows(chat, "L:one" + tag));
        send(chat, "two" + tag);
        otherPhoneSends("mia", 1001, "three" + tag);
        ChatRequest.getInstance().sync();
        // The rows must appear in this exact order, with the own message between the two received
        // ones.
        assertTrue(shows(chat, "L:one" + tag, "R:two" + tag, "L:three" + tag));

        // the server keeps a message until the next sync marks it received; then even a full sync brings none again
        String sid = UserDataManager.getInstance().getSessionID();
        assertTrue(batch("", sid, 0).toString().contains("three" + tag));
        ChatRequest.getInstance().sync();
        settle();
        // A full fetch from time 0 no longer contains anything with the tag.
        assertFalse(batch("", sid, 0).toString().contains(tag));
        // Setting the stored update time to 0 makes the next sync ask for everything again.
        UserDataManager.getInstance().setUpdateTime("KEY_UPDATE_TEAMCHAT_TIME", 0);
        ChatRequest.getInstance().sync();
        settle();
        // After the full sync, the third message appears exactly once, with no duplicate row.
        assertEquals(1, Collections.frequency(rows(chat), "L:three" + tag));
    }
}
