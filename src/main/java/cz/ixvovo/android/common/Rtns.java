/*
 * Shows modal progress and alert dialogs from static methods. It keeps the last dialog of each
 * kind in a static field, so showing either kind first dismisses whatever an earlier call left on
 * screen. Callers pass string resource ids, or a ready message, plus a Context. The alert gets a
 * single OK button, and once shown, its title text and the platform title divider are recoloured
 * with the app's dialog foreground colour.
 */
package cz.ixvovo.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cz.ixvovo.android.R;
import cz.ixvovo.android.SearchProofProgressDialog;

public class Rtns {
	/**
	 * Last alert and progress dialog created here, kept so the next call can dismiss them; the
	 * references stay set after dismissal until replaced.
	 */
	private static AlertDialog alertDialog;
	private static SearchProofProgressDialog progressDialog;

	/**
	 * Zobrazi progress dialog s predanym titulkem a textem
	 * 
	 * @param titleId
	 * @param messageId
	 * @param context
	 */
	public static void ShowProgressDialog(int titleId, int messageId, Context context) {
		// Clears dialogs from earlier calls of either kind first, so they do not pile up under the
		// new one.
		DismissProgressDialog();

		progressDialog = new SearchProofProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle(titleId);
		// Not cancelable, and the field is private, so it goes away only when another
		// ShowProgressDialog or ShowAlertDialog call dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getString(messageId));
		progressDialog.show();
	}

	/**
	 * Zrusi progress dialog i alert dialog
	 */
	private static void DismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			// Exceptions from dismiss are ignored so the caller still gets its new dialog.
			try {
				progressDialog.dismiss();
			} catch (Exception ste) {
			}
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			try {
				alertDialog.dismiss();
			} catch (Exception ste) {
			}
		}
	}

	/**
	 * Zobrazi alert dialog s predanym titulkem a textem
	 * 
	 * @param titleId
	 * @param messageId
	 * @param context
	 */
	public static void ShowAlertDialog(int titleId, int messageId, Context context) {
		
		ShowAlertDialog(titleId, context.getString(messageId), context);
		
	}

	/**
	 * Zobrazi alert dialog s predanym titulkem a textem
	 * 
	 * @param titleId
	 * @param message
	 * @param context
	 */
	public static void ShowAlertDialog(int titleId, String message, Context context) {
		DismissProgressDialog();
		try {
			alertDialog = new AlertDialog.Builder(context).setTitle(titleId).setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
		} catch (Exception ex) {
			// If building fails the field is cleared and nothing is shown.
			alertDialog = null;
		}
		
		
		if (alertDialog!=null)
		{
			try
			{
		        // Styling runs after show(), when the window views exist; the title and divider
		        // are found by platform id names because AlertDialog does not expose them. If a
		        // lookup finds nothing, the next call throws into the catch and is only logged,
		        // leaving the dialog shown with whatever styling was already applied.
		        alertDialog.show();
		        
		        Resources resources = alertDialog.getContext().getResources();
		        int color = resources.getColor(R.color.DialogColorForeground);
		
		        final int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
		        TextView alertTitle = (TextView) alertDialog.getWindow().getDecorView().findViewById(alertTitleId);
		        alertTitle.setTextColor(color); // change title text color
		        
		        final int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
				      View titleDivider = alertDialog.getWindow().getDecorView().findViewById(titleDividerId);
				      titleDivider.setBackgroundColor(color);
			}
			catch (Exception ste)
			{
		        Log.e("test", String.valueOf(ste.getMessage()));
			}
		}
		
		
		
	}

}
