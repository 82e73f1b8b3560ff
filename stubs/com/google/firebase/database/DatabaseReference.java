/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: a
 * location that can be written.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A location in the tree. Writes change the tree at once; their listeners and completion
 * callbacks are called later on the main looper.
 */
public class DatabaseReference extends Query {

    /** Called when a write has been applied. */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Repo repo, String path) {
        super(repo, path);
    }

    /** The location at a "/"-separated path below this one. */
    public DatabaseReference child(String path) {
        String child = Repo.normalize(path);
        return new DatabaseReference(repo, this.path.isEmpty() || child.isEmpty() ? this.path + child : this.path + "/" + child);
    }

    /** A new child location whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(repo.pushKey());
    }

    /** The last segment of the path, null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Writes a map, list, boxed value or model object here; null removes the location. */
    public Task<Void> setValue(Object value) {
        repo.set(path, CustomClassMapper.toNode(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        repo.set(path, null);
        repo.post(() -> listener.onComplete(null, this));
    }

    /**
     * Runs the handler on the current data at once and writes its result if it succeeds; the
     * handler's onComplete follows on the main looper.
     */
    public void runTransaction(Transaction.Handler handler) {
        Transaction.Result result;
        DataSnapshot snapshot;
        synchronized (repo) {
            result = handler.doTransaction(new MutableData(repo.get(path)));
            if (result.success) {
                repo.set(path, result.node);
            }
            snapshot = new DataSnapshot(this, repo.get(path));
        }
        repo.post(() -> handler.onComplete(null, result.success, snapshot));
    }
}
