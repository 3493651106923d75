/*
 * Lets the user name a new chat group and pick its members from all contacts. The first contact
 * from MemberManager goes into groupMembers at start and cannot be unticked. Tapping any other row
 * adds or removes that contact in groupMembers, which the icon strip shows. The chat button checks
 * that a name is given and that at least one other member is picked, then builds a Group from the
 * picks and sends it to the server. On success the reply's group id and the current user as
 * creator are stored on the Group, it is registered with GroupManager and the screen closes.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.type.NetworkListener;
import com.solbemex.fleetpro.common.util.BitmapUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupCreateActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener
{
	protected static final String TAG = "com.solbemex.fleetpro.common.login.teamchat.p2talk.contact";

	/**
	 * The picked members; entry 0 is always the first contact, added in onCreate.
	 */
	Vector<Member> groupMembers = new Vector<Member>();

	Gallery selectList;
	ImageAdapter selectListAdapter;

	MembersAdpter allMembersadpter;

	Vector<Member> members;

	Group mCreateGroup;

	NetworkListener listener = new NetworkListener()
	{

		@Override
		public void onSuccessed(String method, JSONObject item)
		{
			dismiss();

			try
			{
				if (item.getBoolean("success"))
				{
					// The server returns the new id as a number; it is stored as a String because
					// Group keeps its id that way.
					mCreateGroup.setID(Integer.toString(item.getInt("chatGroupId")));
					mCreateGroup.setCreatorID(UserDataManager.getInstance().getUserID());

					// The group gets its id and creator before it is handed to GroupManager.
					GroupManager.getInstance().addGroup(mCreateGroup);

					finish();
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onFailed(String errorCode, String errorInfo)
		{
			showInfo(errorInfo);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_group);

		members = MemberManager.getInstance().getMembers();
		ListView listView = (ListView) findViewById(R.id.member_list);
		listView.setAdapter(allMembersadpter = new MembersAdpter(members));
		listView.setOnItemClickListener(this);

		// Needs at least one contact, because on an empty list Vector.get(0) throws
		// ArrayIndexOutOfBoundsException.
		groupMembers.add(members.get(0));

		selectList = (Gallery) findViewById(R.id.select_list);
		selectList.setAdapter(selectListAdapter = new ImageAdapter());

		((Button) findViewById(R.id.goto_chat)).setOnClickListener(this);
		setTitle(R.string.create_group);

		// A tap on blank space in the layout hides the soft keyboard.
		findViewById(R.id.root_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Util.hideKeySoftInput(GroupCreateActivity.this);
			}
		});

		FlurryLog.addLog("VIEW_ADD_GROUP");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	public void onClick(View v)
	{
		// Create group

		EditText editText = (EditText) findViewById(R.id.group_name);
		String title = editText.getText().toString();

		// A name made only of spaces passes this check.
		if (null == title || title.length() < 1)
		{
			showInfo(R.string.no_group_name);
		}
		else
		{
			// Size 1 means only the fixed first contact is picked; with two others ticked the size
			// is 3 and the group is created.
			if (groupMembers.size() == 1)
			{
				showInfo(R.string.no_member_selected);
			}
			else
			{
				// The Group copies the members' ids at this point, so later ticks on this screen
				// do not change the group being sent.
				mCreateGroup = new Group(title, groupMembers);

				showProgress(R.string.waiting, false);
				Proxyer.getInstance().createGroup(mCreateGroup, listener);
				// Logs the member count as text, e.g. "3" for the fixed contact plus two picks.
				FlurryLog.addLog("ACTION_ADD_GROUP", "MEMBER_COUNT", mCreateGroup.getMemberSize() + "");
			}
		}
	}

	class ImageAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return groupMembers != null ? groupMembers.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			ImageObj obj;

			if (view == null)
			{
				view = View.inflate(GroupCreateActivity.this, R.layout.peopleitem, null);
				ImageView peopleIcon = (ImageView) view.findViewById(R.id.peopleicon);
				obj = new ImageObj(peopleIcon);
				view.setTag(obj);
			}
			else
			{
				obj = (ImageObj) view.getTag();
			}

			Member people = groupMembers.get(position);

			Bitmap icon = people.getIcon();
			if (icon == null)
			{
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon_new);
				obj.peopleIcon.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(bmp));
			}
			else
			{
				obj.peopleIcon.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(icon));
			}

			obj.peopleIcon.setAdjustViewBounds(true);
			obj.peopleIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

			return view;
		}

		class ImageObj
		{
			ImageView peopleIcon;

			public ImageObj(ImageView icon)
			{
				peopleIcon = icon;
			}
		}
	}

	class MembersAdpter extends BaseAdapter
	{
		Vector<Member> mbs;

		/**
		 * Copies the given vector, so later changes to the caller's list do not show until
		 * notifyDataSetChanged(ms) is called with a new one.
		 */
		public MembersAdpter(Vector<Member> ms)
		{
			mbs = new Vector<Member>(ms);
		}

		@Override
		public int getCount()
		{
			return mbs.size();
		}

		public void notifyDataSetChanged(Vector<Member> ms)
		{
			mbs = new Vector<Member>(ms);
			super.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			Item item;

			Member member = mbs.get(position);

			if (view == null)
			{
				view = Util.inflate(R.layout.singleline_icon_check);
				item = new Item();
				item.icon = (ImageView) view.findViewById(R.id.icon);
				item.name = (TextView) view.findViewById(R.id.name);
				item.select = (ImageView) view.findViewById(R.id.select);

				view.setTag(item);
			}
			else
			{
				item = (Item) view.getTag();
			}

			// Row 0 always shows ticked, matching the entry added in onCreate. Other rows show
			// ticked when groupMembers contains their member, so no separate flag list is kept.
			if (0 == position)
			{
				item.select.setImageResource(R.drawable.btn_plus_selected);
			}
			else if (groupMembers.contains(member))
			{
				item.select.setImageResource(R.drawable.btn_plus_selected);
			}
			else
			{
				item.select.setImageResource(R.drawable.btn_plus_unselected);
			}

			final Item obj = item;
			view.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (0 == position)
					{
						return; // The first member always stays in the group.
					}

					// Toggles by membership: a member not yet picked is added at the end, and a
					// picked one loses its first equal entry.
					Member mem = mbs.get(position);
					if (!groupMembers.contains(mem))
					{
						obj.select.setImageResource(R.drawable.btn_plus_selected);
						groupMembers.add(mem);
					}
					else
					{
						groupMembers.remove(mem);
						obj.select.setImageResource(R.drawable.btn_plus_unselected);
					}

					// The adapter is refreshed before setSelection so the strip already has the
					// new count when it scrolls to the last icon.
					selectListAdapter.notifyDataSetChanged();
					selectList.setSelection(groupMembers.size() - 1);
				}
			});

			Bitmap icon = member.getIcon();
			if (icon == null)
			{
				// A member without an icon shows the filler image on the contact colour
				// background.
				item.icon.setBackgroundColor(getResources().getColor(R.color.contact_blue));
				item.icon.setImageResource(R.drawable.no_profile_image_filler);
			}
			else
			{
				// Clears the blue background that a recycled row may keep from a member without an
				// icon.
				item.icon.setBackgroundColor(Color.TRANSPARENT);
				item.icon.setImageBitmap(icon);
			}

			item.name.setText(member.getName());
			return view;
		}

		class Item
		{
			ImageView select;
			ImageView icon;
			TextView name;
		}
	}
}
