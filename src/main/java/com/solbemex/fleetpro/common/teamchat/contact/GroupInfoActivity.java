/*
 * Shows the currently selected chat group's name, its creator and a list of its members, each with
 * an avatar and a display name. Both the group and the member vector are read once from the
 * GroupManager and MemberManager singletons when the screen is created. An inner BaseAdapter feeds
 * that vector to the ListView. The back button and the action bar home item both close the screen.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Vector;

public class GroupInfoActivity extends BaseActivity {
	protected static final String TAG = "com.solbemex.fleetpro.common.login.teamchat.p2talk.contact.GroupInfoActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_info);
		
		// The group must be non-null here, since its name and creator ID are read below without
		// any check.
		Group group = GroupManager.getInstance().getCurtGroup();
		groupMembers = MemberManager.getInstance().getCurtGroupMembers();
		
		ListView groupList = (ListView)findViewById(R.id.member_list);
		// The adapter holds the same vector object as groupMembers, so changes made to that vector
		// appear after the adapter is notified.
		groupList.setAdapter(membersadpter = new MembersAdpter(groupMembers));
		
		((TextView)findViewById(R.id.group_name)).setText(group.getName());
		
		// The label is the localized prefix, a space, then the user name MemberManager maps from
		// the creator ID.
		String createStr = getString(R.string.create_by)+" "+MemberManager.getInstance().getUserName(group.getCreatorID());
		((TextView)findViewById(R.id.create_by)).setText(createStr);
		
		((Button)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitle(R.string.action_group_members);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled; returning false for any other item leaves it to other
		// handlers.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}
	
	MembersAdpter membersadpter;
	Vector<Member> groupMembers = new Vector<Member>();
	class MembersAdpter extends BaseAdapter {
		Vector<Member> mbs; 
		
		public MembersAdpter(Vector<Member> mbs) {
			this.mbs = mbs;
		}

		@Override
		public int getCount() {
			return mbs.size();
		}

		/**
		 * Replaces the backing vector before redrawing, whereas the inherited no-argument
		 * notifyDataSetChanged keeps the old one.
		 */
		public void notifyDataSetChanged(Vector<Member> members) {
			mbs = members;
			super.notifyDataSetChanged();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * View holder kept in each row's tag so recycled rows skip repeated findViewById lookups.
		 */
		class Item {
			ImageView icon;
			TextView name;
			ImageView select;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cur = convertView;
			Item listitem = null;
			// Position is always below mbs.size(), the count getCount reports.
			final Member item = mbs.get(position);
			if (cur == null) {
				cur = Util.inflate(R.layout.singleline_icon);
				listitem = new Item();
				listitem.icon = (ImageView)cur.findViewById(R.id.icon);
				listitem.name = (TextView)cur.findViewById(R.id.name);
				listitem.select = (ImageView)cur.findViewById(R.id.select);
				cur.setTag(listitem);
			} else {
				listitem = (Item)cur.getTag();
			}
			
			Bitmap icon = item.getIcon();
			// Both branches set an image because a recycled row may still show the previous
			// member's avatar.
			if(icon == null) {
				listitem.icon.setImageResource(R.drawable.default_icon_new);
			} else {
				listitem.icon.setImageBitmap(icon);
			}
			
			listitem.name.setText(item.getName());
			return cur;
		}
	}

}
