// Stand-in for eu.erikw PullToRefreshListView: a ListView with a text header; pulling the list down
// from its top past the header's height and releasing it starts a refresh.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private final TextView header;
	private OnRefreshListener listener;
	private String pullText = "Pull to refresh", releaseText = "Release to refresh", refreshingText = "Loading...";
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		header.setPadding(pad, pad, pad, pad);
		header.setText(pullText);
		// The header stays a plain, always visible text row, whereas eu.erikw's list keeps it
		// hidden above the first item until the list is pulled.
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		listener = onRefreshListener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setText(pullText);
	}

	public void setTextPullToRefresh(String text) {
		pullText = text;
		if (!refreshing) header.setText(text);
	}

	public void setTextReleaseToRefresh(String text) {
		releaseText = text;
	}

	public void setTextRefreshing(String text) {
		refreshingText = text;
		if (refreshing) header.setText(text);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean pulled = downY >= 0 && ev.getY() - downY > header.getHeight();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = !refreshing && getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0) header.setText(pulled ? releaseText : pullText);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulled && ev.getAction() == MotionEvent.ACTION_UP) {
				refreshing = true;
				header.setText(refreshingText);
				if (listener != null) listener.onRefresh();
			} else if (downY >= 0) {
				header.setText(pullText);
			}
			downY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
