/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: the tree
 * itself (the "server"), its key and value orders, and the listeners registered on it.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The database tree and its listeners. A node is null (absent), a String, Long, Double, Boolean or
 * a TreeMap of child nodes in key order; lists are stored as maps keyed "0", "1", ... as Firebase
 * does. Nodes are never changed once built (a write copies the maps along its path), so snapshots
 * can hold them as they are.
 */
final class Repo {
    /** System property naming the JSON file the tree is loaded from. */
    static final String DATABASE_PROPERTY = "resortnavigator.database";
    static final Comparator<String> KEY_ORDER = Repo::compareKeys;
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Object NONE = new Object();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long pushCount;

    /** A value or child listener added to a query. */
    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean children;
        Object last = NONE;

        Registration(Query query, Object listener, boolean children) {
            this.query = query;
            this.listener = listener;
            this.children = children;
        }
    }

    Repo() {
        reset();
    }

    /**
     * Loads the tree from the JSON file named by the resortnavigator.database system property
     * (whole numbers become Long, others Double), or empties it, and drops every listener.
     */
    synchronized void reset() {
        registrations.clear();
        root = null;
        String file = System.getProperty(DATABASE_PROPERTY);
        if (file != null) {
            try (Reader reader = new FileReader(file)) {
                root = CustomClassMapper.toNode(new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                        .create().fromJson(reader, Object.class));
            } catch (IOException e) {
                throw new DatabaseException("Can't read " + file, e);
            }
        }
    }

    synchronized Object get(String path) {
        return child(root, path);
    }

    /** Replaces the node at path (null removes it) and queues the events of every listener. */
    synchronized void set(String path, Object node) {
        root = replace(root, path.isEmpty() ? new String[0] : path.split("/"), 0, node);
        List<Runnable> childEvents = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        for (Registration r : registrations) {
            collect(r, childEvents, valueEvents);
        }
        childEvents.addAll(valueEvents);
        post(childEvents);
    }

    /** A copy of node with value put at segments[i..]; maps left empty disappear. */
    private static Object replace(Object node, String[] segments, int i, Object value) {
        if (i == segments.length) {
            return value;
        }
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = replace(copy.get(segments[i]), segments, i + 1, value);
        if (child == null) {
            copy.remove(segments[i]);
        } else {
            copy.put(segments[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Adds a value (children false) or child listener; its first events come by a post. */
    synchronized void listen(Query query, Object listener, boolean children) {
        Registration r = new Registration(query, listener, children);
        registrations.add(r);
        List<Runnable> events = new ArrayList<>();
        collect(r, events, events);
        post(events);
    }

    /**
     * Removes the listener from the same query, or from every query at the path when removed
     * through a plain reference, as the real client does.
     */
    synchronized void unlisten(Query query, Object listener, boolean children) {
        registrations.removeIf(r -> r.children == children && r.listener.equals(listener)
                && r.query.path.equals(query.path) && (query.isDefault() || r.query.spec().equals(query.spec())));
    }

    private synchronized boolean active(Registration r) {
        return registrations.contains(r);
    }

    /**
     * Compares the query's result with the last one its listener saw and queues the events:
     * child removed, added, moved (its order value changed), changed, in that order, or a value
     * event when anything differs.
     */
    private void collect(Registration r, List<Runnable> childEvents, List<Runnable> valueEvents) {
        Object view = r.query.view(get(r.query.path));
        Object old = r.last;
        r.last = view;
        DatabaseReference ref = r.query.getRef();
        if (!r.children) {
            if (!Objects.equals(old, view)) {
                DataSnapshot snapshot = new DataSnapshot(ref, view);
                valueEvents.add(() -> {
                    if (active(r)) ((ValueEventListener) r.listener).onDataChange(snapshot);
                });
            }
            return;
        }
        ChildEventListener l = (ChildEventListener) r.listener;
        Map<String, Object> before = children(old);
        Map<String, Object> after = children(view);
        List<String> keys = new ArrayList<>(after.keySet());
        List<Runnable> events = new ArrayList<>();
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                events.add(() -> l.onChildRemoved(s));
            }
        }
        // Then, in the new order: added (pass 0), moved (1), changed (2).
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                String previous = i == 0 ? null : keys.get(i - 1);
                Object was = before.get(key);
                Object is = after.get(key);
                DataSnapshot s = new DataSnapshot(ref.child(key), is);
                if (pass == 0 && was == null) {
                    events.add(() -> l.onChildAdded(s, previous));
                } else if (pass == 1 && was != null && !was.equals(is)
                        && !Objects.equals(r.query.index(was), r.query.index(is))) {
                    events.add(() -> l.onChildMoved(s, previous));
                } else if (pass == 2 && was != null && !was.equals(is)) {
                    events.add(() -> l.onChildChanged(s, previous));
                }
            }
        }
        for (Runnable event : events) {
            childEvents.add(() -> {
                if (active(r)) event.run();
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    /** Runs the events in order on the main looper, as the real client delivers them. */
    void post(List<Runnable> events) {
        if (!events.isEmpty()) {
            post(() -> events.forEach(Runnable::run));
        }
    }

    void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** A key of 8 time characters and 12 counter characters, so keys sort in creation order. */
    synchronized String pushKey() {
        return encode(System.currentTimeMillis(), 8) + encode(pushCount++, 12);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }

    /** The node at a "/"-separated path below node, or null. */
    static Object child(Object node, String path) {
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            }
        }
        return node;
    }

    /** The path without empty segments: "/a//b/" gives "a/b". */
    static String normalize(String path) {
        StringBuilder out = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                out.append(out.length() == 0 ? "" : "/").append(segment);
            }
        }
        return out.toString();
    }

    /** Firebase key order: integer-like keys numerically first, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) {
            return x.equals(y) ? Integer.compare(a.length(), b.length()) : Integer.compare(x, y);
        } else if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    static Integer intKey(String key) {
        if (!key.matches("-?\\d{1,10}")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ? null : (int) value;
    }

    /** Firebase value order: null, false, true, numbers, strings, then objects (all equal). */
    static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        } else if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value.equals(false) ? 1 : value.equals(true) ? 2
                : value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }
}
