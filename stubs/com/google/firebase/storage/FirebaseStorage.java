// Stand-in for com.google.firebase.storage.FirebaseStorage: a local file store under the app's
// files dir (folder "storage").
package com.google.firebase.storage;

/** Entry point of the local file store. */
public class FirebaseStorage {
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(path);
    }
}
