/*
 * Shows a title and message, given as string resource ids, with OK and Cancel buttons; both
 * buttons call back the hosting activity.
 */
package cz.ixvovo.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cz.ixvovo.android.R;

public class FragAlertDialog extends DialogFragment {
    
    /**
     * Stores the ids in the arguments bundle, so the dialog can be rebuilt when the fragment is
     * recreated.
     */
    public static FragAlertDialog newInstance(int message, int title) {
        FragAlertDialog frag = new FragAlertDialog();
        Bundle args = new Bundle();
        args.putInt("msg", message);
        args.putInt("title", title);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
                        
        // The activity must implement DialogInterface.OnClickListener, or the casts throw
        // ClassCastException.
        return new AlertDialog.Builder(getActivity())
                .setTitle( getString(getArguments().getInt("title")) )
                .setMessage( getString(getArguments().getInt("msg")) )
                .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) getActivity() )
                .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) getActivity() )
                .create();
    }
    
    @Override
    public void show(FragmentManager fm, String tag) {
        // Commits allowing state loss, so showing it after the activity saved its state does not
        // throw, though the dialog may then not be restored.
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();            
    }
}
