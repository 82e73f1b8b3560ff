/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: an
 * unchanging copy of a location's data.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data at a location (or a query's result) when it was read. Children come in the query's
 * order, else in key order.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    /** The data at a "/"-separated path below this one (it may not exist). */
    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Repo.child(node, path));
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChild(String path) {
        return Repo.child(node, path) != null;
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The data as plain HashMaps, ArrayLists, Strings, Longs, Doubles and Booleans, or null. */
    public Object getValue() {
        return CustomClassMapper.plain(node);
    }

    /** The data converted to the given class: a boxed or primitive value, String, List, Map or model. */
    public <T> T getValue(Class<T> valueType) {
        return CustomClassMapper.convert(CustomClassMapper.plain(node), valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
