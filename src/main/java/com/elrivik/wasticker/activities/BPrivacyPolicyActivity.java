/*
 * Shows the privacy policy in a full-screen WebView, with a progress dialog while the page loads.
 * When ConnectivityChecker reports a connection the hosted page is loaded; otherwise a copy
 * bundled in the app's assets is loaded and a toast asks the user to connect. The back button in
 * the layout just triggers the normal back behaviour.
 */
package com.elrivik.wasticker.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elrivik.wasticker.R;

public class BPrivacyPolicyActivity extends AppCompatActivity {

    ProgressDialog loadingDialog;

    WebView webView;
    ImageButton backButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The window is full screen and keeps the screen on while this activity is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.bactivity_privacy_policy);
        this.loadingDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        this.loadingDialog.setMessage("Please wait...");
        // Back or an outside touch cancels the dialog, so the user can close it even if no page
        // finishes loading.
        this.loadingDialog.setCancelable(true);
        this.loadingDialog.setCanceledOnTouchOutside(true);
        backButton =  findViewById(R.id.fback);
        webView = findViewById(R.id.webView1);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // JavaScript is enabled for both the hosted and the bundled page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismissing here closes the progress dialog for either source once its page
                // finishes.
                BPrivacyPolicyActivity.this.loadingDialog.dismiss();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error only shows its description; the progress dialog stays until a page
                // finishes or the user cancels it.
                Toast.makeText(BPrivacyPolicyActivity.this, description, Toast.LENGTH_SHORT).show();
            }
        });
        if (ConnectivityChecker.getInstance(getApplicationContext()).isConnected(getApplicationContext())) {
            this.loadingDialog.show();
            try {
                webView.loadUrl("https://app-policy.example/privacy-policy.html");
            } catch (Exception e) {
                this.loadingDialog.dismiss();
            }
        } else {
            this.loadingDialog.show();
            try {
                webView.loadUrl("file:///android_asset/Privacypolicy.html");
            } catch (Exception e) {
                this.loadingDialog.dismiss();
            }

            Toast.makeText(getApplicationContext(), "Please connect to internet! ", Toast.LENGTH_LONG).show();
        }

    }
}
