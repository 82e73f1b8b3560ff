/*
 * Receives incoming deep-link intents. URIs whose text begins with the app's module_name string
 * are passed to SplashActivity wrapped in an Action; other or missing URIs are only logged.
 */
package com.galrodor.resortnavigator.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.SplashActivity;
import com.galrodor.resortnavigator.model.Action;

public class DeepLinkingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StyleUtils.debugText("deepLink activity started");
        Uri data = getIntent().getData();
        if (data != null) {
            StyleUtils.debugText("deepLink activity started with data", data.toString());
        } else {
            StyleUtils.debugText("deepLink activity started without data");
        }
        // A plain string prefix test on the whole URI text, so scheme and host must match exactly
        // as written in module_name.
        if (data != null && data.toString().startsWith(getResources().getString(R.string.module_name))) {
            openSplashScreenWithURI(data, this);
        }
    }

    private static void openSplashScreenWithURI(Uri data, Context context) {
        StyleUtils.debugText("deepLink openSplashScreenWithURI", data.toString());
        Intent intent = new Intent(context, SplashActivity.class);
        // The URI reaches the splash screen only through the "action" extra.
        intent.putExtra("action", new Action(data, false));
        context.startActivity(intent);
    }
}
