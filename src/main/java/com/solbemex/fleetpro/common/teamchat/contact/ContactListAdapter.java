/*
 * Flattens the member and group lists held by MemberManager and GroupManager into rows for a
 * ListView. The rows run in this order: a group heading, the groups (or one placeholder row when
 * there are none and group creation is enabled), a members heading, then the members. getView
 * reuses row views through a ContactItem holder kept in the view tag, shows either the heading
 * part or the contact part of the row, and fills in the icon, unread count, last message preview
 * and time from each ItemObject. Rows are rebuilt only by loadAll. The list is redrawn only
 * through refreshAll, because the public notifyDataSetChanged is overridden to do nothing.
 */
package com.solbemex.fleetpro.common.teamchat.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.teamchat.talk.MsgData;
import com.solbemex.fleetpro.common.teamchat.talk.MsgManager;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.fleetpro.common.util.Util;
import com.solbemex.fleetpro.common.util.image.ImageDownloadManager;

import java.util.Vector;

class ContactListAdapter extends BaseAdapter {

	/**
	 * Rows in display order. getItem returns these objects directly, so click handlers cast them
	 * to ItemObject and read their type and index.
	 */
	Vector<ItemObject> itemObjects = new Vector<ItemObject>();
	Context mContext;
	/**
	 * When true, an empty group list yields a TYPE_NO_GROUP placeholder row; when false, the group
	 * heading is followed straight by the members heading.
	 */
	boolean isEnableCreateGroup;

	/**
	 * Builds the rows at construction, so getCount is valid before any refresh.
	 */
	public ContactListAdapter(Context context, boolean isEnableCreateGroup) {
		mContext = context;
		this.isEnableCreateGroup = isEnableCreateGroup;
		loadAll();
	}

	/**
	 * Defaults to showing the placeholder row when there are no groups.
	 */
	public ContactListAdapter(Context context) {
		this(context, true);
	}

	/**
	 * Rebuilds every row from scratch without notifying the list. Each group or member row stores
	 * its position within its own source vector, not its list position. For example, with two
	 * groups, member 0 sits at list position 4 (heading, group, group, heading) but stores index
	 * 0, which is the value the click handlers pass to setCurMember.
	 */
	void updateItemData(Vector<Member> members, Vector<Group> groups) {
		itemObjects.clear();
		itemObjects.add(new ItemObject(mContext.getString(R.string.chat_group)));
		int groupSize = groups.size();
		if (groupSize > 0) {
			for (int i = 0; i < groupSize; i++) {
				itemObjects.add(new ItemObject(groups.get(i), i));
			}
		} else if (isEnableCreateGroup) {
			// The placeholder holds no group or member, so its name comes from a string resource
			// and it has no message data.
			itemObjects.add(new ItemObject(0));
		}

		itemObjects.add(new ItemObject(mContext.getString(R.string.members)));
		for (int i = 0; i < members.size(); i++) {
			itemObjects.add(new ItemObject(members.get(i), i));
		}
	}

	@Override
	public int getCount() {
		return itemObjects.size();
	}

	/**
	 * Reads the current vectors from the shared managers each time; the rows reference the same
	 * Group and Member objects.
	 */
	void loadAll() {
		Vector<Member> members = MemberManager.getInstance().getMembers();
		Vector<Group> groups = GroupManager.getInstance().getGroups();
		updateItemData(members, groups);
	}

	/**
	 * Reloads the rows, then calls the base class notification directly, since this class's own
	 * notifyDataSetChanged is empty.
	 */
	public void refreshAll() {
		loadAll();
		super.notifyDataSetChanged();
	}

	/**
	 * Empty override: a caller that notifies this adapter directly gets neither a row rebuild nor
	 * a redraw, so refreshAll is the path to use.
	 */
	public void notifyDataSetChanged() {
	}

	@Override
	public Object getItem(int position) {
		return itemObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/**
	 * View holder stored as the row view's tag, so recycled rows skip the findViewById lookups.
	 */
	class ContactItem {
		ImageView icon;
		TextView newMsgIcon;
		TextView username;
		TextView lastWord;
		TextView time;
		TextView title;
		LinearLayout titleLayout;
		RelativeLayout contextLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItem item;
		// Every row inflates the same layout, which holds both a heading part and a contact part.
		// The visibility settings below pick one part, so a recycled view can serve any row type.
		if (convertView == null) {
			item = new ContactItem();
			convertView = Util.inflate(R.layout.contactitem);
			item.titleLayout = (LinearLayout) convertView
					.findViewById(R.id.contact_title_lyt);
			item.contextLayout = (RelativeLayout) convertView
					.findViewById(R.id.contact_context_lyt);

			item.icon = (ImageView) convertView
					.findViewById(R.id.contact_membericon);
			item.newMsgIcon = (TextView) convertView
					.findViewById(R.id.contact_newmsgicon);
			item.username = (TextView) convertView
					.findViewById(R.id.contact_usernane);
			item.lastWord = (TextView) convertView
					.findViewById(R.id.contact_lastword);
			item.time = (TextView) convertView.findViewById(R.id.contact_time);
			item.title = (TextView) convertView.findViewById(R.id.contact_title);
			convertView.setTag(item);
		} else {
			item = (ContactItem) convertView.getTag();
		}

		ItemObject dataObject = itemObjects.get(position);
		if (dataObject.isTitle()) {
			item.titleLayout.setVisibility(View.VISIBLE);
			item.contextLayout.setVisibility(View.GONE);
			item.title.setText(dataObject.getName());
		} else {
			item.titleLayout.setVisibility(View.GONE);
			item.contextLayout.setVisibility(View.VISIBLE);

			// Group rows get the generic icon but still fall through to the unread count, last
			// message and name handling below.
			if (dataObject.isGroup()) {
				item.icon.setBackgroundColor(Color.TRANSPARENT);
				item.icon.setImageResource(R.drawable.contact_profile_icon);
			} else if (dataObject.isNoGroup()) {
				item.icon.setBackgroundColor(Color.TRANSPARENT);
				item.icon.setImageResource(R.drawable.contact_profile_icon);
				item.username.setText(dataObject.getName());
				item.time.setText("");
				item.lastWord.setText("");
				// The placeholder has no unread count or message, so it clears the time and
				// preview text and returns before that section.
				return convertView;
			} else {
				// Member icon priority: a loaded bitmap first, then a download from the URL into
				// the view using the member's local icon path, otherwise a filler image on a blue
				// background. The first two cases reset the background to transparent because a
				// recycled view may still show the blue.
				if (dataObject.getIcon() != null) {
					item.icon.setBackgroundColor(Color.TRANSPARENT);
					item.icon.setImageBitmap(dataObject.getIcon());
				} else if (dataObject.getIconUrl() != null) {
					item.icon.setBackgroundColor(Color.TRANSPARENT);
					ImageDownloadManager.getInstance().download(dataObject.getIconUrl(),
							item.icon, dataObject.getIconPath(), false);
				} else {
					// 프로파일 icon 이 없는 경우
					item.icon
							.setBackgroundColor(mContext.getResources().getColor(
									R.color.contact_blue));
					item.icon.setImageResource(R.drawable.no_profile_image_filler);
				}
			}

			int cnt = dataObject.getNewMsgCnt();
			if (cnt > 0) {
				item.newMsgIcon.setVisibility(View.VISIBLE);
				item.newMsgIcon.setText("" + cnt);
			} else {
				item.newMsgIcon.setVisibility(View.GONE);
			}
			MsgData data = dataObject.getLastMsgData();
			if (data != null) {
				String sendID = data.getSenderID();
				String prefix;
				// Messages sent by the logged-in user are prefixed with the "you" string; anyone
				// else's are prefixed with the sender's name from MemberManager plus a colon.
				if (sendID.contentEquals(UserDataManager.getInstance().getUserID())) {
					prefix = mContext.getString(R.string.you);
				} else {
					prefix = MemberManager.getInstance().getUserName(sendID) + ":";
				}

				if (data.getType() == MsgData.TEXT_MSG) {
					item.lastWord.setText(prefix + data.getText());
				} else if (data.getType() == MsgData.VOICE_MSG) {
					item.lastWord.setText(prefix + mContext.getString(R.string.voice_msg));
				} else if (data.getType() == MsgData.IMAGE_MSG) {
					item.lastWord.setText(prefix + mContext.getString(R.string.pic_msg));
				}

				// The send time is formatted by TimeUtil for display next to the preview.
				item.time.setText(TimeUtil.getSampleDateStr(data.getSendTime()));
			} else {
				item.time.setText("");
				item.lastWord.setText("");
			}
			// Set after the message section so it applies to both group and member rows.
			item.username.setText(dataObject.getName());
		}
		return convertView;
	}

	/**
	 * One list row. The type decides which of group, member or title is set, and each getter
	 * branches on it.
	 */
	class ItemObject {
		public static final int TYPE_NO_GROUP = -1;
		public static final int TYPE_GROUP = 0;
		public static final int TYPE_MEMBS = 1;
		public static final int TYPE_TITLE = 2;
		int type;
		Group group;
		Member member;
		/**
		 * Position within the source group or member vector; the click handlers use it to pick the
		 * current group or member.
		 */
		int index;
		String title;

		public ItemObject(Group group, int index) {
			type = TYPE_GROUP;
			this.group = group;
			this.index = index;
		}

		public ItemObject(int index) {
			type = TYPE_NO_GROUP;
			this.index = index;
		}

		public ItemObject(Member member, int index) {
			type = TYPE_MEMBS;
			this.member = member;
			this.index = index;
		}

		public ItemObject(String title) {
			type = TYPE_TITLE;
			this.title = title;
		}

		public boolean isTitle() {
			return type == TYPE_TITLE;
		}

		public boolean isGroup() {
			return type == TYPE_GROUP;
		}

		public boolean isMember() {
			return type == TYPE_MEMBS;
		}

		public boolean isNoGroup() {
			return type == TYPE_NO_GROUP;
		}

		public MsgData getLastMsgData() {
			return type == TYPE_GROUP ? MsgManager.getInstance().getLastMsgData(
					group) : type == TYPE_MEMBS ? MsgManager.getInstance()
					.getLastMsgData(member) : null;
		}

		public Bitmap getIcon() {
			return type == TYPE_MEMBS ? member.getIcon() : null;
		}

		/**
		 * Keyed on member being non-null rather than on type. Only member rows set member, so
		 * groups, headings and the placeholder yield null.
		 */
		public String getIconUrl() {
			return member != null ? member.getImageUrl() : null;
		}

		public String getIconPath() {
			return member != null ? member.getIconPath() : null;
		}

		/**
		 * Headings and the placeholder report zero, so no badge is shown for them.
		 */
		public int getNewMsgCnt() {
			return type == TYPE_GROUP ? group.getNewMsgCnt() : type == TYPE_MEMBS ? member
					.getNewCnt() : 0;
		}

		/**
		 * The logged-in user's own member row shows a note-to-self label instead of the member's
		 * name. The placeholder shows a prompt to refresh the team, and a title row returns its
		 * heading text.
		 */
		public String getName() {
			return type == TYPE_GROUP ? group.getName() : type == TYPE_MEMBS ? (member
					.getUserId().contentEquals(UserDataManager.getInstance().getUserID()))
					? Util.getString(R.string.self_to_note) : member
					.getName() : type == TYPE_TITLE ? title : type == TYPE_NO_GROUP ? Util
					.getString(R.string.click_to_refresh_team) : null;
		}

		public int getIndex() {
			return index;
		}
	}
}
