/*
 * Shows an on/off state on a RelativeLayout by swapping drawables on two child ImageViews,
 * switcherStayLeft and switcherStayRight. The children are looked up on the first setChecked call
 * and cached, so that call needs the layout's children to exist; the state starts checked, but no
 * images are set until then.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cz.ixvovo.android.R;

public class ToggleSwitcherStay extends RelativeLayout {
	
	private boolean isChecked = true;
	private ImageView left, right;

	public ToggleSwitcherStay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
		
		if(left == null)
			left = (ImageView) findViewById(R.id.switcherStayLeft);
		if(right == null)
			right = (ImageView) findViewById(R.id.switcherStayRight);
		
		// Uses the same drawable pairs as ToggleSwitcher: checked puts the knob on the left and
		// the on track on the right, unchecked the reverse.
		if(this.isChecked) {
			right.setImageResource(R.drawable.switcher_on);
			left.setImageResource(R.drawable.switcher_knob);
		} else {
			right.setImageResource(R.drawable.switcher_knob_off);
			left.setImageResource(R.drawable.switcher_off);
		}
	}
	
	public boolean getChecked() {
		return isChecked;
	}

}
