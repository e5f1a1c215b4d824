package cz.ixvovo.android.common;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cz.ixvovo.android.R;
import cz.ixvovo.android.view.FragAlertDialog;
import cz.ixvovo.android.view.FragProgressDialog;

/**
 * Enum singleton that tracks at most one progress dialog and one alert dialog. repeat is a shared
 * budget of 5 delayed retries, 10 ms apart, used by both retry paths below.
 */
public enum DialogHelper{
	
	INSTANCE;
	
	boolean isCreated = false;
	int repeat = 5;
	
	private final String TAG = "dialog";
	private FragProgressDialog progressDialog;
	private FragAlertDialog alertDialog;
	
	private FragmentManager fragmentManager;

	/**
	 * The previous dialog is dismissed first so only one is tracked. State-loss dismissal does not
	 * throw after the activity has saved its state.
	 */
	public void showProgressDialog(int textResource, FragmentManager fragmentManager) {
		Log.e("DialogProgress", "showProgressDialog");
		if(progressDialog != null) {
			progressDialog.dismissAllowingStateLoss(); 
			progressDialog = null;
		}
		progressDialog = FragProgressDialog.newInstance(textResource);
		progressDialog.setCancelable(false);
		progressDialog.show(fragmentManager, TAG);
	} 
	
	/**
	 *  This method changes message (for already shown ProgressDialog)
	 * @param textResource int from R.string
	 * @param fragmentManager
	 */
	public void changeMessage(final int textResource, final FragmentManager fragmentManager) {
		Log.e("DialogProgress", "changeMessage");
		this.fragmentManager = fragmentManager;
		
		// A null manager makes this method do nothing.
		if (fragmentManager != null) {
			// Reuse the field only while it is attached to an activity. After recreation the
			// manager may still hold the shown dialog under TAG, so look it up before creating a
			// new one. Shown again, a found dialog is made anew from its "msg", so that gets the
			// new message.
			if(progressDialog != null && !progressDialog.isDetached() && progressDialog.getActivity() != null) {
				progressDialog.setMessage(textResource);
			}
			else {
				progressDialog = (FragProgressDialog) fragmentManager.findFragmentByTag(TAG);
				if(progressDialog == null) {
					progressDialog = FragProgressDialog.newInstance(textResource);
					progressDialog.setCancelable(false);
				}
				else {
					progressDialog.getArguments().putInt("msg", textResource);
				}
				
				progressDialog.show(fragmentManager, TAG);
			}
		

			// Coloring needs the dialog window. If the window is not ready, retry through the
			// handler unless the dialog was dismissed meanwhile, and reset the budget on success.
			// Errors such as a missing system view are only logged.
			try {
				// Pokusím se obarvit titulek a oddělovač dialogu
				if(progressDialog.isAdded() && progressDialog.getDialog() != null) {
					Resources resources = progressDialog.getResources();
					int color = resources.getColor(R.color.DialogColorForeground);

					int textId = resources.getIdentifier("alertTitle", "id", "android");
					TextView textView = (TextView) progressDialog.getDialog().getWindow().getDecorView().findViewById(textId);
					textView.setTextColor(color);
	
					int dividerId = resources.getIdentifier("titleDivider", "id", "android");
					View divider = progressDialog.getDialog().getWindow().getDecorView().findViewById(dividerId);
					divider.setBackgroundColor(color);
					
					repeat = 5;
				}
				else {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(repeat != 0 && progressDialog != null) {
								repeat--;
								changeMessage(textResource, fragmentManager);
							}
						}
					}, 10);
				}
			} catch(Exception e) {
				Log.e("DialogProgress", "changeMessage - error " + e.getMessage() + ", pd.getDialog() - " + progressDialog.getDialog());
			}
		}
	}
	
	/**
	 * If nothing is tracked yet, retry up to repeat times at 10 ms. The Handler binds to the
	 * calling thread's Looper, so call this on a thread that has one.
	 */
	public void dismissProgressDialog() {
		if(progressDialog == null)
			Log.e("DialogProgress", "dismissProgressDialog: pd je null");
		else
			Log.e("DialogProgress", "dismissProgressDialog: pd neni null");
		if(progressDialog != null) {
			progressDialog.dismissAllowingStateLoss(); 
			progressDialog = null;
			repeat = 5;
		}
		else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(repeat != 0) {
						repeat--;
						dismissProgressDialog();
					}
					
				}
			}, 10);
		}
		
	}
	
	public void showAlertDialog(int textResource, int titleResource, String tag, FragmentManager fragmentManager) {
		Log.e("DialogProgress", "showAlertDialog");
		if(alertDialog != null) {
			alertDialog.dismissAllowingStateLoss(); 
			alertDialog = null;
		}
		alertDialog = FragAlertDialog.newInstance(textResource, titleResource);
		alertDialog.show(fragmentManager, tag);
		
		// Pokusím se obarvit titulek a oddělovač dialogu
		if(alertDialog.isAdded()) {
			Resources resources = alertDialog.getResources();
			int color = resources.getColor(R.color.DialogColorForeground);
			
			int textId = resources.getIdentifier("alertTitle", "id", "android");
			TextView textView = (TextView) alertDialog.getDialog().getWindow().getDecorView().findViewById(textId);
			textView.setTextColor(color);

			int dividerId = resources.getIdentifier("titleDivider", "id", "android");
			View divider = alertDialog.getDialog().getWindow().getDecorView().findViewById(dividerId);
			divider.setBackgroundColor(color);
		}
	}
	
	public void dismissAlertDialog() {
		Log.e("DialogProgress", "dismissAlertDialog");
		if(alertDialog != null) {
			alertDialog.dismissAllowingStateLoss(); 
			alertDialog = null;
		}
	}
}
