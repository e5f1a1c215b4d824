/*
 * A progress dialog that never starts a search, because its search request handler returns false
 * without launching one.
 */
package cz.ixvovo.android;

import android.app.ProgressDialog;
import android.content.Context;

public class SearchProofProgressDialog extends ProgressDialog{

	public SearchProofProgressDialog(Context context) {
		super(context);
	}

	@Override
	public boolean onSearchRequested() 
	{
	  return false;
	}
}
