/*
 * Full-screen activity that runs a ZXing camera scanner and hands the first decoded text back to
 * its caller as the "qrJsonResult" extra with RESULT_OK, then finishes. Camera permission is
 * requested in onCreate when missing, and a denial closes the scanner after a toast. The camera is
 * started in onResume and stopped in onPause. An optional "qrSnackbarText" extra shows a
 * persistent snackbar over the scanner, and two static helpers let callers play success or failure
 * tones.
 */
package com.galrodor.resortnavigator.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * QRCodeScannerActivity: Resort Navigator Activity that uses a ZXingScannerView object to read a QR code and return the result.
 */
@SuppressWarnings("WeakerAccess")
public class QRCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private static final String TAG = "QRCodeScannerActivity";
    /**
     * Request code matched in onRequestPermissionsResult to recognise this permission request.
     */
    private static final int REQUEST_CAMERA = 1105;
    private ZXingScannerView mScannerView;
    private Activity mContext;
    /**
     * Plays the bundled success sound once, creating a new player from the application context on
     * each call.
     */
    public static void scanSuccessfulTone(Context pContext) {
        MediaPlayer.create(pContext.getApplicationContext(), R.raw.scan_success).start();
    }
    /**
     * Same as the success tone, but plays the error sound.
     */
    public static void scanFailedTone(Context pContext) {
        MediaPlayer.create(pContext.getApplicationContext(), R.raw.scan_error).start();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mContext = this;
        // The scanner view is the activity's whole content view, so the snackbar below is anchored
        // to it.
        mScannerView = new ZXingScannerView(this); // Programmatically initialize the scanner view
        mScannerView.setBackgroundColor(Color.BLACK);
        setContentView(mScannerView);
        // The camera is still started in onResume; the outcome of this request is handled in
        // onRequestPermissionsResult.
        if (! checkPermission()) {
            requestPermission();
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("qrSnackbarText")) {
                String qrSnackbarText = extras.getString("qrSnackbarText");
                if (qrSnackbarText != null) {
                    // LENGTH_INDEFINITE keeps the hint visible until it is dismissed or the
                    // activity finishes.
                    Snackbar
                            .make(mScannerView, qrSnackbarText, Snackbar.LENGTH_INDEFINITE)
                            .show();
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the camera starts so decoded codes reach handleResult.
        mScannerView.setResultHandler(this);  // Register ResultHandler
        mScannerView.startCamera();           // Start camera
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the camera while the activity is in the background; onResume starts it again.
        mScannerView.stopCamera();            // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        // Return the scanned text to the calling activity
        String json = rawResult.getText();
        Intent outData = new Intent();
        outData.putExtra("qrJsonResult", json);
        setResult(Activity.RESULT_OK, outData);
        // Finishing right away means only the first decoded code is ever returned.
        finish();
    }

    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty result array, such as a cancelled request, leaves the scanner open.
                if (grantResults.length > 0) {

                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (!cameraAccepted) {
                        // The rationale check is true while the user can still be asked again and
                        // false once further prompts are blocked, so the two cases get different
                        // messages.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            Toast.makeText(mContext, R.string.camera_permission_rationale, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mContext, getString(R.string.camera_permission_denied, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                        }
                        // Closes the scanner without setting a result, so the caller receives the
                        // default RESULT_CANCELED.
                        onBackPressed();
                    }
                }
                break;
        }
    }
}
