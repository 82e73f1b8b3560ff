// Stand-in for com.google.firebase.storage.StorageReference: one file, stored at
// <files dir>/storage/<path>.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/** A path in the store; its tasks complete on the main looper. */
public class StorageReference {
    private static final Executor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);

    private final File file;

    StorageReference(String path) {
        File filesDir = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
        file = new File(new File(filesDir, "storage"), path);
    }

    /** Writes the bytes to this reference's file, replacing what was there. */
    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(Tasks.call(MAIN, () -> {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return new UploadTask.TaskSnapshot();
        }));
    }

    /** The file's Uri; fails when nothing was stored here. */
    public Task<Uri> getDownloadUrl() {
        return Tasks.call(MAIN, () -> {
            if (!file.exists()) {
                throw new Exception("Object does not exist at location.");
            }
            return Uri.fromFile(file);
        });
    }
}
