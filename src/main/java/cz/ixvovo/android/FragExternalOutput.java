/*
 * Bottom-anchored dialog for one external device of the vehicle: it shows the device's name, its
 * state text and the time of its last update, with close, off, on and refresh buttons. The device
 * is passed as a serializable argument and read in onCreate before onCreateView uses it. The off,
 * on and refresh buttons send the request through the host ActivityTabHost's vozidlo, with the
 * activity as listener, and then close the dialog.
 */
package cz.ixvovo.android;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.network.KJPDARequest;

public class FragExternalOutput extends DialogFragment implements View.OnClickListener {

	private ExterniZarizeni zarizeni;

	/**
	 * The device must be Serializable, since it travels in the argument bundle and onCreate reads
	 * it back from there.
	 */
	public static FragExternalOutput newInstance(ExterniZarizeni zarizeni) {
		FragExternalOutput fragment = new FragExternalOutput();

		Bundle args = new Bundle();
		args.putSerializable("device", zarizeni);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		zarizeni = (ExterniZarizeni) getArguments().getSerializable("device");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_external_output, container, false);
		view.findViewById(R.id.externalDialogClose).setOnClickListener(this);
		view.findViewById(R.id.externalBtnOff).setOnClickListener(this);
		view.findViewById(R.id.externalBtnOn).setOnClickListener(this);
		view.findViewById(R.id.externalDialogRefresh).setOnClickListener(this);

		TextView name = (TextView) view.findViewById(R.id.externalUnitName);
		name.setText(zarizeni.Nazev + " - " + getString(zarizeni.getStateText()));

		TextView lastActualization = (TextView) view.findViewById(R.id.externalUnitLastActualization);
		// A null lastInfoDate shows a "not done" text in place of the time.
		lastActualization.setText(getString(R.string.extarnalUnitDialogLastActualization) + " - "
				+ ((zarizeni.lastInfoDate == null) ? getString(R.string.extarnalUnitDialogNotDone) : Utils
						.getCorrectTime("HH:mm dd.MM.yyyy", zarizeni.lastInfoDate)));

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dialog dialog = new Dialog(getActivity());

		// requestFeature has to run before the dialog gets its content, which happens later when
		// the fragment attaches the view from onCreateView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Pins the dialog to the bottom centre of the screen, and touches outside it do not close
		// it.
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		dialog.getWindow().setAttributes(params);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.externalDialogClose:
				this.dismiss();
				break;
			case R.id.externalBtnOff:
			case R.id.externalBtnOn:
				((ActivityTabHost) getActivity()).vozidlo.setExterniStav(getFragmentManager(),
						(KJPDARequest.KJPDAListener) getActivity(), zarizeni.Typ, v.getId() == R.id.externalBtnOn, true);
				this.dismiss();
				break;
			case R.id.externalDialogRefresh:
				((ActivityTabHost) getActivity()).vozidlo.getStavExternichJednotek(getFragmentManager(),
						(KJPDARequest.KJPDAListener) getActivity(), true);
				this.dismiss();
				break;
		}
	}
}
