/*
 * Routes startup. On first run it starts SetupActivity for a result and opens ActivityMain only if
 * setup returns RESULT_OK. Otherwise it opens ActivityMain directly. This activity finishes on
 * every route.
 */
package com.mivavan.timer;

import android.content.Intent;
import android.os.Bundle;

import com.mivavan.timer.data.DbHelper;

public class EntranceActivity extends BaseActivity {

    private static final int REQUEST_SETUP = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DbHelper.getInstance(getApplicationContext()).isFirstRun()) {
            startActivityForResult(new Intent(getApplicationContext(),
                    SetupActivity.class), REQUEST_SETUP);
        } else
            startMainActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SETUP) startMainActivity();
        }
        // If setup is cancelled or fails, this finishes without opening the main screen, so the
        // app closes.
        finish();
    }

    private void startMainActivity() {
        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        // No transition animation is played.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
}
