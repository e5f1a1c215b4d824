/*
 * Cursor-backed adapter for the traffic useky list. Each row is inflated from item_traffic_useky
 * and then filled from a Komunikace built from the current cursor row.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.ixvovo.android.R;
import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.Komunikace;
import cz.ixvovo.android.provider.KomunikaceMeta;

public class KomunikaceAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	
	public KomunikaceAdapter(Context context) {
		// Starts with no cursor and without auto-requery; rows appear only once a cursor is
		// supplied through the CursorAdapter API.
		super(context, null, false);
		mInflater=LayoutInflater.from(context);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Log.e("FragTrafficUseky", "bindView");
		Komunikace k=KomunikaceMeta.make(cursor);
		
		TextView tv=(TextView) view.findViewById(R.id.usekItemName);
		tv.setText(k.name);
		tv=(TextView) view.findViewById(R.id.usekItemCount);

		// Chooses the count label by number: 1 uses usek, 2 to 4 use useky, and 0 shows noUsek.
		// Any other value, such as 7 or a negative count, uses useku.
		if (k.pocetUseku == 1) {
			tv.setText(TextFormatter.formatTrafficUsekText(String.valueOf(k.pocetUseku), mContext.getString(R.string.usek)));
		} else if (k.pocetUseku >= 2 && k.pocetUseku < 5) {
			tv.setText(TextFormatter.formatTrafficUsekText(String.valueOf(k.pocetUseku), mContext.getString(R.string.useky)));
		} else if (k.pocetUseku == 0) {
			tv.setText(mContext.getString(R.string.noUsek));
		} else {
			tv.setText(TextFormatter.formatTrafficUsekText(String.valueOf(k.pocetUseku), mContext.getString(R.string.useku)));
		}
		
		ImageView iv=(ImageView)view.findViewById(R.id.usekItemState);
		iv.setImageResource(Utils.getTrafficStatusIcon(k.propustnost));
		
		TextView tv2=(TextView)view.findViewById(R.id.usekItemStateText);
		tv2.setText(Utils.getTrafficStatusText(k.propustnost));
		tv2.setTextColor(MapUtils.getColorFromStatus(k.propustnost));
		
		// Stores the row's model on its view so that code holding the view can read it back.
		view.setTag(k);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Not attached to parent here; the list view attaches the row itself.
		return mInflater.inflate(R.layout.item_traffic_useky, parent, false);
	}

}
