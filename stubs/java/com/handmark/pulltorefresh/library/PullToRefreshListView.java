// Stand-in for Android-PullToRefresh's PullToRefreshListView, for this build. The list's first row
// is a header (so item positions start at 1); tapping it starts a refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private final TextView header;

	public PullToRefreshListView(Context context) {
		super(context);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		header.setPadding(pad, pad, pad, pad);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRefresh();
			}
		});
		onRefreshingChanged(false);
		getRefreshableView().addHeaderView(header, null, false);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView list = new ListView(context);
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	protected void onRefreshingChanged(boolean refreshing) {
		header.setText(refreshing ? "Refreshing\u2026" : "Tap to refresh");
	}
}
