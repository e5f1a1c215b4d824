/*
 * Logs the user in and loads the data the main screen needs, as a chain of requests that share one
 * progress dialog. A good login saves the credentials, wipes the local database and asks for the
 * vehicle list, unless the server demands a password change first. The vehicle list is stored by a
 * SaveTask, whose end triggers the default-vehicle request. That request then triggers the
 * user-settings request, which opens ActivityTabHost and closes this screen. The dialog is
 * dismissed only at the end of the chain, on a failed login or on an error. The forgotten-password
 * button sends a separate request that reports its result in a toast.
 */
package cz.ixvovo.android;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.GAAction;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SaveTask.SaveTaskType;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallPrihlaseniResult;
import cz.ixvovo.android.model.CallRoot;
import cz.ixvovo.android.model.CallVychoziVozidloIDResult;
import cz.ixvovo.android.model.PrihlaseniVysledek;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.ToggleSwitcherStay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. After a good login it saves the credentials, loads the vehicles, the default
 * vehicle and the user's settings, then opens ActivityTabHost.
 */
public class ActivityLogin extends ActivityRoot
		implements	OnClickListener,
					KJPDARequest.KJPDAListener,
					SaveTask.OnSaveTaskEndListener {

	private static final String TAG = "ActivityLogin";

	/**
	 * Request code for the forced password change, checked in onActivityResult.
	 */
	private static final int PASS_CHANGE_REQUEST_CODE = 1;

	private EditText jmeno, heslo;
	private ToggleSwitcherStay zapamatovat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		FragHeader header = (FragHeader) getSupportFragmentManager().findFragmentById(R.id.header);
		if (header != null) {
			header.setupForLogin();
		}
		jmeno = (EditText) findViewById(R.id.loginNameEdit);
		heslo = (EditText) findViewById(R.id.loginPasswordEdit);
		zapamatovat = (ToggleSwitcherStay) findViewById(R.id.loginStaySwitcher);
		// The saved name is filled in only on a fresh start, so restored text is not overwritten.
		if (savedInstanceState == null) {
			jmeno.setText(SharedSettingsHelper.INSTANCE.getValueString("userNameSave"));
		}
		zapamatovat.setChecked(SharedSettingsHelper.INSTANCE.getValueBooleanTrue("checkedState"));
		zapamatovat.setOnClickListener(this);
		findViewById(R.id.loginBtn).setOnClickListener(this);
		findViewById(R.id.loginForgottenBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.loginStaySwitcher:
				// The switcher's state is flipped here on each click.
				zapamatovat.setChecked(!zapamatovat.getChecked());
				break;
			case R.id.loginBtn:
				prihlasit();
				break;
			case R.id.loginForgottenBtn:
				// This progress message is dismissed in the heslozapomenute branch of onResponse
				// or on an error.
				DialogHelper.INSTANCE.changeMessage(R.string.performingOperation, getSupportFragmentManager());
				try {
					JSONObject request = new JSONObject();
					request.put("jmeno", jmeno.getText().toString());
					NetworkUtils.INSTANCE.makeRequest(request, this, KJPDARequestType.heslozapomenute);
				} catch (JSONException e) {
					Log.e(TAG, "heslozapomenute: ", e);
				}
				break;
		}
	}

	private void prihlasit() {
		DialogHelper.INSTANCE.changeMessage(R.string.logingIn, getSupportFragmentManager());
		try {
			JSONObject request = new JSONObject();
			request.put("jmeno", jmeno.getText().toString());
			request.put("heslo", heslo.getText().toString());
			// verze_aplikace and typ_aplikace are sent as fixed values.
			request.put("verze_aplikace", 4);
			request.put("token", SharedSettingsHelper.INSTANCE.getValueString("registration_id"));
			request.put("typ_aplikace", 0);

			NetworkUtils.INSTANCE.makeRequest(request, this, KJPDARequestType.login);
		} catch (JSONException e) {
			Log.e(TAG, "prihlasit: ", e);
		}
	}

	/**
	 * After the forced password change (ValidniHeslo false) logs in again with the new password.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ActivityPassChange stores the new password under "passwordSave" before returning
		// RESULT_OK, so the field gets the new password and prihlasit sends it.
		if (requestCode == PASS_CHANGE_REQUEST_CODE && resultCode == RESULT_OK) {
			heslo.setText(SharedSettingsHelper.INSTANCE.getValueString("passwordSave"));
			prihlasit();
		}
	}

	@Override
	public void onResponse(JSONObject result, KJPDARequestType type) {
		ContentResolver cr = getContentResolver();
		switch (type) {
			case login:
				CallPrihlaseniResult prihlaseni = NetworkUtils.INSTANCE.parse(result, CallPrihlaseniResult.class);
				switch (PrihlaseniVysledek.get(prihlaseni.PrihlaseniVysledek)) {
					case OK:
						boolean zapamatovano = zapamatovat.getChecked();
						SharedSettingsHelper.INSTANCE.saveValueBoolean(ActivityTabHost.LOGIN, true);
						SharedSettingsHelper.INSTANCE.saveValueBoolean(ActivityTabHost.SAVELOGIN, zapamatovano);
						SharedSettingsHelper.INSTANCE.saveValueBoolean("checkedState", zapamatovano);
						SharedSettingsHelper.INSTANCE.saveValueString("userNameSave", jmeno.getText().toString());
						SharedSettingsHelper.INSTANCE.saveValueString("passwordSave", heslo.getText().toString());
						SharedSettingsHelper.INSTANCE.saveValueBoolean("freshlyLogged", true);
						GAHelper.sendAction(GAAction.Prihlaseni);
						// The database is wiped before the vehicle list for this account is
						// stored.
						Utils.wipeDB(this);

						// A response without ValidniHeslo counts as a valid password.
						if (result.optBoolean("ValidniHeslo", true)) {
							Vozidlo.getSeznamVozidel(getSupportFragmentManager(), this);
						} else {
							DialogHelper.INSTANCE.dismissProgressDialog();
							startActivityForResult(new Intent(this, ActivityPassChange.class), PASS_CHANGE_REQUEST_CODE);
						}
						// Returning skips the dismiss below, so the dialog stays up while the
						// chain of requests continues.
						return;
					case SpatneHeslo:
					case KomunikacniChyba:
						chybaPrihlaseni(R.string.badPassword);
						break;
					case UzivatelBlokovan:
						chybaPrihlaseni(R.string.loginUserBlocked);
						break;
					// AplikaceNedostupna shows no message; only the dialog is dismissed.
					case AplikaceNedostupna:
						break;
					case FirmaBlokovana:
						chybaPrihlaseni(R.string.loginFirmBlocked);
						break;
					case ZadnyTarifRozsireni:
						chybaPrihlaseni(R.string.error_missing_permissions);
						break;
					case ZadnyTarif:
						chybaPrihlaseni(R.string.loginUserNoTarif);
						break;
					default:
						chybaPrihlaseni(R.string.error_other);
						break;
				}
				DialogHelper.INSTANCE.dismissProgressDialog();
				break;
			case seznamVozidel:
				// Stores the vehicles in the background; onSaveTaskEnd continues the chain.
				new SaveTask(cr, this, SaveTaskType.vozidla).execute(result);
				break;
			case vychoziVozidlo:
				VozidloMeta.setVychozi(cr, NetworkUtils.INSTANCE.parse(result, CallVychoziVozidloIDResult.class).VozidloID);
				// If the server's id set no default, the first stored vehicle becomes the default.
				if (!VozidloMeta.hasVychozi(cr)) {
					VozidloMeta.setVychozi(cr, VozidloMeta.getFirstId(cr));
				}
				try {
					NetworkUtils.INSTANCE.makeRequest(new JSONObject(), this, KJPDARequestType.nastaveniUzivatele);
				} catch (JSONException e) {
					Log.e(TAG, "nastaveniUzivatele: ", e);
				}
				break;
			case nastaveniUzivatele:
				try {
					// If one key is missing, the later values are not saved, but the screen still
					// moves on.
					SharedSettingsHelper.INSTANCE.saveSpeedMidRange(result.getInt("RychlostStredni"));
					SharedSettingsHelper.INSTANCE.saveSpeedMaxRange(result.getInt("RychlostMax"));
					SharedSettingsHelper.INSTANCE.saveTimeInactiveMid(result.getInt("NeaktivitaStredni"));
					SharedSettingsHelper.INSTANCE.saveTimeInactiveMax(result.getInt("NeaktivitaMax"));
				} catch (JSONException e) {
					Log.e(TAG, "nastaveniUzivatele: ", e);
				}
				DialogHelper.INSTANCE.dismissProgressDialog();
				startActivity(new Intent(this, ActivityTabHost.class));
				// Closing this screen keeps Back from returning to the login.
				finish();
				break;
			case heslozapomenute:
				DialogHelper.INSTANCE.dismissProgressDialog();
				// Status 0 means the password was sent.
				Toast.makeText(this, NetworkUtils.INSTANCE.parse(result, CallRoot.class).Status == 0
						? R.string.loginPasswordSent : R.string.loginPasswordNotSent, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	private void chybaPrihlaseni(int duvod) {
		// Combines the general login error with the reason, as "error: reason".
		String message = String.format("%s: %s", getString(R.string.loginError), getString(duvod));
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTaskType type) {
		// Runs after the vehicle list is stored, and asks for the default vehicle next.
		Vozidlo.getVychoziVozidlo(this);
	}

	@Override
	public void onVolleyError(VolleyError error) {
		// Any connection failure in the chain ends it here, with the dialog closed.
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
	}

	@Override
	public void onReauthenticateError() {
		// On a reauthentication failure only the progress dialog is closed.
		DialogHelper.INSTANCE.dismissProgressDialog();
	}
}
