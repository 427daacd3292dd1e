// Stand-in for Firebase Realtime Database's FirebaseDatabase: a small working replacement (see README).
// The "server" is a JSON tree kept in memory and saved to the file named by the system property
// firebase.database.file after every write; without the property the tree lives in memory only.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    static final String FILE_PROPERTY = "firebase.database.file";
    static final String RULES_PROPERTY = "firebase.database.rules";

    /** Firebase's key order: keys that are 32-bit integers first, by value; then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = index(a), y = index(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static FirebaseDatabase instance;

    private final String file;   // null: in memory only
    // The tree: null (empty), a leaf (String, Long, Double, Boolean) or a TreeMap<String, Object>
    // (KEY_ORDER) of non-empty children. Guarded by this object's lock.
    private Object root;

    private FirebaseDatabase(String file) {
        this.file = file;
        this.root = file == null ? null : fromJson(readJson(new File(file)));
    }

    /** The database of the file named now by firebase.database.file; a new one (the file read afresh) when that name changed. */
    public static synchronized FirebaseDatabase getInstance() {
        String file = System.getProperty(FILE_PROPERTY);
        if (instance == null || !Objects.equals(file, instance.file)) instance = new FirebaseDatabase(file);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    // ---- the tree

    /** A copy of the node at path (tree form), or null. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return copy(node);
    }

    /** Replaces the node at path with value (tree form; null removes), then saves the file. */
    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, value);
        if (file == null) return;
        try {
            String text = root == null ? "{}"
                    : root instanceof Map ? ((JSONObject) toJson(root)).toString(2) : new JSONStringer().value(root).toString();
            Files.write(new File(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Cannot save " + file, e);
        }
    }

    /** node with value put at path[i..]; objects left empty are dropped (returns null). */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(KEY_ORDER);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    // ---- conversions between the app's values, the tree and JSON

    /** What the app hands to setValue, in tree form: numbers as Long when integral, else Double; List under "0".."n-1"; public fields of other objects. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return number((Number) value);
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) putChild(map, String.valueOf(i), toTree(list.get(i)));
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) putChild(map, String.valueOf(e.getKey()), toTree(e.getValue()));
        } else {
            try {
                for (Field f : value.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers())) putChild(map, f.getName(), toTree(f.get(value)));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    /** A tree node as the app reads it: leaves as they are, 0..n-1 objects as ArrayList, other objects as HashMap. */
    @SuppressWarnings("unchecked")
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        int i = 0;
        boolean list = true;
        for (String key : map.keySet()) list &= key.equals(String.valueOf(i++));   // KEY_ORDER puts indices in order
        if (list) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object child : map.values()) out.add(toPlain(child));
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), toPlain(e.getValue()));
        return out;
    }

    private static void putChild(Map<String, Object> map, String key, Object child) {
        if (child != null) map.put(key, child);
    }

    private static Object number(Number n) {
        if (!(n instanceof Double || n instanceof Float)) return n.longValue();
        double d = n.doubleValue();
        return d == (long) d ? (Object) (long) d : (Object) d;
    }

    private static Object fromJson(Object json) {
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof Number) return number((Number) json);
        if (!(json instanceof JSONObject || json instanceof JSONArray)) return json;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) putChild(map, String.valueOf(i), fromJson(array.opt(i)));
        } else {
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                putChild(map, key, fromJson(object.opt(key)));
            }
        }
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    private static Object toJson(Object node) throws JSONException {
        if (!(node instanceof Map)) return node;
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) out.put(e.getKey(), toJson(e.getValue()));
        return out;
    }

    /** The JSON value in file; null when it is missing or empty. */
    private static Object readJson(File file) {
        if (!file.exists()) return null;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return text.trim().isEmpty() ? null : new JSONTokener(text).nextValue();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new RuntimeException("Bad JSON in " + file, e);
        }
    }

    // ---- rules

    /**
     * Whether the rules file named by firebase.database.rules lets path be read: refused where a
     * literal ".read": false stands at the path or above it and no ".read": true does. No property
     * or no file: everything can be read.
     */
    static boolean readAllowed(List<String> path) {
        String rules = System.getProperty(RULES_PROPERTY);
        Object json = rules == null ? null : readJson(new File(rules));
        JSONObject node = json instanceof JSONObject ? ((JSONObject) json).optJSONObject("rules") : null;
        boolean allowed = false, denied = false;
        for (int i = 0; node != null; i++) {
            Object read = node.opt(".read");
            allowed |= Boolean.TRUE.equals(read);
            denied |= Boolean.FALSE.equals(read);
            if (i == path.size()) break;
            node = node.optJSONObject(path.get(i));
        }
        return allowed || !denied;
    }

    private static Integer index(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (Integer) (int) value : null;
    }
}
