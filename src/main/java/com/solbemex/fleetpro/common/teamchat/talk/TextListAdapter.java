/*
 * Shows each string of a Vector as one row in the platform simple_list_item_1 layout, reusing a
 * row passed in as convertView. The adapter reads the caller's Vector directly, so edits to it
 * show once notifyDataSetChanged runs. notifyDataSetChanged(Vector) swaps in a new list and
 * redraws.
 */
package com.solbemex.fleetpro.common.teamchat.talk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * One plain text row per predefined text.
 */
public class TextListAdapter extends BaseAdapter {
	Activity mContext;
	Vector<String> mTextList;

	public TextListAdapter(Activity context, Vector<String> textList) {
		mContext = context;
		mTextList = textList;
	}

	public int getCount() {
		return mTextList.size();
	}

	public Object getItem(int position) {
		return mTextList.get(position);
	}

	public long getItemId(int position) {
		// The row position doubles as the id, so ids do not stay with their text when the list
		// changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		if (item == null) {
			item = mContext.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) item.findViewById(android.R.id.text1)).setText(mTextList.get(position));
		return item;
	}

	/**
	 * Shows the given list from now on and redraws.
	 */
	public void notifyDataSetChanged(Vector<String> textList) {
		mTextList = textList;
		notifyDataSetChanged();
	}
}
