package com.galrodor.resortnavigator.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Takes a photo with the device's camera app, uploads it to Storage at firebaseStoragePath +
 * fileName and, when firebaseDbPath is given, writes its download URL there. The local copy is
 * kept under the app's Pictures folder (in phonePath, if given). Answers RESULT_OK with "tag"
 * (echoed from the request) and "imagePath" (the local file) once uploaded; RESULT_CANCELED when
 * the camera is cancelled, not allowed or the upload fails. When "drawable" (the URL of an earlier
 * photo) is given, that photo is shown first with the options to take a new one or share it.
 */
public class TakePictureActivity extends AppCompatActivity {
    private static final int RC_CAMERA = 5020;
    private static final String KEY_PHOTO_PATH = "photoPath";

    private String mShareText;
    private String mFirebaseDbPath;
    private String mFirebaseStoragePath;
    private String mPhonePath;
    private String mDrawable;
    private String mFileName;
    /**
     * The file the camera app writes to; kept across a recreation while the camera is open.
     */
    private File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_picture);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        new StyleUtils(this).setToolbarAndBackground(toolbar);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        setTitle(title != null ? title : getString(R.string.take_photo));
        mShareText = intent.getStringExtra("shareText");
        mFirebaseDbPath = intent.getStringExtra("firebaseDbPath");
        mFirebaseStoragePath = intent.getStringExtra("firebaseStoragePath");
        mPhonePath = intent.getStringExtra("phonePath");
        mDrawable = intent.getStringExtra("drawable");
        mFileName = intent.getStringExtra("fileName");

        if (savedInstanceState != null && savedInstanceState.getString(KEY_PHOTO_PATH) != null) {
            mPhotoFile = new File(savedInstanceState.getString(KEY_PHOTO_PATH));
        }

        if (!TextUtils.isEmpty(mDrawable)) {
            // An earlier photo exists: show it with the photo options.
            ((SimpleDraweeView) findViewById(R.id.take_picture_photo)).setImageURI(Uri.parse(mDrawable));
            findViewById(R.id.take_picture_buttons).setVisibility(View.VISIBLE);
            findViewById(R.id.take_picture_retake).setOnClickListener(v -> startCamera());
            findViewById(R.id.take_picture_share).setOnClickListener(v -> sharePhoto());
        } else if (savedInstanceState == null) {
            startCamera();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoFile != null) {
            outState.putString(KEY_PHOTO_PATH, mPhotoFile.getAbsolutePath());
        }
    }

    /**
     * Opens the camera app on a new file, asking for the camera permission first if needed.
     */
    private void startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, StringConstants.RC_REQUEST_CAMERA);
            return;
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (mPhonePath != null) {
            dir = new File(dir, mPhonePath);
        }
        dir.mkdirs();
        mPhotoFile = new File(dir, mFileName);
        Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mPhotoFile);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(cameraIntent, RC_CAMERA);
        } catch (ActivityNotFoundException e) {
            // No camera app on the device.
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == StringConstants.RC_REQUEST_CAMERA && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                // As in QRCodeScannerActivity: a rationale while the user may still allow it,
                // otherwise the denial message naming the app.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Toast.makeText(this, R.string.camera_permission_rationale, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.camera_permission_denied, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                }
                cancel();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_CAMERA) {
            if (resultCode == RESULT_OK && mPhotoFile != null && mPhotoFile.exists()) {
                uploadPhoto();
            } else {
                cancel();
            }
        }
    }

    /**
     * Shows the new photo, uploads it, writes its URL to the database path (if any) and answers
     * RESULT_OK; a failed upload answers RESULT_CANCELED.
     */
    private void uploadPhoto() {
        findViewById(R.id.take_picture_buttons).setVisibility(View.GONE);
        findViewById(R.id.take_picture_progress).setVisibility(View.VISIBLE);
        ((SimpleDraweeView) findViewById(R.id.take_picture_photo)).setImageURI(Uri.fromFile(mPhotoFile));

        byte[] bytes = new byte[(int) mPhotoFile.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(mPhotoFile))) {
            in.readFully(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            cancel();
            return;
        }

        String storagePath = (mFirebaseStoragePath != null ? mFirebaseStoragePath : "") + mFileName;
        StorageReference storageReference = FirebaseStorage.getInstance().getReference(storagePath);
        storageReference.putBytes(bytes).continueWithTask(task -> {
            if (!task.isSuccessful() && task.getException() != null) {
                throw task.getException();
            }
            return storageReference.getDownloadUrl();
        }).addOnCompleteListener(task -> {
            findViewById(R.id.take_picture_progress).setVisibility(View.GONE);
            if (task.isSuccessful()) {
                if (!TextUtils.isEmpty(mFirebaseDbPath)) {
                    FirebaseUtils.getDatabaseRef(this).child(mFirebaseDbPath).setValue(task.getResult().toString());
                }
                Intent result = new Intent();
                result.putExtra("tag", getIntent().getIntExtra("tag", -1));
                result.putExtra("imagePath", mPhotoFile.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            } else {
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                cancel();
            }
        });
    }

    /**
     * Shares the share text with the earlier photo's URL.
     */
    private void sharePhoto() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, (mShareText != null ? mShareText + " " : "") + mDrawable);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.take_picture_share)));
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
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
