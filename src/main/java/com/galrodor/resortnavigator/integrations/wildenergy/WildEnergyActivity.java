/*
 * Shows a web page of meter readings for a meter ID that is either remembered in the
 * "resort_navigator" preferences or read by scanning a QR code. onCreate sets up the toolbar and a
 * refresh icon, then registers the scan launcher. If "meterId" is stored, it loads the page right
 * away; otherwise it starts the scanner. A successful scan stores the ID and the date, then calls
 * openWildEnergy, while a cancelled scan closes the activity. The refresh icon clears the stored
 * values and scans again. The web view client shows a loading panel, hides it once content is
 * visible, and reloads after 2.5 seconds if it is still showing.
 */
package com.galrodor.resortnavigator.integrations.wildenergy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class WildEnergyActivity extends AppCompatActivity {

    /**
     * Registered in onCreate before the initial branch at the end of onCreate runs, so
     * scanWildEnergy can launch it from that branch or from the refresh icon.
     */
    private ActivityResultLauncher<Intent> scanLauncher;
    /**
     * Replaced in openWildEnergy before any load, so this initial value is never what the web view
     * loads.
     */
    private String wildEnergyURL = "https://checkthemeter.com/";
    private ImageView refreshImage;
    /**
     * Created again on each openWildEnergy call; onPageFinished posts its delayed reload checks
     * here.
     */
    private Handler buggyWebViewHandler;
    /**
     * Cleared on the first onPageStarted, so only the first page start in this activity shows the
     * loading panel; refresh does not reset it.
     */
    boolean firstTime = true;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        SharedPreferences prefs = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // One editor is shared by the refresh handler and the scan callback, and each applies its
        // own changes.
        final SharedPreferences.Editor editor = prefs.edit();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle("Energy Usage");


        // The grid menu item's name replaces the default title only when it is non-empty;
        // otherwise "Energy Usage" stays.
        if (getIntent().getExtras() != null && getIntent().hasExtra("gridMenuItem")) {
            GridMenuItem gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
            if (gridMenuItem != null && !TextUtils.isEmpty(gridMenuItem.getName())) {
                getSupportActionBar().setTitle(gridMenuItem.getName());
            }
        }

        refreshImage = new ImageView(this);
        refreshImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_autorenew_white_36, null));
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.END;
        refreshImage.setLayoutParams(layoutParams);
        toolbar.addView(refreshImage);
        // Refresh hides its own icon and forgets the stored meter ID and date, so the next launch
        // of this activity also scans instead of loading the old meter.
        refreshImage.setOnClickListener((v) -> {
            refreshImage.setVisibility(View.GONE);
            editor.remove("meterId");
            editor.remove("meterDate");
            editor.apply();
            scanWildEnergy();
        });

        StyleUtils styleUtils = new StyleUtils(this);

        styleUtils.setToolbarAndBackground(toolbar);

        scanLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK with data continues; a cancelled scan or missing data
                    // finishes the activity and returns to the previous screen.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            String deviceId = data.getStringExtra("qrJsonResult");
                            StyleUtils.debugText("data", data.getStringExtra("qrJsonResult"));
                            editor.putString("meterId", deviceId);
                            // The date is stored as text in MM/dd/YYYY form, next to the scanned
                            // ID.
                            editor.putString("meterDate", DateTimeFormat.forPattern("MM/dd/YYYY").print(DateTime.now()));
                            editor.apply();
                            openWildEnergy(deviceId);
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                });

        // Because the default is an empty string, a missing key and a stored empty ID both lead to
        // scanning.
        if (TextUtils.isEmpty(prefs.getString("meterId", ""))) {
            scanWildEnergy();
        } else {
            openWildEnergy(prefs.getString("meterId", ""));
        }
    }

    /**
     * The snackbar text prompts the user to scan the meter; the result arrives in the callback
     * registered in onCreate.
     */
    private void scanWildEnergy() {
        Intent intent = new Intent(WildEnergyActivity.this, QRCodeScannerActivity.class);
        intent.putExtra("qrSnackbarText", getString(R.string.scan_meter));
        scanLauncher.launch(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void openWildEnergy(String deviceId) {
        buggyWebViewHandler = new Handler();
        // The ID is appended unchanged as the meter query parameter, so an ID of A12 gives a URL
        // ending in ?meter=A12.
        wildEnergyURL = "https://checkthemeter.com?meter=" + deviceId;

        // The address actually loaded is whatever getChromeDocumentViewer returns for that URL.
        wildEnergyURL = ResortNavigatorUtils.getChromeDocumentViewer(wildEnergyURL);

        StyleUtils.debugText("wildEnergyURL", wildEnergyURL);
        final RelativeLayout loadingPanel = findViewById(R.id.loadingPanel);
        WebView webView = findViewById(R.id.web_view);


        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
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
                view.loadUrl(url);
                return true;
            }

            @SuppressLint("ObsoleteSdkInt")
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Fires when the new page's content is about to be drawn, which is the signal the
                // delayed check in onPageFinished tests for.
                loadingPanel.setVisibility(View.GONE);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reload if the page still hasn't become visible after a delay
                buggyWebViewHandler.postDelayed(() -> {
                    // A panel that is still visible means onPageCommitVisible has not fired; the
                    // reload ends in another onPageFinished, so the check repeats every 2.5
                    // seconds until the panel hides.
                    if (loadingPanel.getVisibility() == View.VISIBLE) {
                        webView.loadUrl(url);
                    }
                }, 2500L);
            }
        });
        webView.loadUrl(wildEnergyURL);
    }

    @Override
    public AssetManager getAssets() {
        // Returns the AssetManager of the activity's Resources.
        return getResources().getAssets();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
