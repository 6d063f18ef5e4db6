/*
 * Serves as the home screen after the splash: it prepares storage paths and a stored token, sends
 * users who have not finished the intro to it, and offers buttons for the main editor, a menu and
 * the online screen. The menu leads to the privacy policy, the store listing and a share chooser.
 * The online button is visible only while the "first" flag in AppConfig.preferences is true,
 * checked again on create, on resume and on return from another activity. It opens the online
 * screen only when a contents.json exists in the sticker pack directory.
 */
package com.elrivik.wasticker.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.online.OnlineStkGifActivity;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.catalog.StickerPackManager;
import com.elrivik.wasticker.config.AppConfig;
import com.elrivik.wasticker.config.AppConstants;

import java.io.File;

public class FirstActivity extends AppCompatActivity {
    ImageView moreButton, onlineButton;
    SharedPreferences preferences;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (AppConfig.preferences.getBoolean("first", false)) {
            onlineButton.setVisibility(View.VISIBLE);
        } else {
            onlineButton.setVisibility(View.GONE);
        }
        // A successful return from the online screen marks the file system for a
        // rebuild and asks for a pack download.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            Utils.setBooleanPreference(this, "FILE_SYSTEM_INITIALIZED", false);
            Utils.setBooleanPreference(this, "Download_pack", true);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_first);

        // AppConfig.preferences is read without a null check; in the shown code SplashActivity
        // assigns it before starting this activity.
        AppConfig.setupPaths(getApplicationContext(), Environment.getExternalStorageState(), AppConfig.preferences);
        SharedPreferences.Editor edit = AppConfig.preferences.edit();
        // The token is a string resource joined with three values from other classes, stored under
        // the key "tokenid".
        edit.putString("tokenid", getResources().getString(R.string.mydata) + StickerPackManager.tag + AppConstants.fileRefCode + AppConfig.secondCode);
        // apply() writes in the background and exists from API 11 (HONEYCOMB); older devices use
        // the synchronous commit().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            edit.apply();
        } else {
            edit.commit();
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // finish() does not end onCreate, so the views and listeners below are still set up before
        // the activity closes.
        if (!preferences.getBoolean("AppIntro", false)) {
            startActivity(new Intent(getApplicationContext(), TimerAppIntroActivity.class));
            finish();
        }

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        });
        moreButton = findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PopupMenu popupMenu = new PopupMenu(FirstActivity.this, FirstActivity.this.moreButton);
                    popupMenu.getMenuInflater().inflate(R.menu.privacy, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            Intent intent;
                            if (menuItem.getItemId() == R.id.privacy) {
                                intent = new Intent(FirstActivity.this, BPrivacyPolicyActivity.class);
                                FirstActivity.this.startActivity(intent);
                            } else if (menuItem.getItemId() == R.id.rateus) {
                                try {
                                    intent = new Intent("android.intent.action.VIEW");
                                    // When no app can handle the store URI, startActivity throws
                                    // ActivityNotFoundException, caught below with a toast.
                                    intent.setData(Uri.parse("market://details?id=" + FirstActivity.this.getPackageName()));
                                    FirstActivity.this.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(FirstActivity.this.getApplicationContext(), "Playstore is Not Installed...!", 2).show();
                                }
                            } else if (menuItem.getItemId() == R.id.tellfriend) {
                                intent = new Intent();
                                intent.setAction("android.intent.action.SEND");
                                intent.putExtra("android.intent.extra.SUBJECT", "Take a look at:");
                                // The shared text is the share_app_message string followed
                                // directly by the package name.
                                intent.putExtra("android.intent.extra.TEXT", FirstActivity.this.getResources().getString(R.string.share_app_message) + FirstActivity.this.getPackageName());
                                intent.setType("text/plain");
                                FirstActivity.this.startActivity(Intent.createChooser(intent, "Share using"));
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                } catch (Exception e) {
                    Log.i("Photos to Collage", e.getMessage());
                }
            }
        });
        onlineButton =  findViewById(R.id.btn_online);
        // onResume and onActivityResult repeat this check, so the button follows changes made
        // while another screen was open.
        if (AppConfig.preferences.getBoolean("first", false)) {
            onlineButton.setVisibility(View.VISIBLE);
        } else {
            onlineButton.setVisibility(View.GONE);
        }
        onlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.contentType = "sticker";
                // The paths are set first because the contents.json check below takes the sticker
                // pack directory from them.
                FileSystem.initPaths(FirstActivity.this);
                if (new File(FileSystem.getStickerPacksDirectory(), "contents.json").exists()) {
                    // Request code 1000 ties this launch to the result check in onActivityResult.
                    startActivityForResult(new Intent(FirstActivity.this, OnlineStkGifActivity.class), 1000);
                    return;
                }
                Toast.makeText(FirstActivity.this, "Please use app one time.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.preferences.getBoolean("first", false)) {
            onlineButton.setVisibility(View.VISIBLE);
        } else {
            onlineButton.setVisibility(View.GONE);
        }
    }
}
