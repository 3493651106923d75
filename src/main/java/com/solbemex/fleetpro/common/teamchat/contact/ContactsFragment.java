/*
 * Fragment form of the contact screen, hosted in a BaseSlideMainActivity. onCreateView builds the
 * ContactListAdapter and adds the user's own entry. When the user has no friends it clears the
 * stored update time, then starts a server update behind a progress dialog. The update listener
 * posts a refresh to the main thread on success and passes the error text to showDialog on
 * failure. Unlike the activity, tapping the no-group placeholder re-runs the sync. The receiver
 * refreshes the static adapter only while the team chat menu item is the current fragment.
 * onResume reloads the rows and clears unread counts and the member selection, and onDestroyView
 * drops the static reference.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.settings.UpdateActivity;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.teamchat.talk.ChatActivity;
import com.solbemex.fleetpro.common.teamchat.talk.MsgManager;
import com.solbemex.fleetpro.common.type.BaseFragment;
import com.solbemex.fleetpro.common.type.NetworkListener;

import org.json.JSONObject;

public class ContactsFragment extends BaseFragment {
    public static final String TAG = "com.solbemex.fleetpro.common.teamchat.contact.ContactsFragment";

    public static final int MEMBER_GROUP = 0;
    public static final int REQUEST_CODE_LOGOUT = 1000;

    private ListView contactList;
    private Handler handler = new Handler();
    /**
     * Static so ContactsRefreshReceiver can reach it; this field is separate from
     * ContactsActivity's field of the same name.
     */
    private static ContactListAdapter contactAdapter;

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    /**
     * finishContactsFragment uses this listener; when it is not set here, that method falls back
     * to the host activity.
     */
    public static ContactsFragment newInstance(FragmentListener fragmentListener) {
        ContactsFragment contactsFragment = new ContactsFragment();
        contactsFragment.setFragmentListener(fragmentListener);
        return contactsFragment;
    }

    private AdapterView.OnItemClickListener mContactClickedHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Group and member rows carry their index within the manager's vector, and that index
            // is what setCurtGroup and setCurMember receive.
            ContactListAdapter.ItemObject itemObj = (ContactListAdapter.ItemObject) parent.getItemAtPosition(position);

            if (!itemObj.isTitle()) {
                if (itemObj.isGroup()) {
                    GroupManager.getInstance().setCurtGroup(itemObj.getIndex());
                    GroupManager.getInstance().clearMsgCnt();
                } else if (itemObj.isMember()) {
                    MemberManager.getInstance().setCurMember(itemObj.getIndex());
                    MemberManager.getInstance().clearMsgCnt();
                } else if (itemObj.isNoGroup()) {
                    // The placeholder row, shown when there are no groups, re-runs the contact
                    // sync rather than opening a chat.
                    sync();
                    return;
                }
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("SELECT_GROUP", itemObj.isGroup());
                startActivity(intent);
            }
        }
    };

    NetworkListener updateListener = new NetworkListener() {
        @Override
        public void onSuccessed(String method, final JSONObject item) {
            try {
                if (method.contentEquals("messageservice.getContactList")) {
                    // Posted through the handler, so the list refresh runs on the main thread
                    // rather than on the network callback's thread.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.v(ContactsFragment.TAG, MobileNowApp.TAG + item.toString());
                            int contactSize = MemberManager.getInstance().getMembers().size();
                            int groupSize = GroupManager.getInstance().getGroups().size();
                            FlurryLog.addLog("VIEW_CONTACTS", "CONTACT_COUNT",
                                    "" + contactSize, "GROUP_COUNT", "" + groupSize);
                            // Refreshes only when the slide main activity is on top; the progress
                            // dialog is dismissed either way.
                            if (contactAdapter != null && MobileNowApp.getInstance().getTopActivity() instanceof BaseSlideMainActivity) {
                                contactAdapter.refreshAll();
                            }
                            dismissDialog();
                        }

                    });
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(String errorCode, String errorInfo) {
            Log.v(ContactsFragment.TAG, MobileNowApp.TAG + errorInfo);
            // Unlike the success path, this is not posted through handler; the error text goes
            // straight to showDialog.
            showDialog(errorInfo);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts, container, false);

        contactList = (ListView) view.findViewById(R.id.contacts_list);
        // Each new view gets a fresh adapter, and onResume later reads it back from the list into
        // the static field.
        contactAdapter = new ContactListAdapter(getActivity());
        contactList.setAdapter(contactAdapter);
        contactList.setOnItemClickListener(mContactClickedHandler);

        MemberManager.getInstance().addSelf();
        if (!MemberManager.getInstance().hasFriend()) {
            // When the user has no friends yet, clears the stored team chat update time before the
            // update below, as the activity does to force a contact sync.
            UserDataManager.getInstance().resetUpdateTime("KEY_UPDATE_TEAMCHAT_TIME");
        }
        Proxyer.getInstance().update(updateListener);
        showProgressDialog(R.string.refreshing_contact, false);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        view.findViewById(R.id.search).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the adapter back from the list, so the static field matches this fragment's
        // current view.
        contactAdapter = (ContactListAdapter) contactList.getAdapter();
        contactAdapter.refreshAll();
        // reset new message count
        if (MsgManager.getInstance().getAllNewMsg() != 0) {
            // Clears the global unread count and broadcasts the widget provider's action so the
            // widget can update.
            MsgManager.getInstance().resetNewMsg();
            Intent newMsgIntent = new Intent();
            newMsgIntent
                    .setAction("com.solbemex.fleetpro.common.MobileNowAppWidgetProvider.teamchat.app");
            MobileNowApp.getInstance().sendBroadcast(newMsgIntent);
        }
        // Resets the current member to the manager's no-selection flag whenever the fragment
        // resumes.
        MemberManager.getInstance().setCurMember(MemberManager.NO_SELECT_FLAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static field only if it still holds this view's adapter, so the receiver
        // stops refreshing a list whose view is gone.
        if (contactAdapter == contactList.getAdapter()) {
            contactAdapter = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.contact_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shared by the refresh menu item and the placeholder row; updateListener dismisses the dialog
     * on success.
     */
    private void sync() {
        FlurryLog.addLog("ACTION_REFRESH");
        showProgressDialog(R.string.refreshing_contact, false);
        Proxyer.getInstance().update(updateListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == R.id.action_refresh) {
            sync();
            ret = true;
        } else if (item.getItemId() == R.id.action_addcontact) {
            startActivity(new Intent(getActivity(), AddFriendActivity.class));
            ret = true;
        } else if (item.getItemId() == R.id.action_create_group) {
            startActivity(new Intent(getActivity(), GroupCreateActivity.class));
            ret = true;
        } else if (item.getItemId() == R.id.action_profile) {
            startActivity(new Intent(getActivity(), UpdateActivity.class));
            ret = true;
        }
        return ret;
    }

    /**
     * Needs either a listener set through newInstance or a host activity that implements
     * FragmentListener; it then reports MEMBER_GROUP as the change.
     */
    private void finishContactsFragment(){
        if(mFragmentListener == null)
            mFragmentListener = (FragmentListener)getActivity();
        mFragmentListener.onFragmentChanged(ContactsFragment.MEMBER_GROUP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CODE_LOGOUT with RESULT_OK acts, and logout runs against the host activity.
        switch (requestCode) {
            case REQUEST_CODE_LOGOUT:
                if (resultCode == Activity.RESULT_OK) {
                    MobileNowApp.getInstance().teamChatLogout(getActivity());
                }
                break;
        }
    }

    public static class ContactsRefreshReceiver extends BroadcastReceiver {

        public static final String NOTIFICATION_ACTION = "com.solbemex.fleetpro.common.teamchat.talk.NOTIFICATOIN";

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().contentEquals(NOTIFICATION_ACTION)) {

                // Refreshes only when the adapter exists, the top activity is the slide main
                // activity and its current fragment is the team chat item, so a list that is not
                // showing is left alone.
                if (contactAdapter != null) {
                    Activity act = MobileNowApp.getInstance().getTopActivity();
                    if(act instanceof BaseSlideMainActivity
                            && ((BaseSlideMainActivity) act).isCurrentFragment(BaseSlideMainActivity.MENU_ITEM_TEAMCHAT)){
                        Log.v(TAG, MobileNowApp.TAG + "update contacts.");
                        // refresh all
                        contactAdapter.refreshAll();
                    }
                }
            }
        }
    }
}
