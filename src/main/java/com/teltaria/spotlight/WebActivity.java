package com.teltaria.spotlight;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.vuid.spotlight.R;
import com.teltaria.networking.NetworkConfig;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends Activity {
    private final String LOG_TAG = "WEB_ACTIVITY";
    private WebView webView;
    private ProgressBar progressBar;
    private TextView centerText;
    private String abTitle;
    private Intent intent;
    
    protected ActionBar ab;
    
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpotlightApp.setActivity(this);
        
        setContentView(R.layout.web_view_frame);
        ab = getActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        // Replaces the flags set above with custom view only, so the inflated ab_web layout is the
        // whole action bar.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View abView = getLayoutInflater().inflate(R.layout.ab_web, null);
        ab.setCustomView(abView);
        centerText = (TextView)findViewById(R.id.ab_web_title);
        progressBar = (ProgressBar)findViewById(R.id.webview_progressbar);

        webView = (WebView)findViewById(R.id.web_view);
        webView.setWebViewClient(new SpotlightWebClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        // The password reset page is loaded with the auth key in a header to allow access
        intent = getIntent();
        abTitle = intent.getStringExtra("title");
        String type = intent.getStringExtra("type");
        
        if (abTitle != null) {
            centerText.setText(abTitle);
        }
        
        // "reset" loads the reset page with the auth header; any other non-null type loads the
        // forgot-password page without it.
        if (type != null) {
            if (type.equals("reset")) {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Spotlight-Auth", SpotlightApp.AuthToken);
                webView.loadUrl(NetworkConfig.RESET_PASSWORD, headers);
            } else {
                webView.loadUrl(NetworkConfig.FORGOT_PASSWORD);
            }
        }
        
        // Checked separately from type; if both are present, the data URL is loaded after the type
        // page.
        String data = intent.getDataString();
        if (data != null) {
            String url;
            if (data.matches("(?i)webactivity://https?://.*")) {
                url = data.replace("webactivity://", "");
            } else {
                url = data.replace("webactivity://", "http://");
            }
            
            // Only the app's own web pages load here; a link to any other site opens in the browser.
            if (url.startsWith(NetworkConfig.WEB_ROOT + "/")) {
                webView.loadUrl(url);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finish();
            }
        }
    }
    
    public void onActionBackPressed(View v) {
        super.onBackPressed();
    }
    
    private class SpotlightWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // The WebView is made visible when a page finishes loading.
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false makes the WebView load every followed link itself instead of passing
            // it to another app.
            return false;
        }
    }
}
