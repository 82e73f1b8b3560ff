/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: the data
 * a transaction reads and changes.
 */
package com.google.firebase.database;

/**
 * The data at a transaction's location, which its handler may replace.
 */
public class MutableData {
    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public <T> T getValue(Class<T> valueType) {
        return CustomClassMapper.convert(CustomClassMapper.plain(node), valueType);
    }

    public void setValue(Object value) {
        node = CustomClassMapper.toNode(value);
    }
}
