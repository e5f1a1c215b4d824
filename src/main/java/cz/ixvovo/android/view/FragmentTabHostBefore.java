/*
 * Tab host that tells an optional listener about each tab change, passing the target index or tag,
 * before the superclass switches tabs.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.util.AttributeSet;

import cz.ixvovo.android.common.OnBeforeTabChangedListener;

public class FragmentTabHostBefore extends FragmentTabHost {

	private OnBeforeTabChangedListener mListener;
	
	public FragmentTabHostBefore(Context context) {
		super(context);
	}
	
    public FragmentTabHostBefore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setOnBeforeTabChangedListener(OnBeforeTabChangedListener listener) {
    	mListener = listener;
    }
    
    @Override
    public void setCurrentTab(int index) {
    	// Runs before super, so the listener still sees the old current tab.
    	if(mListener!=null)mListener.beforeTabChanged(index);
        super.setCurrentTab(index);
    }
    
    @Override
    public void setCurrentTabByTag(String tag) {
    	if(mListener!=null)mListener.beforeTabChanged(tag);
        super.setCurrentTabByTag(tag);
    }
	
}
