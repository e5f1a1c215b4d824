/*
 * Shows the selected vehicle's state, counters, details and enabled external devices, and lets the
 * user align the odometer or the tank. load() resets the last-track tank figure, draws what the
 * vehicle already holds, sets the activity's dashboardLoading flag and starts a chain of requests.
 * Each answer arrives in onResponse, which stores the value and calls next(); next() redraws and,
 * while mChain is set, sends the following request. An accepted alignment re-reads only the
 * aligned value with mChain cleared, so next() ends there. Each path that ends a load goes through
 * stop(), which clears the flag and closes the progress dialog.
 */
package cz.ixvovo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.GAScreen;
import cz.ixvovo.android.common.MyDigitsKeyListener;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.model.CallRoot;
import cz.ixvovo.android.model.CallStav;
import cz.ixvovo.android.model.CallStavTachometru;
import cz.ixvovo.android.model.CallVratExterniZarizeni;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.model.VysledekOperace;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;

import org.json.JSONObject;

/**
 * Dashboard of the selected vehicle (tab "0"). A load reads the odometer, the tank, the tank
 * after the last track and the external devices in that order; the map tab waits meanwhile.
 */
public class FragVehicle extends FragmentRoot implements KJPDARequest.KJPDAListener, FragHeader.HeaderListener,
		View.OnClickListener {

	/**
	 * Root of the inflated layout; showVehicle and setText look views up in it, so they need
	 * onCreateView to have run first.
	 */
	private View mView;
	/**
	 * Container that showVehicle empties and refills with one row per enabled device on every
	 * redraw.
	 */
	private LinearLayout mDevices;
	private FragHeader header;
	/**
	 * Tank level after the last track, held here and not on the vehicle; load resets it to 0 so a
	 * figure from the previous load is not shown.
	 */
	private double stavPosledniTrasa;
	/**
	 * True while the whole chain runs; a re-read after an alignment stops after its one request.
	 */
	private boolean mChain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GAHelper.sendScreenName(GAScreen.Dashboard);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mView = inflater.inflate(R.layout.fragment_vehicle, container, false);
		mDevices = (LinearLayout) mView.findViewById(R.id.dashDevices);
		// Only these two tiles get this listener besides device rows, so onClick treats any view
		// without a device tag as one of them.
		mView.findViewById(R.id.dashOdometerTile).setOnClickListener(this);
		mView.findViewById(R.id.dashFuelTile).setOnClickListener(this);
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The header fragment is looked up once and kept; if the activity has none, the header
		// set-up is skipped.
		if (header == null) {
			header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
		}
		if (header != null) {
			header.setupForVehicle();
			header.setHeaderListener(this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load runs here because load casts getActivity() to ActivityTabHost and reads
		// the vehicle it holds.
		load();
	}

	@Override
	public void onUnitChanged() {
		// Another vehicle was picked, so the whole chain runs again for it.
		load();
	}

	private void load() {
		Vozidlo v = getVehicle();
		// With no vehicle selected nothing is drawn and the tab-host flag is left as it was.
		if (v == null) {
			return;
		}
		stavPosledniTrasa = 0;
		// Draws the cached values at once so the tiles are filled while the requests run.
		showVehicle();
		((ActivityTabHost) getActivity()).dashboardLoading = true;
		// Set before the first request so that next() goes on to the tank request when the
		// odometer answer arrives.
		mChain = true;
		v.getStavTachometru(getFragmentManager(), this);
	}

	/**
	 * Called by ActivityTabHost after a device push changed vozidlo.zarizeni.
	 */
	public void notifikaceRefresh() {
		// A push may arrive before the view exists or with no vehicle chosen; the redraw is then
		// skipped and the next load draws the devices.
		if (mView != null && getVehicle() != null) {
			showVehicle();
		}
	}

	private void showVehicle() {
		Vozidlo v = getVehicle();
		// Stav, Druh and Tarif index string arrays directly, so each must lie within the length of
		// its array.
		setText(R.id.dashState, getResources().getStringArray(R.array.dashStates)[v.Stav]);
		((ImageView) mView.findViewById(R.id.dashStateIcon)).setImageResource(v.getDrawableBigState());
		// Tiles the vehicle lacks are hidden, but their texts are still set below.
		mView.findViewById(R.id.dashOdometerTile).setVisibility(v.MaTachometr ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.dashEngineHoursTile).setVisibility(v.MaMotohodiny ? View.VISIBLE : View.GONE);
		setText(R.id.dashOdometer, tile(v.Tachometr, R.string.dashUnitKm));
		setText(R.id.dashEngineHours, tile(v.Motohodiny, R.string.dashUnitHours));
		setText(R.id.dashFuel, tile(v.StavNadrze, R.string.dashUnitLitres));
		setText(R.id.dashFuelLastTrack, tile(stavPosledniTrasa, R.string.dashUnitLitres));
		setText(R.id.dashMake, v.Znacka);
		setText(R.id.dashKind, getResources().getStringArray(R.array.dashKinds)[v.Druh]);
		setText(R.id.dashDepartment, v.Oddeleni);
		setText(R.id.dashDriver, v.Ridic);
		setText(R.id.dashTariff, getResources().getStringArray(R.array.dashTariffs)[v.Tarif]);

		// Rows are rebuilt from scratch on every call, so a device disabled since the last draw
		// disappears.
		mDevices.removeAllViews();
		if (v.zarizeni != null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (ExterniZarizeni z : v.zarizeni) {
				if (!z.Povoleno) {
					continue;
				}
				View row = inflater.inflate(R.layout.item_external_device, mDevices, false);
				((TextView) row.findViewById(R.id.externalDeviceName)).setText(z.Nazev);
				((TextView) row.findViewById(R.id.externalDeviceState)).setText(z.getStateText());
				// The device itself is the row's tag; onClick uses it to tell device rows from the
				// two tiles.
				row.setTag(z);
				row.setOnClickListener(this);
				mDevices.addView(row);
			}
		}
		// The section label shows only when at least one row was added; a null or all-disabled
		// list hides it.
		mView.findViewById(R.id.dashDevicesLabel).setVisibility(mDevices.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	private CharSequence tile(double value, int unit) {
		// Values are rounded to whole units before formatting, e.g. 12345.6 km shows as 12346.
		return TextFormatter.formatTileText(getActivity(), TextFormatter.formatValue((int) Math.round(value)), getString(unit));
	}

	private void setText(int id, CharSequence text) {
		((TextView) mView.findViewById(id)).setText(text);
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof ExterniZarizeni) {
			FragExternalOutput.newInstance((ExterniZarizeni) v.getTag()).show(getFragmentManager(), "externalOutput");
		} else {
			// Any other clicked view is a tile: the odometer tile aligns the odometer, the fuel
			// tile the tank.
			showAlignDialog(v.getId() == R.id.dashOdometerTile);
		}
	}

	/**
	 * Asks for the new odometer or tank value and sends it.
	 */
	private void showAlignDialog(final boolean tachometr) {
		final EditText edit = new EditText(getActivity());
		edit.setKeyListener(new MyDigitsKeyListener());
		new AlertDialog.Builder(getActivity())
				.setTitle(tachometr ? R.string.dashAlignOdometer : R.string.dashAlignFuel)
				.setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						double stav;
						try {
							// A decimal comma is turned into a dot, so 45,5 parses as 45.5.
							stav = Double.parseDouble(edit.getText().toString().replace(',', '.'));
						} catch (NumberFormatException e) {
							// Empty or unparsable input closes the dialog and sends nothing.
							return;
						}
						if (tachometr) {
							// The answer comes back to onResponse with the type setStavTachometru.
							getVehicle().setTachometr(getFragmentManager(), FragVehicle.this, stav);
						} else {
							getVehicle().setStavNadrze(getFragmentManager(), FragVehicle.this, stav);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
		Vozidlo v = getVehicle();
		switch (type) {
			case stavTachometru:
				CallStavTachometru tachometr = NetworkUtils.INSTANCE.parse(response, CallStavTachometru.class);
				// A null odometer reading keeps the previous value but still moves the chain on.
				if (tachometr.Stav != null) {
					v.Tachometr = tachometr.Stav;
				}
				next(v, type);
				break;
			case stavNadrze:
				v.StavNadrze = NetworkUtils.INSTANCE.parse(response, CallStav.class).Stav;
				next(v, type);
				break;
			case stavNadrzePosledniTrasa:
				stavPosledniTrasa = NetworkUtils.INSTANCE.parse(response, CallStav.class).Stav;
				next(v, type);
				break;
			case vratExterniZarizeni:
				ExterniZarizeni[] zarizeni = NetworkUtils.INSTANCE.parse(response, CallVratExterniZarizeni.class).Zarizeni;
				if (zarizeni != null) {
					// Keeps the states that earlier pushes brought.
					for (ExterniZarizeni z : zarizeni) {
						// Each device records the id of the vehicle it belongs to.
						z.vozidloId = v.ID;
						if (v.zarizeni != null) {
							for (ExterniZarizeni old : v.zarizeni) {
								// Devices are matched by Typ; if two old entries share a type, the
								// later one's state wins.
								if (old.Typ == z.Typ) {
									z.stav = old.stav;
									z.lastInfoDate = old.lastInfoDate;
								}
							}
						}
					}
				}
				// A null list is stored as well, which leaves showVehicle with no device rows.
				v.zarizeni = zarizeni;
				// The new list is also written to the content provider under this vehicle's id.
				VozidloMeta.updateExternalState(getActivity().getContentResolver(), v.ID, zarizeni);
				next(v, type);
				break;
			case setStavTachometru:
			case setStavNadrze:
				int status = NetworkUtils.INSTANCE.parse(response, CallRoot.class).Status;
				// Status 0 counts as accepted; clearing mChain makes next() end the load after the
				// single re-read below.
				if (status == 0) {
					mChain = false;
					if (type == KJPDARequest.KJPDARequestType.setStavTachometru) {
						v.getStavTachometru(getFragmentManager(), this);
					} else {
						v.getStavNadrze(getFragmentManager(), this);
					}
				} else {
					// A refused alignment ends loading; only the over-limit result gets its own
					// message.
					stop();
					Rtns.ShowAlertDialog(R.string.error, VysledekOperace.get(status) == VysledekOperace.PrekrocenLimitZarovnani
							? R.string.dashAlignLimit : R.string.error_other, getActivity());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Shows what came and sends the next request of the chain, or ends the load.
	 */
	private void next(Vozidlo v, KJPDARequest.KJPDARequestType type) {
		showVehicle();
		// The chain runs odometer, tank, tank after last track, devices; the devices answer, a
		// re-read after an alignment and any other type fall through to stop().
		if (mChain && type == KJPDARequest.KJPDARequestType.stavTachometru) {
			v.getStavNadrze(getFragmentManager(), this);
		} else if (mChain && type == KJPDARequest.KJPDARequestType.stavNadrze) {
			v.getStavNadrzePosledniTrasa(getFragmentManager(), this);
		} else if (mChain && type == KJPDARequest.KJPDARequestType.stavNadrzePosledniTrasa) {
			v.vratExterniZarizeni(getFragmentManager(), this);
		} else {
			stop();
		}
	}

	private void stop() {
		mChain = false;
		((ActivityTabHost) getActivity()).dashboardLoading = false;
		DialogHelper.INSTANCE.dismissProgressDialog();
	}

	@Override
	public void onVolleyError(VolleyError error) {
		// A network failure at any step ends the whole chain; values already received stay on
		// screen.
		stop();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}

	@Override
	public void onReauthenticateError() {
		// A failed re-login ends loading without an alert.
		stop();
	}

	@Override
	public void onHeaderSmallBtnClick() {
		((ActivityTabHost) getActivity()).odhlasit(false);
	}
}
