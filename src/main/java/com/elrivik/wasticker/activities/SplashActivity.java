/*
 * Shows the splash layout and loads the app's private shared preferences into
 * AppConfig.preferences for later screens. After one second it opens FirstActivity and closes
 * itself.
 */
package com.elrivik.wasticker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.elrivik.wasticker.R;
import com.elrivik.wasticker.config.AppConfig;

public class SplashActivity extends AppCompatActivity {

    Handler handler = new Handler();
    Runnable navigateTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SplashActivity.this, FirstActivity.class);
            startActivity(intent);
            finish();
        }
    };

    public void scheduleNavigation(){
        handler.postDelayed(navigateTask, 1000);
    }

    @Override
    public void onBackPressed() {
        try {
            // Removing the pending task stops FirstActivity from opening after the user has
            // already left with back.
            handler.removeCallbacks(navigateTask);
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        AppConfig.preferences =  getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);
        scheduleNavigation();
    }
}
