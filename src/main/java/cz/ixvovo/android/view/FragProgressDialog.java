/*
 * Blocking progress dialog fragment. newInstance stores a message resource id. onCreateDialog
 * builds a non-cancelable, indeterminate ProgressDialog and locks the activity to its current
 * orientation. onStop dismisses the dialog and releases that lock. show adds the fragment in a
 * transaction that tolerates state loss, and setMessage changes the text while the dialog exists.
 */
package cz.ixvovo.android.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import cz.ixvovo.android.R;

public class FragProgressDialog extends DialogFragment {

    private FragmentManager fm;
    private String tag;

    static public FragProgressDialog newInstance(int msgId) {
        FragProgressDialog f = new FragProgressDialog();

        // Supply the message resource id as an argument.
        Bundle args = new Bundle();
        args.putInt("msg", msgId);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Log.e("DialogProgress", "FragProgressDialog.onCreate");

        ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.setTitle(R.string.wait);
        // A message id of -1 shows the title only.
        if (getArguments().getInt("msg") != -1) {
            progress.setMessage(getString(getArguments().getInt("msg")));
        }
        // Keeps this fragment instance across activity recreation.
        setRetainInstance(true);

        // Locks to the sensor variant of the current orientation, so the device can turn 180
        // degrees but cannot switch between portrait and landscape. For example, a dialog opened
        // in landscape ignores a rotation to portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        return progress;
    }

    @Override
    public void onStop() {
        // Dismissing with state loss allowed avoids an exception when onStop runs after the
        // activity has saved its state; the orientation lock is then released.
        dismissAllowingStateLoss();

        Log.e("DialogProgress", "FragProgressDialog.onStop");

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        super.onStop();

    }

    public void setMessage(int msg) {
        Log.d("FragProgressDialog",getString(msg));
        ProgressDialog p = (ProgressDialog) getDialog();
        // getDialog() is null before onCreateDialog and after dismissal; in that case the message
        // is only logged.
        if(p != null) {
            p.setMessage(getString(msg));
        } else {
            Log.e("FragProgressDialog","getDialog() == null");
        }
    }

    @Override
    public void show(FragmentManager fm,String tag) {

        Log.e("DialogProgress", "FragProgressDialog.show");

        this.fm = fm;
        this.tag = tag;
        FragmentTransaction ft = this.fm.beginTransaction();
        // Removing and then adding in one transaction lets the same instance be shown again under
        // the given tag; commitAllowingStateLoss lets show run even after the activity has saved
        // its state.
        ft.remove(this);
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
