/*
 * Other tab's menu, a list with one logout entry. Tapping the entry and the header's small button
 * both call odhlasit(false) on the host ActivityTabHost. On start it finds the activity's header
 * fragment, sets it up for this screen and becomes its listener; unlike FragCosts, a missing
 * header here throws. The traffic-map key and the OnShowTraffic listener are shared with
 * FragOther, which registers itself through registerListenerToShowTraffic.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.ixvovo.android.view.FragHeader;

public class FragOthers extends FragmentRoot implements AdapterView.OnItemClickListener, FragHeader.HeaderListener {

	public static final String IS_TRAFFIC_MAP = "isTrafficMap";

	private FragHeader header;
	private OthersAdapter adapter;
	private ListView list;
	private boolean hasTraffic;
	private OnShowTraffic listener;

	/**
	 * Instance method, so it needs an existing FragOthers to call it; it returns a new fragment
	 * with an empty argument bundle.
	 */
	public FragOthers newInstance() {
		FragOthers fragment = new FragOthers();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	public void registerListenerToShowTraffic(OnShowTraffic listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("FragOtherOrMap", "FragOthers onCreateView");
		View v = inflater.inflate(R.layout.fragment_others, container, false);
		list = (ListView) v.findViewById(R.id.othersList);
		adapter = new OthersAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		hasTraffic = getResources().getBoolean(R.bool.hasTraffic);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(header == null){
			header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
		}
		header.setupForOthers();
		header.setHeaderListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((ActivityTabHost) getActivity()).odhlasit(false);
	}

	class OthersAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public OthersAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count of 1 must match getItem and getView, which handle only position 0.
			return 1;
		}

		@Override
		public String getItem(int position) {
			// Any position other than 0 gives null.
			String result = null;

			switch (position) {
				case 0:
					result = getString(R.string.menuMainLogout);
					break;
			}

			return result;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e("FragOtherOrMap", "FragOthers getView");
			// Reuses a recycled row view when one is given and inflates a new one otherwise.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_other, parent, false);
			}

			TextView textView = (TextView) convertView.findViewById(R.id.othersItemtext);
			textView.setText(getItem(position));

			ImageView icon = (ImageView) convertView.findViewById(R.id.othersImage);

			// Only position 0 sets an icon, so a recycled row keeps whatever icon it had before.
			if (position == 0) {
				icon.setImageResource(R.drawable.icon_logout);
			}

			return convertView;
		}

	}

	public interface OnShowTraffic {
		public void onShowTrafic();
	}

	@Override
	public void onHeaderSmallBtnClick() {
		((ActivityTabHost) getActivity()).odhlasit(false);
	}

	@Override
	public void onUnitChanged() {

	}
}
