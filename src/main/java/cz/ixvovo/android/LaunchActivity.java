/*
 * Entry activity that records in shared settings that the app has been launched, opens
 * ActivityTabHost and finishes at once, leaving itself off the back stack.
 */
package cz.ixvovo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cz.ixvovo.android.common.SharedSettingsHelper;

public class LaunchActivity extends Activity {

    private final String TAG = "LaunchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        SharedSettingsHelper.INSTANCE.setLaunched(true);
        startActivity(new Intent(LaunchActivity.this, ActivityTabHost.class));

        finish();
    }

}
