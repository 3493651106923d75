// Stand-in for Android-PullToRefresh's PullToRefreshBase, for this build. It wraps the refreshable
// view; a subclass calls startRefresh when the user asks for a refresh, and the app calls
// onRefreshComplete when it is done.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;

	protected PullToRefreshBase(Context context) {
		super(context);
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	/** Called when refreshing starts or stops, so the subclass can show it. */
	protected abstract void onRefreshingChanged(boolean refreshing);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	protected final void startRefresh() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		onRefreshingChanged(true);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
	}

	public final void onRefreshComplete() {
		if (refreshing) {
			refreshing = false;
			onRefreshingChanged(false);
		}
	}
}
