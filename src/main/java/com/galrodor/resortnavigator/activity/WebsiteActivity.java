package com.galrodor.resortnavigator.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;

/**
 * Shows a web page or a file in a WebView: the URL in "itemKey" with the title in "title" (the
 * website-webview and file-webview actions), or the url and name of a "website" grid menu item set
 * to use the web view.
 */
public class WebsiteActivity extends AppCompatActivity {

    /**
     * Lets onPageStarted show the loading panel only for the first page.
     */
    boolean firstTime = true;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        StyleUtils styleUtils = new StyleUtils(this);
        styleUtils.setToolbarAndBackground(toolbar);

        String url = getIntent().getStringExtra("itemKey");
        String title = getIntent().getStringExtra("title");
        if (getIntent().getExtras() != null && getIntent().hasExtra("gridMenuItem")) {
            GridMenuItem gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
            if (gridMenuItem != null) {
                url = gridMenuItem.getUrl();
                title = gridMenuItem.getName();
            }
        }
        if (getSupportActionBar() != null && !TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }

        // Documents (.pdf, .docx, .xlsx) go through the online document viewer, as the WebView
        // cannot show them itself.
        url = ResortNavigatorUtils.getChromeDocumentViewer(url);

        final RelativeLayout loadingPanel = findViewById(R.id.loadingPanel);
        WebView webView = findViewById(R.id.web_view);
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (firstTime) {
                    loadingPanel.setVisibility(View.VISIBLE);
                    firstTime = false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open in this view rather than in an outside browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                loadingPanel.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
