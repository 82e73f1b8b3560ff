package com.galrodor.resortnavigator.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/**
 * Uploads one file's bytes to Firebase Storage and, when a database path is given, writes the
 * download URL there. Extras: "imageBytes" (the bytes), "fileName" (the Storage path) and optional
 * "firebaseDbPath" (relative to the app's database root). The service stops once the upload ends.
 */
public class UploadFileService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        byte[] bytes = intent.getByteArrayExtra("imageBytes");
        String fileName = intent.getStringExtra("fileName");
        String dbPath = intent.getStringExtra("firebaseDbPath");
        if (bytes == null || TextUtils.isEmpty(fileName)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        StorageReference storageReference = FirebaseStorage.getInstance().getReference(fileName);
        storageReference.putBytes(bytes).continueWithTask(task -> {
            if (!task.isSuccessful() && task.getException() != null) {
                throw task.getException();
            }
            return storageReference.getDownloadUrl();
        }).addOnCompleteListener(task -> {
            if (task.isSuccessful() && !TextUtils.isEmpty(dbPath)) {
                FirebaseUtils.getDatabaseRef(this).child(dbPath).setValue(task.getResult().toString());
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
