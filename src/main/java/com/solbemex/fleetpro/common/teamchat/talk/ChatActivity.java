/*
 * Runs a chat screen for either one member or a group. Each outgoing text, voice or image message
 * is built in currentMsg by createNewMsg, stored in MsgManager and passed to Proxyer for sending.
 * The list refreshes in two ways: as an observer of MsgManager, and through RefreshReceiver, which
 * reaches the static list and adapter set by the resumed ChatActivity. Image work runs on
 * background threads, which broadcast the refresh action instead of touching views. restore must
 * set mbWithGroup before any message is created, because that flag picks the receiver.
 */
package com.solbemex.fleetpro.common.teamchat.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.teamchat.contact.ContactListActivity;
import com.solbemex.fleetpro.common.teamchat.contact.GroupActivity;
import com.solbemex.fleetpro.common.teamchat.contact.GroupInfoActivity;
import com.solbemex.fleetpro.common.teamchat.contact.GroupManager;
import com.solbemex.fleetpro.common.teamchat.contact.Member;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.type.NetworkListener;
import com.solbemex.fleetpro.common.ui.TalkEditView;
import com.solbemex.fleetpro.common.util.FileUtil;
import com.solbemex.fleetpro.common.util.Util;
import com.solbemex.fleetpro.common.util.audio.AudioUtil;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements Observer, ChatListAdapter.DataListener {
    public final String TAG = "com.solbemex.fleetpro.common.login.teamchat.p2talk.ChatActivity";

    /**
     * Bundle key for mbWithGroup, so a recreated activity keeps talking to the group or member it
     * had.
     */
    public static final String CURRENT_MEMBER_TYPE = "CURRENT_MEMBER_TYPE";

    /**
     * Bundle keys for the unsent message's file path and type, so a camera capture started before
     * the activity was recreated can still be finished in onActivityResult.
     */
    public static final String CURRENT_MSG_FILE_NAME = "CURRENT_MSG_FILE_NAME";
    public static final String CURRENT_MSG_TYPE = "CURRENT_MSG_TYPE";

    /**
     * Request codes that let onActivityResult tell the camera, gallery, preset text and group
     * screens apart.
     */
    public final int REQUEST_CAMERA_CODE = 1000;
    public final int REQUEST_IMAGE_CODE = 1001;
    public final int REQUEST_PRETEXT_CODE = 1002;
    public final int REQUEST_ADD_MEM_CODE = 1003;

    /**
     * Size argument given to Util.getBitmapBySize for both camera and gallery images before they
     * are written out.
     */
    private static final int GALLERY_SIZE = 640000;
    /**
     * 60 * 1000 = 60,000 ms, the longest recording passed to startRecording; when it runs out,
     * audioRecordListener ends the recording.
     */
    static final int MAX_RECORD_DURATION = 60 * 1000;
    /**
     * Option menu ids, added only in group mode; they share values with the request codes but
     * never meet them, since menus and results are handled apart.
     */
    static final int MENU_ADD_2_GROUP_ID = 1000;
    static final int MENU_LEAVE_GROUP_ID = 1001;
    static final int MENU_GROUP_MEMBER_ID = 1002;

    /**
     * Static so the static RefreshReceiver can reach the list and adapter. They point at the views
     * of the most recently resumed ChatActivity, and are cleared when it is destroyed.
     */
    static ChatListAdapter chatAdapter;
    private static ListView chartList;
    private ImageButton textActionBtn;
    private View textTalkView;
    private ImageButton recordBtn;
    /**
     * Message being composed; each createNewMsg replaces it, and voice recording reads its send
     * time to measure the duration.
     */
    private MsgData currentMsg;
    /**
     * True when the chat targets GroupManager's current group, false for MemberManager's current
     * member; it decides the receiver, the title and whether the menu has entries.
     */
    private boolean mbWithGroup;

    private View headerView;

    /**
     * Recording callbacks: recordTimeOut shows the seconds left, and recordStopByTimeout finishes
     * the message as if the button had been released.
     */
    AudioUtil.AudioRecordTimeoutListener audioRecordListener = new AudioUtil.AudioRecordTimeoutListener() {
        @Override
        public void recordTimeOut(int restTime) {
            showToast(restTime + " " + getString(R.string.second_left), Toast.LENGTH_SHORT);
        }

        @Override
        public void recordStopByTimeout() {
            reordingStop();
        }
    };

    /**
     * Hold-to-talk: pressing creates a voice message and records into its file, and releasing
     * either discards it or sends it.
     */
    View.OnTouchListener recordListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // voice message
                createNewMsg(MsgData.VOICE_MSG);
                Log.v("tag", "voice" + currentMsg.getFilename());
                // If recording cannot start, the recorder is stopped and the message dropped, so
                // the release branch sees null and does nothing.
                if (!AudioUtil.getInstance().startRecording(currentMsg.getFilename(), MAX_RECORD_DURATION, audioRecordListener)) {
                    AudioUtil.getInstance().stopRecording();
                    currentMsg = null;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (currentMsg != null) {
                    // Holds shorter than 500 ms are discarded: released 300 ms after the send time
                    // gives 300 < 500, so the file is cleared with a toast; at 800 ms reordingStop
                    // sends it.
                    if (System.currentTimeMillis() - currentMsg.getSendTime() < 500) {
                        Log.v("tag", "voice < 500" + currentMsg.getFilename());
                        currentMsg.clear();
                        currentMsg = null;
                        Toast.makeText(ChatActivity.this, R.string.time_too_short, Toast.LENGTH_SHORT).show();
                        AudioUtil.getInstance().stopRecording();
                    } else {
                        reordingStop();
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the button's own press handling
            // still runs.
            return false;
        }
    };

    /**
     * Send callbacks: success clears the text box on the UI thread, since views may only be
     * touched there; failure shows the error text.
     */
    NetworkListener sendMsgListener = new NetworkListener() {
        @Override
        public void onSuccessed(String method, JSONObject item) {
            ChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((EditText) findViewById(R.id.talk_text)).setText("");
                }
            });
        }

        @Override
        public void onFailed(String errorCode, String errorInfo) {
            showToast(errorInfo, Toast.LENGTH_SHORT);
            Log.v(TAG, errorInfo);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        // Must run first: mbWithGroup and any saved pending message are needed by the adapter, the
        // title and createNewMsg below.
        restore(savedInstanceState);


        chartList = (ListView) findViewById(R.id.chart_list);

        recordBtn = (ImageButton) findViewById(R.id.hold_to_talk);
        recordBtn.setOnTouchListener(recordListener);

        textTalkView = findViewById(R.id.talk_text_layout);

        TalkEditView talkEdit = (TalkEditView) findViewById(R.id.talk_text);
        talkEdit.setBackListener(new TalkEditView.Listener() {
            @Override
            public void onClickBack() {
                recoveryStatus();
            }
        });

        textActionBtn = (ImageButton) findViewById(R.id.text_action_btn);
        textActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exchangeTalkWay();
            }
        });

        Button sendBtn = (Button) findViewById(R.id.talk_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendText();
            }
        });
        ImageButton picBtn = (ImageButton) findViewById(R.id.send_pic);
        picBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideKeySoftInput(ChatActivity.this);

                final CharSequence[] items = {getString(R.string.camera), getString(R.string.gallery)};

                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                builder.setTitle(R.string.select_from);
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                // The adapter's activity is stopped before leaving for the camera
                                // or gallery screen.
                                chatAdapter.stopActivity();
                                startCamera();
                                break;
                            case 1:
                                chatAdapter.stopActivity();
                                startImageLib();
                                break;
                        }
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // The list header works as a load-older-messages button; once onMore returns false there
        // is nothing more, so the header is removed.
        headerView = View.inflate(this, R.layout.chatlist_header, null);
        chartList.addHeaderView(headerView);
        // Assigns the static adapter too, so RefreshReceiver and update can reach it.
        chartList.setAdapter(chatAdapter = new ChatListAdapter(this, this, headerView, mbWithGroup));
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryLog.addLog("ACTION_CHAT_LOAD_HISTORY");
                if (!chatAdapter.onMore(v)) {
                    chartList.removeHeaderView(v);
                }
                chatAdapter.notifyDataSetChanged();
            }
        });

        updateMemberInfo();

        // Registered here and removed in onDestroy; update is then called whenever MsgManager
        // reports a change.
        MsgManager.getInstance().addObserver(this);

        ChatRequest.getInstance().sync();

        // Forward path: forward() on another chat stored a message and opened the contact list
        // with "forward" set, and the chat opened from there sends it here. The stored value is
        // cleared afterwards so it is not sent twice.
        if (getIntent().getExtras() != null) {
            boolean isForward = getIntent().getExtras().getBoolean("forward");
            if (isForward) {
                reSend(MsgManager.getInstance().getForwardData());
                MsgManager.getInstance().setForwardData(null);
            }
        }

        FlurryLog.addLog("VIEW_CHAT");
    }

    /**
     * The intent's SELECT_GROUP extra gives the default, and saved state overrides it. getInt
     * returns 0 for a missing key, so type 0 means no pending message was saved. Otherwise a
     * message of the same type is rebuilt around the saved path, so a camera result can find its
     * file.
     */
    private void restore(Bundle savedInstanceState) {

        mbWithGroup = getIntent().getBooleanExtra("SELECT_GROUP", false);

        if (savedInstanceState != null) {
            mbWithGroup = savedInstanceState.getBoolean(CURRENT_MEMBER_TYPE, false);
            int type = savedInstanceState.getInt(CURRENT_MSG_TYPE);
            String path = savedInstanceState.getString(CURRENT_MSG_FILE_NAME);
            if (type != 0) {
                createNewMsg(type);
                currentMsg.setFilename(path);
            }
        }
    }

    /**
     * The pending message is saved only when one exists with a file name; the group flag is always
     * saved.
     */
    protected void onSaveInstanceState(Bundle outState) {
        if (currentMsg != null && currentMsg.getFilename() != null) {
            outState.putString(CURRENT_MSG_FILE_NAME, currentMsg.getFilename());
            outState.putInt(CURRENT_MSG_TYPE, currentMsg.getType());
        }
        outState.putBoolean(CURRENT_MEMBER_TYPE, mbWithGroup);
        super.onSaveInstanceState(outState);
    }

    /**
     * Rejects empty or whitespace-only input: "   " trims to length 0 and only shows a notice.
     */
    private void sendText() {
        EditText editText = (EditText) findViewById(R.id.talk_text);
        String text = editText.getText().toString();

        if (text == null || text.trim().length() == 0) {
            showInfo(getString(R.string.no_text_send));
            return;
        }

        sendText(text);
    }

    /**
     * The message is stored and the list refreshed before the network call, so it shows at once;
     * the input box is cleared only when sendMsgListener reports success.
     */
    void sendText(String text) {
        // text message
        createNewMsg(MsgData.TEXT_MSG);
        currentMsg.setText(text);
        MsgManager.getInstance().addMsg(currentMsg);
        chatAdapter.notifyDataSetChanged();
        sendMsg(currentMsg);
    }

    /**
     * Title is the group's name in group mode, or the chat-with prefix plus the member's name.
     */
    void updateMemberInfo() {

        String text;
        if (mbWithGroup) {
            text = GroupManager.getInstance().getCurtGroup().getName();
        } else {
            text = MemberManager.getInstance().getCurMember().getName();
            text = getString(R.string.chat_with) + text;
        }
        setTitle(text);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The static list and adapter may have been taken over by another ChatActivity, so they
        // are reclaimed here. Because a header was added, getAdapter returns a
        // HeaderViewListAdapter wrapper, which is unwrapped.
        chartList = (ListView) findViewById(R.id.chart_list);
        chatAdapter = (ChatListAdapter) ((HeaderViewListAdapter) chartList.getAdapter()).getWrappedAdapter();
        chatAdapter.notifyDataSetChanged();

        // When MsgManager holds unread messages, the count is reset and a fixed action is
        // broadcast through the application object.
        if (MsgManager.getInstance().getAllNewMsg() != 0) {

            MsgManager.getInstance().resetNewMsg();
            Intent newMsgIntent = new Intent();
            newMsgIntent.setAction("com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.teamchat.app");
            MobileNowApp.getInstance().sendBroadcast(newMsgIntent);
        }
    }

    protected void onPause() {
        super.onPause();
        // Leaving the screen clears the message counts of both members and groups.
        MemberManager.getInstance().clearMsgCnt();
        GroupManager.getInstance().clearMsgCnt();
    }

    protected void onDestroy() {
        MsgManager.getInstance().deleteObserver(this);
        // Clears the statics only if they still point at this activity's list; a newer
        // ChatActivity that took them over keeps its own.
        if (chartList == findViewById(R.id.chart_list)) {
            chartList = null;
            chatAdapter = null;
        }
        super.onDestroy();
    }

    protected void onStop() {
        super.onStop();

        // Releases the voice player under that key whenever the screen stops.
        AudioUtil.getInstance().releasePlayer("KEY_VOICE_MSG_PLAYER");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // One-to-one chats get no menu entries, but true still allows the (empty) menu.
        if (mbWithGroup) {
            menu.add(0, MENU_ADD_2_GROUP_ID, 0, R.string.group_add_members);
            menu.add(0, MENU_LEAVE_GROUP_ID, 1, R.string.group_leave);
            menu.add(0, MENU_GROUP_MEMBER_ID, 2, R.string.action_group_members);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                rc = true;
                break;
            // Adding members and leaving both open GroupActivity; any non-cancelled result
            // finishes this chat.
            case MENU_ADD_2_GROUP_ID:
            case MENU_LEAVE_GROUP_ID:
                startActivityForResult(new Intent(this, GroupActivity.class), REQUEST_ADD_MEM_CODE);
                rc = true;
                break;
            case MENU_GROUP_MEMBER_ID:
                startActivity(new Intent(this, GroupInfoActivity.class));
                rc = true;
        }

        return rc;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * In text mode, the typed text is carried into AutoTextActivity and the input is reset. The
     * chosen text comes back under REQUEST_PRETEXT_CODE and refills the input. In voice mode, it
     * switches to text input.
     */
    public void exchangeTalkWay() {
        if (textTalkView.isShown()) {

            EditText editText = (EditText) findViewById(R.id.talk_text);
            String text = editText.getText().toString();
            recoveryStatus();

            chatAdapter.stopActivity();

            overridePendingTransition(android.R.anim.fade_out, android.R.anim.fade_in);

            Intent intent = new Intent(this, AutoTextActivity.class);
            intent.putExtra("PRETEXT_INPUT_STRING_KEY", text);
            startActivityForResult(intent, REQUEST_PRETEXT_CODE);
        } else {
            showTextInput();
        }
    }

    /**
     * Shows the text row and hides the picture and hold-to-talk buttons; recoveryStatus undoes
     * each step and also clears the text.
     */
    void showTextInput() {
        textActionBtn.setBackgroundResource(R.drawable.select_text);
        textTalkView.setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.send_pic)).setVisibility(View.GONE);
        ((EditText) findViewById(R.id.talk_text)).requestFocus();
        findViewById(R.id.hold_to_talk).setVisibility(View.GONE);
        recordBtn.setVisibility(View.GONE);
        Util.showKeySoftInput(this, findViewById(R.id.talk_text));
    }

    public void recoveryStatus() {

        ((EditText) findViewById(R.id.talk_text)).setText("");
        textActionBtn.setBackgroundResource(R.drawable.text_action_bg);

        Util.hideKeySoftInput(this);

        textTalkView.setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.send_pic)).setVisibility(View.VISIBLE);
        findViewById(R.id.hold_to_talk).setVisibility(View.VISIBLE);
        recordBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The image message is created first so its file name is the capture target;
     * onSaveInstanceState keeps that name if the activity is recreated meanwhile.
     */
    private void startCamera() {
        // photo message
        createNewMsg(MsgData.IMAGE_MSG);
        Util.captureImage(this, currentMsg.getFilename(), REQUEST_CAMERA_CODE);
    }

    private void startImageLib() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_IMAGE_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        switch (requestCode) {
            case REQUEST_CAMERA_CODE:
                if (resultCode != Activity.RESULT_CANCELED) {

                    // Keeps its own reference, since currentMsg may be replaced before the thread
                    // runs. The photo is scaled and rewritten into the same file off the UI
                    // thread. A null bitmap means nothing is sent.
                    final MsgData msg = currentMsg;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap;
                            bitmap = Util.getBitmapBySize(msg.getFilename(), GALLERY_SIZE);
                            if (bitmap != null) {
                                File out = new File(msg.getFilename());
                                FileUtil.bitmap2file(bitmap, out);
                                bitmap.recycle();
                                MsgManager.getInstance().addMsg(msg);
                                sendMsg(msg);
                                Intent intent = new Intent();
                                intent.setAction(ChatActivity.RefreshReceiver.NOTIFICATION_ACTION);
                                // The worker thread cannot touch views, so it broadcasts the
                                // refresh action for RefreshReceiver instead.
                                sendBroadcast(intent);
                            }
                        }
                    }).start();
                }
                break;
            case REQUEST_IMAGE_CODE:
                // A gallery pick is sent only after the user confirms it in a dialog.
                if (resultCode != Activity.RESULT_CANCELED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Are you sure to use this image?");
                    builder.setNegativeButton("Cancel", null);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendImage(data);
                        }
                    });
                    builder.show();
                }
                break;
            case REQUEST_PRETEXT_CODE:
                // Preset text from AutoTextActivity switches to text mode and fills the input,
                // ready to edit or send.
                if (resultCode != Activity.RESULT_CANCELED) {
                    String text = data.getStringExtra("PRETEXT_STRING_KEY");
                    showTextInput();
                    Util.setInput(this, R.id.talk_text, text);
                }
                break;
            case REQUEST_ADD_MEM_CODE:
                if (resultCode != Activity.RESULT_CANCELED) {
                    finish();
                }
                break;
        }
    }

    /**
     * Receiver comes from the current group or member at call time, so mbWithGroup must already be
     * set.
     */
    private void createNewMsg(int type) {
        if (mbWithGroup) {
            // group receiver
            currentMsg = new MsgData(type, MsgData.SEND_GROUP);
            currentMsg.setReceiverGroupID(GroupManager.getInstance().getCurtGroup());
        } else {
            // single user receiver
            currentMsg = new MsgData(type, MsgData.SEND_SINGLE);
            currentMsg.setReceiveUserID(MemberManager.getInstance().getCurMember());
        }
    }

    /**
     * The image is decoded on the calling thread and a message is created only if that succeeds;
     * writing, storing and sending run on a worker thread. Exceptions here are logged, not shown.
     */
    void sendImage(Intent data) {
        final Uri uri = data.getData();

        Log.e("uri", uri.toString());
        Bitmap bitmap;
        try {
            bitmap = Util.getBitmapBySize(uri, GALLERY_SIZE);

            if (bitmap != null) {

                createNewMsg(MsgData.IMAGE_MSG);
                final MsgData msg = currentMsg;

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        File out = new File(msg.getFilename());
                        FileUtil.bitmap2file(bitmap, out);
                        bitmap.recycle();
                        MsgManager.getInstance().addMsg(msg);
                        sendMsg(msg);
                        Intent intent = new Intent();
                        intent.setAction(ChatActivity.RefreshReceiver.NOTIFICATION_ACTION);
                        sendBroadcast(intent);
                    }
                }).start();
            }

        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Both the timeout callback and the touch release can call this, so it is synchronized. A
     * voice length above zero marks the message as already finished. Otherwise the duration is now
     * minus the send time, e.g. released 4,200 ms later gives 4200.
     */
    synchronized void reordingStop() {

    	/* prevent this call twice */
        if (currentMsg != null && currentMsg.getVoiceLength() > 0) {
            return;
        }

        long duratin = System.currentTimeMillis() - currentMsg.getSendTime();
        currentMsg.setVoiceTime(duratin);
        AudioUtil.getInstance().stopRecording();

        Log.v("tag", "voice > 500" + currentMsg.getFilename());

        MsgManager.getInstance().addMsg(currentMsg);
        chatAdapter.notifyDataSetChanged();
        sendMsg(currentMsg);
    }

    void sendMsg(MsgData msg) {
        // Skips messages whose receiver id equals the user's own id. Otherwise the receiver is
        // reset to getSelectMember before sending: null in group mode, the current member
        // otherwise.
        if (msg.getReceiveUserID() == null || !msg.getReceiveUserID().contentEquals(UserDataManager.getInstance().getUserID())) {
            msg.setReceiveUserID(getSelectMember());
            Proxyer.getInstance().sendMsg(msg, sendMsgListener);
            FlurryLog.addLog("ACTION_SEND_MESSAGE", "SEND_MESSAGE_TYPE", msg.getTypeLog());
        }
    }

    Member getSelectMember() {
        return mbWithGroup ? null : MemberManager.getInstance().getCurMember();
    }

    /**
     * MsgManager may notify from any thread, so the refresh is posted to the UI thread and runs
     * only while this screen is visible.
     */
    public void update(Observable observable, Object data) {
        if (chatAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVisiable()) {
                        chatAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void reSend(MsgData msg) {
        if (msg != null) {
            // Only text and photo are resent, each as a new message. Other types and null are
            // ignored.
            switch (msg.getType()) {
                case MsgData.TEXT_MSG:
                    sendText(msg.getText());
                    break;
                case MsgData.IMAGE_MSG: {
                    createNewMsg(MsgData.IMAGE_MSG);
                    // The old image's details are copied into a fresh message, so the resend is
                    // stored as a new entry; the list refresh goes through the broadcast.
                    MsgData.copyInfo(msg, currentMsg);
                    MsgManager.getInstance().addMsg(currentMsg);
                    sendMsg(currentMsg);
                    Intent intent = new Intent();
                    intent.setAction(ChatActivity.RefreshReceiver.NOTIFICATION_ACTION);
                    sendBroadcast(intent);
                }
                break;
            }
        }
    }

    @Override
    public void forward(MsgData msg) {
        MsgManager.getInstance().setForwardData(msg);

        Intent intent = new Intent(this, ContactListActivity.class);
        intent.putExtra("forward", true);
        startActivity(intent);
        finish();
    }

    /**
     * Refreshes the shared adapter and lets it play voice on the shared list. It does so only when
     * an adapter exists and a ChatActivity is the top activity and visible, so broadcasts that
     * arrive while the chat is hidden are ignored.
     */
    public static class RefreshReceiver extends BroadcastReceiver {
        public static final String NOTIFICATION_ACTION = "com.solbemex.fleetpro.common.teamchat.talk.NOTIFICATOIN";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().contentEquals(RefreshReceiver.NOTIFICATION_ACTION)) {
                if (chatAdapter != null && MobileNowApp.getInstance().getTopActivity() instanceof ChatActivity && MobileNowApp.getInstance().isTopActivityVisiable()) {
                    chatAdapter.notifyDataSetChanged();
                    chatAdapter.playVoice(chartList);
                }
            }
        }
    }
}
