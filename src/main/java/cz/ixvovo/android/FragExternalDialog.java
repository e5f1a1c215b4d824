/*
 * Asks the user to confirm a request about the vehicle's external units before it is sent. The
 * query type, the device number and the on/off flag travel in the argument bundle and are read
 * back in onCreate, so they survive re-creation of the fragment. On OK, the activity's vozidlo
 * either requests the units' state (Aktualizace) or sets one device's state (Zapis), with the host
 * activity as listener. The host must be an ActivityTabHost that implements KJPDAListener.
 */
package cz.ixvovo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cz.ixvovo.android.model.QueryType;
import cz.ixvovo.android.network.KJPDARequest;

public class FragExternalDialog extends DialogFragment {

	private QueryType type;
	private int zarizeni;
	private boolean zapnuto;

	/**
	 * Use this factory rather than the constructor, because onCreate reads all three values from
	 * the arguments it sets.
	 */
	public static FragExternalDialog newInstance(QueryType type, int zarizeni, boolean zapnuto) {
		FragExternalDialog dialog = new FragExternalDialog();

		Bundle args = new Bundle();
		args.putSerializable("queryType", type);
		args.putInt("zarizeni", zarizeni);
		args.putBoolean("zapnuto", zapnuto);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = (QueryType) getArguments().getSerializable("queryType");
		zarizeni = getArguments().getInt("zarizeni");
		zapnuto = getArguments().getBoolean("zapnuto");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.externalDialogTitleGPRS)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Both calls pass false as their last argument, unlike FragExternalOutput,
						// which makes the same calls with true. Cancel only closes the dialog.
						switch (type) {
							case Aktualizace:
								((ActivityTabHost)getActivity()).vozidlo.getStavExternichJednotek(getFragmentManager(), (KJPDARequest.KJPDAListener) getActivity(), false);
								break;
							case Zapis:
								((ActivityTabHost)getActivity()).vozidlo.setExterniStav(getFragmentManager(), (KJPDARequest.KJPDAListener) getActivity(), zarizeni, zapnuto, false);
								break;
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		// Create the AlertDialog object and return it
		return builder.create();
	}

}
