/*
 * Lets the user add a chat contact by email and lists contact requests in both directions. The add
 * button checks the typed address, shows a progress dialog and sends the address through Proxyer.
 * Success rebuilds the list, and a no-such-user failure offers to send an invitation mail. The
 * rows come from MemberManager's received and sent invitation lists, flattened into itemList with
 * a header before each non-empty group, and the adapter reads them on the UI thread. The activity
 * observes MemberManager from creation to destruction and refreshes on its notifications, on
 * resume and after accept or reject replies.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.type.NetworkListener;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.json.JSONObject;

public class AddFriendActivity extends BaseActivity implements Observer
{
    /**
     * Request code that onActivityResult matches in order to take a picked email address from the
     * result extras.
     */
    public static final int REQUST_CODE_PICK_CONTACT_MAIL = 1000;
    private EditText mAccountEdit;
    /**
     * Flattened rows read by the adapter: header rows have a title and member rows have a member.
     * updateData rebuilds it from scratch.
     */
    private Vector<ListItem> itemList = new Vector<ListItem>();
    private ListView mApproveListView;
    private AddContactAdapter mInvitedListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friend);
        mApproveListView = (ListView)findViewById(R.id.approve_list);
        // Registering here makes later MemberManager notifications reach update(). onDestroy
        // removes the registration.
        MemberManager.getInstance().addObserver(this);
        // The rows must exist before the adapter is attached, because getCount reads itemList
        // directly.
        updateData();
        mInvitedListAdapter = new AddContactAdapter();
        mApproveListView.setAdapter(mInvitedListAdapter);
        mAccountEdit = (EditText)findViewById(R.id.friend_account);

        Button oBtnAddFriend = (Button)findViewById(R.id.friend_add);
        oBtnAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mAccountEdit.getText().toString();
                // An empty field, or an address Util.isEmailValid rejects, shows a message and
                // sends no request.
                if(email == null || email.length() <= 0 || !Util.isEmailValid(email)){
                    showInfo(R.string.invalid_email);
                    return;
                }
                // On failure, dismiss() in onFailed ends this dialog. On success, updateListView
                // ends it.
                showProgress(R.string.waiting, false);
                Proxyer.getInstance().addContact(email, new NetworkListener() {
                    @Override
                    public void onSuccessed(String service, JSONObject json) {
                        try {
                            // Only a reply for the searchAndAddContact service refreshes the list
                            // and logs success. Any exception is printed instead of propagating
                            // into the network callback.
                            if(service.contentEquals("messageservice.searchAndAddContact")) {
                                updateListView();
                                FlurryLog.addLog("ACTION_ADD_CONTACT","ADD_CONTACT_RESULT_TYPE","SUCCESS");
                            }
                        } catch (Throwable e)  {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String errorCode, String errorMsg) {
                        FlurryLog.addLog("ACTION_ADD_CONTACT","ADD_CONTACT_RESULT_TYPE","FAIL");
                        dismiss();
                        // The ERROR_NO_RECORD_USER code is handled as an unknown address, so the
                        // user is offered an invitation instead of a plain error message.
                        if (errorCode != null && errorCode.contentEquals("ERROR_NO_RECORD_USER")){
                            showNoUserPrompt(errorMsg);
                        } else {
                            showInfo(errorMsg);
                        }
                    }
                });
            }
        });

        View oLayoutRoot =  findViewById(R.id.root_layout);
        oLayoutRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hideKeySoftInput(AddFriendActivity.this);			}
		});
        setTitle(R.string.action_addcontact);
        FlurryLog.addLog("VIEW_ADD_CONTACT");
    }

    /**
     * Posts the dialog to the UI thread because its caller is a network failure callback. The
     * server's message becomes the dialog title.
     */
    private void showNoUserPrompt(final String info) {
           runOnUiThread(new Runnable(){
               @Override
               public void run() {
                   AlertDialog.Builder oBuilder = new AlertDialog.Builder(AddFriendActivity.this)
                           .setTitle(info);
                   oBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // The address is read from the field again when Yes is pressed, and it
                           // goes into the invitation's recipient list.
                           String oEmail = mAccountEdit.getText().toString();
                           sendInviteMail(AddFriendActivity.this, oEmail);
                           FlurryLog.addLog("ACTION_ADD_CONTACT_INVITE","TYPE","YES");
                       }
                   });
                   oBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           FlurryLog.addLog("ACTION_ADD_CONTACT_INVITE","TYPE","NO");
                       }
                   });

                   // Back cannot dismiss the dialog, so the user has to answer Yes or No, and that
                   // answer is logged.
                   oBuilder.setCancelable(false);
                   oBuilder.setMessage(R.string.invite_others);

                   AlertDialog m = oBuilder.create();
                   m.show();
               }
           });
    }

    /**
     * Opens a chooser for a mail intent carrying the invitation text. The body template's
     * UNKNOWN_URL and UNKNOWN_EMAIL placeholders are replaced, the second with the signed-in
     * user's email from UserDataManager. With a null address no recipient is set, and the user
     * fills it in the mail app.
     */
    public static void sendInviteMail(Activity oActivity, String oEmail){
               Intent oIntent = new Intent();
               oIntent.setAction(Intent.ACTION_SEND);
               // The message/rfc822 type limits the chooser to apps that handle email.
               oIntent.setType("message/rfc822");

               String oBody= Util.getString(R.string.invite_email_context);
               oBody = oBody.replace("UNKNOWN_URL", "http://www.invite.example");
               oBody = oBody.replace("UNKNOWN_EMAIL", UserDataManager.getInstance().getUserEmail());
               oIntent.putExtra(Intent.EXTRA_TEXT, oBody);
               if(oEmail != null) {
                   String [] oToAddress = {oEmail};
                   oIntent.putExtra(Intent.EXTRA_EMAIL , oToAddress);
               }

               String oSubject = Util.getString(R.string.invite_email_subject);
               oIntent.putExtra(Intent.EXTRA_SUBJECT, oSubject);
               try {
                   // If no app can take the intent, a short toast is shown instead of letting
                   // ActivityNotFoundException escape.
                   oActivity.startActivity(Intent.createChooser(oIntent, "Send mail..."));
               } catch (ActivityNotFoundException ex) {
                   Toast.makeText(oActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
               }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
           case REQUST_CODE_PICK_CONTACT_MAIL:
                // Cancelled results, missing data and empty addresses leave the account field
                // unchanged.
                if(resultCode == RESULT_OK && data != null) {
                    String oEmail = data.getStringExtra("KEY_CONTACT_EMAIL");
                    if(oEmail != null && oEmail.length() > 0) {
                        mAccountEdit.setText(oEmail);
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Refreshes on every return to the screen, because update() ignores changes that arrive
        // while this screen is not the visible top activity.
        updateListView();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Unregistering stops MemberManager from holding and notifying a destroyed activity.
        MemberManager.getInstance().deleteObserver(this);
    }

    /**
     * Synchronized so two rebuilds cannot interleave on itemList. Example: 2 received and 1 sent
     * invitation give 5 rows, namely the invitations header, 2 members, the pending header and 1
     * member. With both lists empty, itemList stays empty and no header is added.
     */
    private synchronized void updateData()  {
        itemList.clear();
        Vector<Member> beInviteds = MemberManager.getInstance().getBeInvitedList();
        Vector<Member> inviteds = MemberManager.getInstance().getInvitedList();
        int beInviteSize = beInviteds.size();
        if(beInviteSize > 0) {
          itemList.add(new ListItem(getString(R.string.invitations)));
        }
        for(int i = 0; i < beInviteSize; i++) {
            itemList.add(new ListItem(beInviteds.get(i)));
        }
        int inviteSize = inviteds.size();
        if(inviteSize > 0){
            itemList.add(new ListItem(getString(R.string.pending_request)));
        }
        for(int i = 0; i < inviteSize; i++) {
            itemList.add(new ListItem(inviteds.get(i)));
        }
    }

    /**
     * Ends any progress dialog first, then rebuilds the rows. The rows are rebuilt and the adapter
     * notified on the UI thread, where the list reads them.
     */
    private void updateListView() {
        dismiss();
        runOnUiThread(new Runnable() {
            public void run() {
                updateData();
                mInvitedListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Each constructor sets only one of the two fields, and getView checks title first to tell a
     * header row from a member row.
     */
    class ListItem {
        Member member = null;
        String title = null;

        public ListItem(Member member) {
            this.member = member;
        }

        public ListItem(String title) {
            this.title = title;
        }
    }

   /**
    * Binds itemList to the list view and recycles row views through an ItemObj holder stored as
    * each view's tag.
    */
   class AddContactAdapter extends BaseAdapter {
        /**
         * Holds the child views of one approve_item row, so a recycled row skips the findViewById
         * lookups.
         */
        class ItemObj {
            Button acceptAction;
            Button rejectAction;
            LinearLayout action_layout;
            TextView title;
            ImageView icon;
            TextView name;
            TextView account;
            TextView status_text;
            RelativeLayout approve_layout;
        }

        public AddContactAdapter() {
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ItemObj itemObj = null;

            // A row is inflated and its holder created only when there is no view to reuse.
            if (v == null) {
                v = View.inflate(AddFriendActivity.this, R.layout.approve_item, null);
                itemObj = new ItemObj();
                itemObj.title = (TextView)v.findViewById(R.id.request_title);
                itemObj.icon = (ImageView)v.findViewById(R.id.icon);
                itemObj.name = (TextView)v.findViewById(R.id.request_name);
                itemObj.account = (TextView)v.findViewById(R.id.request_account);
                itemObj.status_text = (TextView)v.findViewById(R.id.status_text);
                itemObj.acceptAction = (Button)v.findViewById(R.id.requst_accept);
                itemObj.rejectAction = (Button)v.findViewById(R.id.requst_reject);
                itemObj.action_layout = (LinearLayout)v.findViewById(R.id.action_layout);
                itemObj.approve_layout = (RelativeLayout)v.findViewById(R.id.approve_layout);
                v.setTag(itemObj);
            } else {
                itemObj = (ItemObj) v.getTag();
            }

            final ListItem item = itemList.get(position);
            // Header rows hide the member layout and member rows hide the title. A recycled row
            // therefore shows only what its current item needs.
            if(item.title != null) {
                itemObj.title.setVisibility(View.VISIBLE);
                itemObj.title.setText(item.title);
                itemObj.approve_layout.setVisibility(View.GONE);
            } else {
                itemObj.title.setVisibility(View.GONE);
                itemObj.approve_layout.setVisibility(View.VISIBLE);
                Bitmap icon = item.member.getIcon();
                // A recycled row may have shown the placeholder, so the background is reset to
                // transparent when a bitmap exists. Without a bitmap, the placeholder image is
                // shown on the contact_blue background.
                if (icon != null) {
                    itemObj.icon.setBackgroundColor(Color.TRANSPARENT);
                    itemObj.icon.setImageBitmap(icon);
                } else {
                    itemObj.icon.setBackgroundColor(getResources().getColor(R.color.contact_blue));
                    itemObj.icon.setImageResource(R.drawable.no_profile_image_filler);
                }

                itemObj.name.setText(item.member.getName());
                itemObj.account.setText(item.member.getAccount());
                // Only requests waiting for this user's approval get accept and reject buttons.
                // The other three statuses show a text label instead, and both rejection states
                // read as rejected.
                if(item.member.getStatus().contentEquals("PENDING_SELF_APPROVE")) {
                    itemObj.action_layout.setVisibility(View.VISIBLE);
                    itemObj.status_text.setVisibility(View.GONE);
                    // The listeners are set on every bind, so a recycled row acts on its current
                    // member through the final item it captures.
                    itemObj.acceptAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showProgress(R.string.waiting, false);
                            // acceptListener receives the reply and either refreshes the list or
                            // shows the error.
                            Proxyer.getInstance().approveContactRequest(item.member.getUserId(), acceptListener);
                            FlurryLog.addLog("ACTION_APPROVE_INVITE");
                        }
                    });
                    itemObj.rejectAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showProgress(R.string.waiting, false);
                            Proxyer.getInstance().rejectContactRequest(item.member.getUserId(), rejectListener);
                            FlurryLog.addLog("ACTION_REJECT_INVITE");
                        }
                    });
                } else if(item.member.getStatus().contentEquals("PENDING_OTHER_APPROVE")) {
                    itemObj.action_layout.setVisibility(View.GONE);
                    itemObj.status_text.setVisibility(View.VISIBLE);
                    itemObj.status_text.setText(R.string.pending);
                } else if(item.member.getStatus().contentEquals("REJECTED_BY_SELF")) {
                    itemObj.action_layout.setVisibility(View.GONE);
                    itemObj.status_text.setVisibility(View.VISIBLE);
                    itemObj.status_text.setText(R.string.rejected);
                } else if (item.member.getStatus().contentEquals("REJECTED_BY_OTHER")) {
                    itemObj.action_layout.setVisibility(View.GONE);
                    itemObj.status_text.setVisibility(View.VISIBLE);
                    itemObj.status_text.setText(R.string.rejected);
                }
            }

            return v;
        }

        /**
         * Shared by the accept button of every row. A reply for approveContactRequest shows a
         * success toast and rebuilds the list, and the rebuild also ends the progress dialog.
         */
        NetworkListener acceptListener = new NetworkListener() {

            @Override
            public void onSuccessed(String service, JSONObject json) {
                try {
                    if(service.contentEquals("messageservice.approveContactRequest")) {
                        showToast(R.string.send_successed, Toast.LENGTH_SHORT);
                        updateListView();
                    }
                } catch (Throwable e)  {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                // The progress dialog is closed before the server's message is shown.
                dismiss();
                showToast(errorMsg, Toast.LENGTH_SHORT);
            }

        };

        /**
         * Works like acceptListener but matches the rejectContactRequest service name.
         */
        NetworkListener rejectListener = new NetworkListener() {

            @Override
            public void onSuccessed(String service, JSONObject json) {
                try {
                    if(service.contentEquals("messageservice.rejectContactRequest")) {
                        showToast(R.string.send_successed, Toast.LENGTH_SHORT);
                        updateListView();
                    }
                } catch (Throwable e)  {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                dismiss();
                showToast(errorMsg, Toast.LENGTH_SHORT);
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar's home button closes the screen. Any other item returns false, so it
            // counts as unhandled.
            case android.R.id.home:
                AddFriendActivity.this.finish();
                break;
            default:
               result = false;
               break;
        }
        return result;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Refreshes only when the adapter exists and this screen is the visible top activity.
        // Otherwise the next onResume catches up.
        if(mInvitedListAdapter != null && (MobileNowApp.getInstance().getTopActivity() instanceof AddFriendActivity) && MobileNowApp.getInstance().isTopActivityVisiable()) {
            updateListView();
        }
    }
}
