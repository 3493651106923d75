/*
 * Lets the user add people to the current chat group or leave it. onCreate takes the group from
 * GroupManager and splits contacts through MemberManager into two sets. Members already in the
 * group appear as a horizontal strip of icons. The rest appear as a checkable list whose ticks are
 * kept in the status vector at the same index. Ticking a row also adds that member to the strip.
 * The save action sends the ticked members to the server and, on success, appends them to the
 * local Group and closes. The leave button asks for confirmation and requests removal, then drops
 * the group locally and returns RESULT_OK.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.type.NetworkListener;
import com.solbemex.fleetpro.common.util.BitmapUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends BaseActivity implements
		AdapterView.OnItemClickListener
{
	protected static final String TAG = "com.solbemex.fleetpro.common.login.teamchat.p2talk.contact.AddMem2Group";
	/**
	 * Members already in the group plus any ticked in the list; this is what the icon strip shows.
	 */
	Vector<Member> groupMembers = new Vector<Member>();
	Vector<Member> noInGroupMembers = new Vector<Member>();
	/**
	 * add2Group fills this with the ticked members and addMemlistener reads it on success, so it
	 * must not change between sending the request and the reply.
	 */
	Vector<Member> addMembers = new Vector<Member>();
	Gallery selectList;
	ImageAdapter selectListAdapter;

	MembersAdpter otherMembersAdpter;
	/**
	 * One flag per entry of noInGroupMembers, at the same index; true means the member is ticked
	 * for adding.
	 */
	Vector<Boolean> status;
	Group group;
	String addMemberIDs;

	NetworkListener addMemlistener = new NetworkListener()
	{

		@Override
		public void onSuccessed(String method, JSONObject item)
		{
			try
			{
				// Members are merged into the local group only when the server reports success, so
				// a rejected request leaves the Group unchanged.
				if (item.getBoolean("success"))
				{
					showToast(R.string.add_2_group_success, Toast.LENGTH_SHORT);

					group.addMembers(addMembers);
					dismiss();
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
			showInfo(R.string.add_2_group_fail);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group);

		group = GroupManager.getInstance().getCurtGroup();
		groupMembers = MemberManager.getInstance().getGroupMembers(group);
		noInGroupMembers = MemberManager.getInstance().getBarringMembers(group);

		// The capacity constructor adds no elements, so the loop below is what makes status.get(i)
		// valid for every list position.
		status = new Vector<Boolean>(noInGroupMembers.size());
		for (int i = 0; i < noInGroupMembers.size(); i++)
		{
			status.add(false);
		}

		ListView listView = (ListView) findViewById(R.id.member_list);
		listView.setAdapter(otherMembersAdpter = new MembersAdpter(
				noInGroupMembers));
		listView.setOnItemClickListener(this);

		selectList = (Gallery) findViewById(R.id.select_list);
		selectList.setAdapter(selectListAdapter = new ImageAdapter());

		((Button) findViewById(R.id.leave_group)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
				builder.setMessage(R.string.leave_group_confirm);
				builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showProgress(R.string.leaving_group, false);
						// Sends the id GroupManager holds for the current group, the same group
						// read into the group field in onCreate.
						Proxyer.getInstance().leaveGroup(GroupManager.getInstance().getCurtGroupID(), leaveGroupListener);
						FlurryLog.addLog("ACTION_GROUP_LEAVE");
					}
				});
				builder.setNegativeButton(R.string.NO, null);
				builder.show();
			}
		});

		initText();
		FlurryLog.addLog("VIEW_EDIT_GROUP");
	}

	private void initText()
	{
		TextView otherMemTitle = (TextView) findViewById(R.id.other_members);
		if (noInGroupMembers.size() == 0)
		{
			otherMemTitle.setText(R.string.no_mem_add);
		}
		else
		{
			otherMemTitle.setText(R.string.add_mem_member);
		}

		setTitle(R.string.group);
	}

	NetworkListener leaveGroupListener = new NetworkListener()
	{
		@Override
		public void onSuccessed(String method, JSONObject item)
		{
			// leave group on server success
			GroupManager.getInstance().removeGroup();
			dismiss();
			// setResult has to run before finish for the calling screen to receive RESULT_OK.
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onFailed(String errorCode, String errorInfo)
		{
			dismiss();
			Log.v(TAG, errorInfo);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.group_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			finish();
			return true;
		}
		else if (itemId == R.id.action_save)
		{
			// The progress shown here is dismissed by addMemlistener when the server reports
			// success.
			showProgress(R.string.add_2_group, false);
			add2Group();
			return true;
		}
		else
		{
			return false;
		}
	}

	private void add2Group()
	{
		// Cleared so a repeated save sends only the current ticks, not those of an earlier
		// attempt; the request is sent even when nothing is ticked.
		addMembers.clear();
		for (int i = 0; i < noInGroupMembers.size(); i++)
		{
			if (status.get(i))
			{
				Member m = noInGroupMembers.get(i);
				addMembers.add(m);
			}
		}
		FlurryLog.addLog("ACTION_GROUP_SAVE");
		Proxyer.getInstance().addUserToGroup(group.getID(), MemberManager.getMembersID(addMembers), addMemlistener);
	}

	/**
	 * Row taps are handled by the click listener each row view gets in MembersAdpter.getView, so
	 * this callback does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}

	/**
	 * Feeds the icon strip from groupMembers; getItem and getItemId return placeholders because
	 * nothing here reads them.
	 */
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

			// Each new view stores its ImageObj as a tag, so the icon view is looked up only once
			// per view and reused when the row is recycled.
			if (view == null)
			{
				view = View.inflate(GroupActivity.this, R.layout.peopleitem, null);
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
			// A member without an icon gets the default drawable, rounded the same way as real
			// icons.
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

	/**
	 * Keeps the vector it is given rather than a copy, so this adapter and noInGroupMembers see
	 * the same entries.
	 */
	class MembersAdpter extends BaseAdapter
	{
		Vector<Member> mbs;

		public MembersAdpter(Vector<Member> ms)
		{
			mbs = ms;
		}

		@Override
		public int getCount()
		{
			return mbs.size();
		}

		/**
		 * Swaps the backing list; status is read by position, so the new list must line up with it
		 * entry for entry.
		 */
		public void notifyDataSetChanged(Vector<Member> ms)
		{
			mbs = ms;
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

			final Item obj = item;
			// The listener is set again on every bind because a recycled row view moves to a new
			// position. It flips status for that position, then either adds the member to
			// groupMembers or removes the first equal entry.
			view.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Member mem = mbs.get(position);
					boolean selected = status.get(position) ? false : true;
					status.set(position, selected);

					if (selected)
					{
						obj.select.setImageResource(R.drawable.btn_plus_selected);
						groupMembers.add(mem);
					}
					else
					{
						groupMembers.remove(mem);
						obj.select.setImageResource(R.drawable.btn_plus_unselected);
					}

					// Scrolls the strip to its last icon, which is the member just added when
					// ticking.
					selectList.setSelection(groupMembers.size() - 1, true);
					selectListAdapter.notifyDataSetChanged();
				}
			});

			// The tick image is reset from status on every bind so a recycled row does not show
			// the previous row's state.
			if (status.get(position))
			{
				item.select.setImageResource(R.drawable.btn_plus_selected);
			}
			else
			{
				item.select.setImageResource(R.drawable.btn_plus_unselected);
			}

			Bitmap icon = member.getIcon();
			if (icon == null)
			{
				item.icon.setImageResource(R.drawable.default_icon_new);
			}
			else
			{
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
