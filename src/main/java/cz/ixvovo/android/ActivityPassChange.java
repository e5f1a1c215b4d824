package cz.ixvovo.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.view.FragHeader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forced password change (login with ValidniHeslo false). On success it logs in anew: through
 * ActivityLogin when that started it for a result, else through ActivityTabHost's saved login.
 */
public class ActivityPassChange extends ActivityRoot implements OnClickListener, KJPDARequest.KJPDAListener {

	private static final String TAG = "ActivityPassChange";

	private EditText stare, nove, znovu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pass_change);

		FragHeader header = (FragHeader) getSupportFragmentManager().findFragmentById(R.id.header);
		if (header != null) {
			header.setupForLoginNoLogo();
		}
		stare = (EditText) findViewById(R.id.passOldEdit);
		nove = (EditText) findViewById(R.id.passNewEdit);
		znovu = (EditText) findViewById(R.id.passRepeatEdit);
		findViewById(R.id.passChangeBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!nove.getText().toString().equals(znovu.getText().toString())) {
			Toast.makeText(this, R.string.passChangeMismatch, Toast.LENGTH_SHORT).show();
			return;
		}
		DialogHelper.INSTANCE.changeMessage(R.string.performingOperation, getSupportFragmentManager());
		try {
			JSONObject request = new JSONObject();
			request.put("heslo_stare", stare.getText().toString());
			request.put("heslo_nove", nove.getText().toString());
			NetworkUtils.INSTANCE.makeRequest(request, this, KJPDARequestType.heslozmena);
		} catch (JSONException e) {
			Log.e(TAG, "heslozmena: ", e);
		}
	}

	/**
	 * heslozmena receives the whole response; Status is inside "d".
	 */
	@Override
	public void onResponse(JSONObject response, KJPDARequestType requestType) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		int status = -1;
		try {
			status = response.getJSONObject("d").getInt("Status");
		} catch (JSONException e) {
			Log.e(TAG, "onResponse: ", e);
		}
		if (status != 0) {
			Toast.makeText(this, R.string.passChangeError, Toast.LENGTH_SHORT).show();
			return;
		}
		SharedSettingsHelper.INSTANCE.saveValueString("passwordSave", nove.getText().toString());
		if (getCallingActivity() != null) {
			setResult(RESULT_OK);
		} else {
			SharedSettingsHelper.INSTANCE.setLaunched(true);
			startActivity(new Intent(this, ActivityTabHost.class));
		}
		finish();
	}

	@Override
	public void onVolleyError(VolleyError error) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
	}

	@Override
	public void onReauthenticateError() {
		DialogHelper.INSTANCE.dismissProgressDialog();
	}
}
