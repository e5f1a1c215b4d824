package cz.ixvovo.android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab host of the main and track screens: the support library's FragmentTabHost, whose tab
 * tags double as the tags of the tab fragments.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

	public FragmentTabHost(Context context) {
		super(context);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
