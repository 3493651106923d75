/*
 * Contact picker that lists members and groups and, after confirmation, opens the chat screen in
 * forward mode with the chosen entry made current. Typing in the search box filters both lists by
 * a case-insensitive substring of the name and pushes the matches into ContactListAdapter.
 * Clearing the box restores the full lists through refreshAll. Row clicks go through
 * showForwardConfirm, where confirming on a header row does nothing.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.teamchat.talk.ChatActivity;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.util.Util;
import com.solbemex.fleetpro.common.util.image.ImageDownloadManager;

import java.util.Vector;

public class ContactListActivity extends BaseActivity {
    ListView contactList;
    ContactListAdapter contactAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.contacts);
        contactList = (ListView)findViewById(R.id.contacts_list);
        contactAdapter = new ContactListAdapter(this, false);
        contactList.setAdapter(contactAdapter);
        contactList.setOnItemClickListener(mContactClickedHandler);
        final EditText mSearchText = (EditText) findViewById(R.id.search);
        mSearchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Filter members and groups by name, case-insensitively
                if(s.length() > 0) {
                    Vector<Member> members = MemberManager.getInstance().getMembers();
                    Vector<Group> groups = GroupManager.getInstance().getGroups();
                    Vector<Member> retMember = new Vector<Member>();
                    Vector<Group> retGroup = new Vector<Group>();
                    // Example: typing "an" keeps a member named "Dana" and a group named "ANDROID
                    // team", because both sides are lower-cased before contains.
                    String finder = s.toString();
                    for (int i = 0; i < members.size(); i++) {
                        String item = members.get(i).mName;
                        if (item.toLowerCase().contains(finder.toLowerCase())) {
                            retMember.add(members.get(i));
                        }
                    }
                    for (int i = 0; i < groups.size(); i++) {
                        String item = groups.get(i).getName();
                        if (item.toLowerCase().contains(finder.toLowerCase())) {
                            retGroup.add(groups.get(i));
                        }
                    }
                    // Replaces the adapter's items with the matches and redraws the list. An empty
                    // search string restores everything instead.
                    contactAdapter.updateItemData(retMember,retGroup);
                    contactAdapter.notifyDataSetChanged();
                } else {
                    contactAdapter.refreshAll();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        super.onCreate(savedInstanceState);
    }

    AdapterView.OnItemClickListener mContactClickedHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The item at the clicked position is an ItemObject, which can be a title row, a group
            // or a member.
            ContactListAdapter.ItemObject itemObj = (ContactListAdapter.ItemObject)parent.getItemAtPosition(position);
            showForwardConfirm(itemObj);

        }
    };
    /**
     * Shows the chosen name and icon in a confirm dialog. An in-memory bitmap is used first, then
     * a download from the icon URL. With neither, the layout's default image stays.
     */
    void showForwardConfirm(final ContactListAdapter.ItemObject itemObj) {
        // The keyboard is hidden first so it does not cover the dialog.
        Util.hideKeySoftInput(this);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        View forwardView = Util.inflate( R.layout.forwardcofirm);
        dlg.setView(forwardView);
        TextView title = (TextView)forwardView.findViewById(R.id.name);
        title.setText(itemObj.getName());
        if(itemObj.getIcon() != null) {
            ImageView icon = (ImageView)forwardView.findViewById(R.id.icon);
            icon.setImageBitmap(itemObj.getIcon());
        } else if(itemObj.getIconUrl() != null){
            ImageDownloadManager imgManager = ImageDownloadManager.getInstance();
            imgManager.download(itemObj.getIconUrl(), (ImageView)forwardView.findViewById(R.id.icon), null, false);
        }

        dlg.setNegativeButton(R.string.cancel, null);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Title rows are skipped, so confirming on a header only closes the dialog.
                if(!itemObj.isTitle()) {
                    if(itemObj.isGroup()) {
                        // The chosen group or member is made current by its place in the full list
                        // and its unread count cleared before the chat screen starts.
                        GroupManager.getInstance().setCurtGroup(GroupManager.getInstance().getGroups().indexOf(itemObj.group));
                        GroupManager.getInstance().clearMsgCnt();
                    } else if(itemObj.isMember()) {
                        MemberManager.getInstance().setCurMember(MemberManager.getInstance().indexOfMember(itemObj.member.getUserId()));
                        MemberManager.getInstance().clearMsgCnt();
                    }
                    Intent intent = new Intent(ContactListActivity.this, ChatActivity.class);
                    // Extras for ChatActivity: forward is set to true, and SELECT_GROUP tells it
                    // whether a group or a member was made current above.
                    intent.putExtra("forward", true);
                    intent.putExtra("SELECT_GROUP", itemObj.isGroup());
                    startActivity(intent);
                    // Finishing here removes the picker from the back stack, so going back from
                    // the chat does not return to it.
                    ContactListActivity.this.finish();
                }

            }
        });
        dlg.show();

    }

}
