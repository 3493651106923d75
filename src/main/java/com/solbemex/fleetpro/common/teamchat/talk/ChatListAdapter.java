/*
 * Adapter that shows the newest part of the current group or one-to-one conversation from
 * MsgManager, in a window of visiableCnt rows that grows by ten on each onMore. getView maps each
 * row to the tail of msgDatas and builds a right-hand bubble for the user's own messages and a
 * left-hand bubble for others. Tapping a voice bubble starts playback through AudioUtil and drives
 * a frame animation through AnimationPlay. AnimationPlay remembers the playing message by send
 * time and sender, so a recycled row showing that message restarts the animation. Long-pressing
 * text or image bubbles offers resend or forward through DataListener, and row taps require the
 * hosting activity to be a ChatActivity.
 */
package com.solbemex.fleetpro.common.teamchat.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.teamchat.contact.GroupManager;
import com.solbemex.fleetpro.common.teamchat.contact.Member;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.fleetpro.common.util.Util;
import com.solbemex.fleetpro.common.util.audio.AudioUtil;
import com.solbemex.fleetpro.common.util.image.ImageDownloadManager;

import java.util.Vector;

class ChatListAdapter extends BaseAdapter {
	/**
	 * Starts empty so getCount and update work even when the constructor finds no current group or
	 * member. The list is later replaced by reference, not copied.
	 */
	Vector<MsgData> msgDatas = new Vector<MsgData>();
	Activity mContext;
	AnimationPlay animationPlay;
	DataListener dataListener;
	View headerView;
	boolean mbGroup;
	/**
	 * Send time of the last element in msgDatas when the adapter was built, and zero if the list
	 * was empty.
	 */
	long mLastTime;
	static final int VISIABLE_COUNT = 10;
	/**
	 * Number of newest messages currently exposed. It only grows, and getCount caps it at the list
	 * size.
	 */
	int visiableCnt = VISIABLE_COUNT;

	public ChatListAdapter(Activity context, DataListener listener, View view,
			boolean bGroup) {
		mContext = context;
		mbGroup = bGroup;
		// In group mode without a current group, falls through to the one-to-one list, and only if
		// a current member exists; otherwise msgDatas stays the empty vector.
		if (mbGroup && GroupManager.getInstance().getCurtGroup() != null)
			msgDatas = MsgManager.getInstance().getMsgList(
					GroupManager.getInstance().getCurtGroupID());
		else {
			if (MemberManager.getInstance().getCurMember() != null)
				msgDatas = MsgManager.getInstance().getMemberMsgList();
		}
		if (msgDatas != null && msgDatas.size() > 0)
			mLastTime = msgDatas.get(msgDatas.size() - 1).getSendTime();
		headerView = view;
		dataListener = listener;

		animationPlay = new AnimationPlay();
	}

	public void playVoice(ListView listView) {
	}

	public int getCount() {
		// Shows at most visiableCnt rows: with 25 messages and visiableCnt 10 the count is 10, and
		// with 4 messages it is 4.
		return msgDatas.size() > visiableCnt ? visiableCnt : msgDatas
				.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public boolean onMore(View v) {
		// Grows the window before the check. With 25 messages the first call goes 10 to 20 and
		// returns true, and the second goes 20 to 30 and returns false, meaning nothing older is
		// left.
		visiableCnt += VISIABLE_COUNT;
		if (visiableCnt > msgDatas.size())
			return false;
		return true;
	}

	/**
	 * Re-fetches the list on every refresh because MsgManager may hand back a different vector.
	 * Unlike the constructor, the non-group branch here does not check for a current member.
	 */
	public void notifyDataSetChanged() {
		if (mbGroup && GroupManager.getInstance().getCurtGroup() != null)
			msgDatas = MsgManager.getInstance().getMsgList(
					GroupManager.getInstance().getCurtGroupID());
		else
			msgDatas = MsgManager.getInstance().getMemberMsgList();
		// Header visibility must be set before super notifies the ListView, so the header matches
		// the new data when rows are rebuilt.
		update();
		super.notifyDataSetChanged();
	}

	public void update() {
		// The header appears only when the whole conversation has more than ten messages, whatever
		// the current window size.
		if (msgDatas.size() > VISIABLE_COUNT)
			headerView.setVisibility(View.VISIBLE);
		else
			headerView.setVisibility(View.GONE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Msg msg = null;
		// Maps rows onto the tail of the list, oldest first: with 25 messages and 10 visible,
		// position 0 reads index 15 and position 9 reads index 24.
		final MsgData msgData = msgDatas.get(msgDatas.size()
				- getCount() + position);

		// The view-holder pattern: child lookups are done once per inflated row and cached in the
		// tag, then reused for recycled rows.
		if (view == null) {
			view = View.inflate(mContext, R.layout.chat_item, null);
			msg = new Msg();
			msg.time = (TextView) view.findViewById(R.id.talk_time);
			msg.username = (TextView) view.findViewById(R.id.username);
			msg.timelengthR = (TextView) view
					.findViewById(R.id.right_time_length);
			msg.timelengthL = (TextView) view
					.findViewById(R.id.left_time_length);
			msg.iconR = (ImageView) view.findViewById(R.id.right_user_icon);
			msg.iconL = (ImageView) view.findViewById(R.id.left_user_icon);
			msg.flagL = (ImageView) view.findViewById(R.id.left_voice_point);
			msg.dynLyoutL = (FrameLayout) view
					.findViewById(R.id.left_msg_content);
			msg.dynLyoutR = (FrameLayout) view
					.findViewById(R.id.right_msg_content);
			msg.layoutL = (LinearLayout) view.findViewById(R.id.left_layout);
			msg.layoutR = (RelativeLayout) view.findViewById(R.id.right_layout);
			view.setTag(msg);
		} else {
			msg = (Msg) view.getTag();
		}

		if (msgData.isMine()) {
			// Fresh layout params are built on each bind because a recycled row may last have held
			// a message from the other side.
			RelativeLayout.LayoutParams layoutPara = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutPara.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutPara.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutPara.addRule(RelativeLayout.RIGHT_OF, R.id.talk_time);
			msg.username.setLayoutParams(layoutPara);
			msg.username.setGravity(Gravity.RIGHT);

			Member sender = MemberManager.getInstance().getMember(
					msgData.getSenderID());
			// Icon fallback order is the cached bitmap, then an asynchronous download into the
			// view from the member's URL, then a placeholder on a blue background.
			if (sender != null && sender.getIcon() != null) {
				Bitmap icon = sender.getIcon();
				msg.iconR.setBackgroundColor(Color.TRANSPARENT);
				msg.iconR.setImageBitmap(icon);
			} else if (sender != null && sender.getImageUrl() != null) {
				msg.iconR.setBackgroundColor(Color.TRANSPARENT);
				ImageDownloadManager.getInstance().download(sender.getImageUrl(),
						msg.iconR, sender.getIconPath(), false);
			} else {
				msg.iconR.setBackgroundColor(mContext.getResources().getColor(
						R.color.contact_blue));
				msg.iconR.setImageResource(R.drawable.no_profile_image_filler);
			}
			// Own messages show the local nickname from UserDataManager instead of a member
			// lookup.
			msg.username.setText(UserDataManager.getInstance().getNickname());
			msg.time.setText(TimeUtil.getSampleDateStr(msgData.getSendTime()));
			msg.layoutL.setVisibility(View.GONE);
			msg.layoutR.setVisibility(View.VISIBLE);
			if (msgData.getType() == MsgData.VOICE_MSG) {
				msg.timelengthR.setVisibility(View.VISIBLE);
				// Rounds to the nearest second: 2400 ms gives (2400+500)/1000 = 2, shown as 2''.
				msg.timelengthR.setText((msgData.getVoiceLength() + 500)
						/ 1000 + "''");
			} else
				msg.timelengthR.setVisibility(View.GONE);

			// Clears the content placed by the previous bind of this recycled row before adding
			// the new one.
			msg.dynLyoutR.removeAllViews();
			View animationView = getViewByMsg(msgData, msg);
			msg.dynLyoutR.addView(animationView);
			// If this message is the one playing, the newly created image gets a running animation
			// again, since the old one was discarded with the recycled content.
			if (animationPlay.isSameVoice(msgData)) {
				animationPlay.play(animationView, R.drawable.voice_play_right);
			}
		} else {
			RelativeLayout.LayoutParams layoutPara = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutPara.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutPara.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutPara.addRule(RelativeLayout.LEFT_OF, R.id.talk_time);
			msg.username.setLayoutParams(layoutPara);
			msg.username.setGravity(Gravity.LEFT);

			Member sender = MemberManager.getInstance().getMember(
					msgData.getSenderID());
			// Unlike the own-message branch, a cached bitmap here leaves the icon background as it
			// was.
			if (sender != null && sender.getIcon() != null) {
				Bitmap icon = sender.getIcon();
				msg.iconL.setImageBitmap(icon);
			} else if (sender != null && sender.getImageUrl() != null) {
				msg.iconL.setBackgroundColor(Color.TRANSPARENT);
				ImageDownloadManager.getInstance().download(sender.getImageUrl(),
						msg.iconL, sender.getIconPath(), false);
			} else
				msg.iconL.setImageResource(R.drawable.defult_icon);
			msg.username.setText(MemberManager.getInstance().getUserName(
					msgData.getSenderID()));
			msg.time.setText(TimeUtil.getSampleDateStr(msgData.getSendTime()));
			msg.layoutR.setVisibility(View.GONE);
			msg.layoutL.setVisibility(View.VISIBLE);
			if (msgData.getType() == MsgData.VOICE_MSG) {
				msg.timelengthL.setVisibility(View.VISIBLE);
				// Truncates and adds one second: 2400 ms gives 2400/1000 + 1 = 3, shown as 3'.
				msg.timelengthL.setText(msgData.getVoiceLength() / 1000 + 1
						+ "'");
			} else
				msg.timelengthL.setVisibility(View.GONE);

			msg.dynLyoutL.removeAllViews();
			View animationView = getViewByMsg(msgData, msg);
			msg.dynLyoutL.addView(animationView);
			if (animationPlay.isSameVoice(msgData)) {
				animationPlay.play(animationView, R.drawable.voice_play_left);
			}
		}

		return view;
	}

	/**
	 * Builds the bubble content for one message and wires the row's click handlers. For voice
	 * messages the click listener goes on the surrounding frame, and the returned image only
	 * carries the animation background.
	 */
	private View getViewByMsg(final MsgData msgData, final Msg msg) {
		View curtView = null;
		final int msgType = msgData.getType();
		if (msgType == MsgData.VOICE_MSG) {
			curtView = new ImageView(mContext);
			FrameLayout.LayoutParams layoutPara = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			if (msgData.isMine()) {
				layoutPara.gravity = Gravity.RIGHT;
				curtView.setBackgroundResource(R.drawable.voice_play_right);
				msg.dynLyoutR.setOnClickListener(getClickListener(msgData,
						curtView, msg));
			} else {
				layoutPara.gravity = Gravity.LEFT;
				curtView.setBackgroundResource(R.drawable.voice_play_left);
				// The left-hand dot marks received voice messages not yet played. Text and image
				// messages hide it, because the holder is shared across recycled rows.
				if (msgData.isReaded() == false)
					msg.flagL.setVisibility(View.VISIBLE);
				else
					msg.flagL.setVisibility(View.GONE);
				msg.dynLyoutL.setOnClickListener(getClickListener(msgData,
						curtView, msg));
			}
			curtView.setLayoutParams(layoutPara);
		} else {
			if (msgType == MsgData.TEXT_MSG) {
				msg.flagL.setVisibility(View.GONE);
				FrameLayout.LayoutParams layoutPara = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				layoutPara.gravity = Gravity.CENTER;
				TextView textView = new TextView(mContext);
				textView.setText(msgData.getText());
				textView.setTextSize(16);
				textView.setPadding(6, 2, 6, 2);
				textView.setTextColor(Color.BLACK);
				textView.setLayoutParams(layoutPara);
				curtView = textView;
			} else if (msgType == MsgData.IMAGE_MSG) {
				msg.flagL.setVisibility(View.GONE);
				curtView = new ImageView(mContext);
				final String filename = msgData.getFilename();
				// The decoded bitmap is for the thumbnail, while the click opens the full file
				// through an intent.
				Bitmap bitmap = Util.decodeImageFile(msgData.getFilename(),
						100, 100);
				((ImageView) curtView).setImageBitmap(bitmap);
				((ImageView) curtView).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mContext.startActivity(Util.getImageFileIntent(filename));
					}
				});
			}
		}

		// Tapping anywhere on a bubble row hides the soft keyboard and calls recoveryStatus. This
		// needs mContext to be a ChatActivity, or the cast throws.
		if (msgData.isMine()) {
			msg.layoutR.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Util.hideKeySoftInput(mContext);
					((ChatActivity) mContext).recoveryStatus();
				}
			});
		} else {
			msg.layoutL.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Util.hideKeySoftInput(mContext);
					((ChatActivity) mContext).recoveryStatus();
				}
			});
		}

		// Voice bubbles get no long-press menu, so resend and forward apply only to text and
		// images.
		if (msgType != MsgData.VOICE_MSG) {
			curtView.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setItems(R.array.chatpopupitem,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The indices follow the order of R.array.chatpopupitem.
									switch (which) {
									case ITEM_RESEND:
										dataListener.reSend(msgData);
										break;
									case ITEM_FORWARD:
										dataListener.forward(msgData);
										break;
									}
								}
							});
					builder.show();
					return true;
				}
			});
		}
		return curtView;
	}

	/**
	 * Playback sequence: stop any running animation, which also rewinds it to frame 0, then point
	 * AnimationPlay at this message's view and identity, then start audio. The animation only
	 * starts when audio reports onStart.
	 */
	private OnClickListener getClickListener(final MsgData msgData,
			final View view, final Msg msg) {
		return new OnClickListener() {
			public void onClick(View v) {
				if (animationPlay.isRunning()) {
					animationPlay.stop();
				}
				animationPlay.update(msgData, view);
				AudioUtil.getInstance().startPlaying(msgData.getFilename(),
						"KEY_VOICE_MSG_PLAYER",
						new AudioUtil.Listener() {
							public void onStop() {
								// Audio callbacks are posted to the UI thread because they touch
								// views and the animation.
								mContext.runOnUiThread(new Runnable() {
									public void run() {
										// Only stops if this message is still the tracked one, so
										// a stale onStop from a replaced clip leaves a newer
										// animation running.
										if (animationPlay.isSameVoice(msgData)) {
											animationPlay.stop();
											animationPlay.reset();
										}
									}
								});
							}

							public void onStart() {
								mContext.runOnUiThread(new Runnable() {
									public void run() {
										// Playing a voice message marks it read and hides its
										// unread dot.
										msg.flagL.setVisibility(View.GONE);
										msgData.setReaded(true);
										animationPlay.start();
									}
								});
							}
						});
			}
		};
	}

	/**
	 * Tracks the single voice message whose animation should run. The message is identified by
	 * send time and sender ID, so it still matches after its row view is recycled or rebuilt.
	 */
	class AnimationPlay {
		long sendTime = -1;
		String senderID;
		AnimationDrawable voiceAnim;

		private boolean isSameVoice(MsgData voiceData) {
			return (voiceData != null
					&& voiceData.getType() == MsgData.VOICE_MSG
					&& sendTime > 0 && sendTime == voiceData.getSendTime() && senderID
						.equals(voiceData.getSenderID()));
		}

		private void play(View animationView, int rid) {
			// Loads a new AnimationDrawable from resources for the rebuilt view, because the
			// previous one belonged to the discarded content.
			voiceAnim = (AnimationDrawable) mContext
					.getResources().getDrawable(rid);
			animationView.setBackgroundDrawable(voiceAnim);
			start();
		}

		/**
		 * Requires voiceAnim to have been set by update or play first.
		 */
		private void start() {
			voiceAnim.start();
		}

		private boolean isRunning() {
			return (voiceAnim != null && voiceAnim.isRunning());
		}

		private void stop() {
			voiceAnim.stop();
			// Rewinds to the first frame so a stopped bubble shows its idle icon.
			voiceAnim.selectDrawable(0);
		}

		private void reset() {
			sendTime = -1;
			senderID = "";
		}

		private void update(final MsgData msgData, final View view) {
			// Takes the drawable already set as the view's background by getViewByMsg, so the
			// animation runs on the visible bubble.
			voiceAnim = (AnimationDrawable) view.getBackground();
			sendTime = msgData.getSendTime();
			senderID = msgData.getSenderID();
		}
	}

	/**
	 * View holder stored in each row's tag; its L and R fields belong to the received and
	 * own-message sides.
	 */
	class Msg {
		FrameLayout dynLyoutL;
		FrameLayout dynLyoutR;
		TextView time;
		TextView username;
		TextView timelengthR;
		TextView timelengthL;
		ImageView iconR;
		ImageView iconL;
		ImageView flagL;
		LinearLayout layoutL;
		RelativeLayout layoutR;
	}

	public static interface DataListener {
		void reSend(MsgData msg);

		void forward(MsgData msg);
	}

	/**
	 * Indices must match the item order of R.array.chatpopupitem used in the long-press dialog.
	 */
	static final int ITEM_RESEND = 0;
	static final int ITEM_FORWARD = 1;

	/**
	 * Clears the tracked message so no row restarts an animation, and later onStop callbacks skip
	 * their stop.
	 */
	public void stopActivity() {
		animationPlay.reset();
	}
}
