/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: a query,
 * that is a path with an order, a range and a limit.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location in the tree, optionally ordered by a child and limited to a range of it. Each builder
 * method returns a new query.
 */
public class Query {
    final Repo repo;
    final String path;
    private String orderBy;
    private boolean hasStart;
    private boolean hasEnd;
    private Object startValue;
    private Object endValue;
    private String startKey;
    private String endKey;
    private int limit;

    Query(Repo repo, String path) {
        this.repo = repo;
        this.path = path;
    }

    public Query orderByChild(String path) {
        Query query = copy();
        query.orderBy = Repo.normalize(path);
        return query;
    }

    public Query equalTo(String value) {
        return range(value, null, true, true);
    }

    public Query equalTo(boolean value) {
        return range(value, null, true, true);
    }

    public Query equalTo(double value) {
        return range(value, null, true, true);
    }

    public Query startAt(double value) {
        return range(value, null, true, false);
    }

    /** Children from the given order value on, and among those equal to it from the given key on. */
    public Query startAt(String value, String key) {
        return range(value, key, true, false);
    }

    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    /** Accepted; the tree is always in memory. */
    public void keepSynced(boolean keepSynced) {
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(repo, path);
    }

    /** The current data, in a task that has already succeeded. */
    public Task<DataSnapshot> get() {
        return Tasks.forResult(new DataSnapshot(getRef(), view(repo.get(path))));
    }

    /** Delivers the current data once, by a post to the main looper. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(getRef(), view(repo.get(path)));
        repo.post(() -> listener.onDataChange(snapshot));
    }

    /** Delivers the current data now (by a post) and again whenever the result changes. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.listen(this, listener, false);
        return listener;
    }

    /** Delivers each child as added now (by a post), then every child change of the result. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.listen(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.unlisten(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.unlisten(this, listener, true);
    }

    private Query copy() {
        Query query = new Query(repo, path);
        query.orderBy = orderBy;
        query.hasStart = hasStart;
        query.hasEnd = hasEnd;
        query.startValue = startValue;
        query.endValue = endValue;
        query.startKey = startKey;
        query.endKey = endKey;
        query.limit = limit;
        return query;
    }

    private Query range(Object value, String key, boolean start, boolean end) {
        Query query = copy();
        if (start) {
            query.hasStart = true;
            query.startValue = value;
            query.startKey = key;
        }
        if (end) {
            query.hasEnd = true;
            query.endValue = value;
            query.endKey = key;
        }
        return query;
    }

    /** A plain location: no order, range or limit. */
    boolean isDefault() {
        return orderBy == null && !hasStart && !hasEnd && limit == 0;
    }

    /** What tells two queries at the same path apart. */
    List<Object> spec() {
        return Arrays.asList(orderBy, hasStart, startValue, startKey, hasEnd, endValue, endKey, limit);
    }

    /** The value a child is ordered by: the orderByChild child, or null (then by key alone). */
    Object index(Object child) {
        return orderBy == null ? null : Repo.child(child, orderBy);
    }

    /**
     * The query's result for the node at its path: the node itself for a plain location, else a
     * map of the children in range, in the query's order (null when none).
     */
    Object view(Object node) {
        if (isDefault()) {
            return node;
        } else if (!(node instanceof Map)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        entries.sort((a, b) -> {
            int order = Repo.compareValues(index(a.getValue()), index(b.getValue()));
            return order != 0 ? order : Repo.compareKeys(a.getKey(), b.getKey());
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            if ((hasStart && compare(entry, startValue, startKey) < 0) || (hasEnd && compare(entry, endValue, endKey) > 0)) {
                continue;
            } else if (limit > 0 && result.size() == limit) {
                break;
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    /** Where a child stands against a range bound (a key of null matches every key). */
    private int compare(Map.Entry<String, Object> entry, Object value, String key) {
        int order = Repo.compareValues(index(entry.getValue()), value);
        return order != 0 || key == null ? order : Repo.compareKeys(entry.getKey(), key);
    }
}
