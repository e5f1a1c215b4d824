package cz.ixvovo.android.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * CursorAdapter that puts section headers between its rows. The keys of the section map are
 * positions in the combined list of headers and rows; every other position is a cursor row.
 */
public abstract class CursorSectionAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;
	private SortedMap<Integer, Object> mSections = new TreeMap<Integer, Object>();

	public CursorSectionAdapter(Context context) {
		super(context, null, 0);
		mInflater = LayoutInflater.from(context);
	}

	public LayoutInflater getInflater() {
		return mInflater;
	}

	public Map<Integer, Object> getListSections() {
		return mSections;
	}

	/**
	 * Gets a cursor already on its first row and returns the headers keyed by list position.
	 */
	protected abstract SortedMap<Integer, Object> initializeSections(Cursor cursor);

	protected boolean isSection(int position) {
		return mSections.containsKey(position);
	}

	protected abstract void bindSeparatorView(View view, Context context, Object section);

	protected abstract View newSeparatorView(Context context, Object section, ViewGroup parent);

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		mSections = newCursor != null && newCursor.moveToFirst() ? initializeSections(newCursor)
				: new TreeMap<Integer, Object>();
		return super.swapCursor(newCursor);
	}

	/** The cursor row shown at a list position: the position less the headers above it. */
	private int toCursorPosition(int position) {
		return position - mSections.headMap(position).size();
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		return count == 0 ? 0 : count + mSections.size();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSection(position) ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSection(position);
	}

	@Override
	public Object getItem(int position) {
		return isSection(position) ? mSections.get(position) : super.getItem(toCursorPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return isSection(position) ? -1 : super.getItemId(toCursorPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isSection(position)) {
			Object section = mSections.get(position);
			View view = convertView != null ? convertView : newSeparatorView(mContext, section, parent);
			bindSeparatorView(view, mContext, section);
			return view;
		}
		return super.getView(toCursorPosition(position), convertView, parent);
	}
}
