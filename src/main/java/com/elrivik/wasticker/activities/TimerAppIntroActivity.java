/*
 * Runs the first-launch intro. onCreate builds the slide list, and when the user finishes, the
 * activity saves an AppIntro flag to the default shared preferences and moves on to FirstActivity.
 * onFinish relies on the editor created in onCreate. The static activeInstance field exposes the
 * running activity and is cleared in onDestroy.
 */
package com.elrivik.wasticker.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import agency.tango.materialintroscreen.MaterialIntroActivity;

public class TimerAppIntroActivity extends MaterialIntroActivity {
        public static TimerAppIntroActivity activeInstance;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        @Override
        public void onFinish( ) {
            editor.putBoolean("AppIntro",true);
            editor.commit();
            startActivity(new Intent(getApplicationContext(), FirstActivity.class));
            finish();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            editor = preferences.edit();
            // The static field refers to this activity until it is destroyed or another instance
            // replaces it.
            activeInstance=this;

            // The permission slide is added only on API 23 and later, where storage permissions
            // are granted at runtime. Older devices see two slides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                addSlide(new PermissionSlideFragment());
            }
            addSlide(new SecondSlideFragment());
            addSlide(new ThirdSlideFragment());
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            if (activeInstance == this) {
                activeInstance = null;
            }
        }
}
