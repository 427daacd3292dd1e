// Stand-in for Firebase Realtime Database's DataSnapshot: a small working replacement (see README).
// An unchanging copy of one node, taken when the read was made.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;   // tree form (see FirebaseDatabase); null: nothing there

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** The last segment of the path; null at the root. */
    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    /** The children in key order (integer keys first, by value; then the others). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        return children;
    }

    /** String, Long, Double or Boolean; ArrayList for a node keyed 0..n-1; else a Map; null when missing. */
    public Object getValue() {
        return FirebaseDatabase.toPlain(value);
    }

    /** The value as type; a node is made into an object of type (no-argument constructor) with its public fields filled by key. */
    public <T> T getValue(Class<T> type) {
        Object plain = getValue();
        if (plain == null || type.isInstance(plain) || !(value instanceof Map)) return type.cast(plain);
        try {
            T object = type.getDeclaredConstructor().newInstance();
            Map<?, ?> children = (Map<?, ?>) value;
            for (Field f : type.getFields())
                if (!Modifier.isStatic(f.getModifiers()) && children.containsKey(f.getName()))
                    f.set(object, FirebaseDatabase.toPlain(children.get(f.getName())));
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot make a " + type.getName() + " from " + plain, e);
        }
    }
}
