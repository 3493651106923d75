package com.solbemex.fleetpro.common.database;

import com.solbemex.fleetpro.common.MobileNowApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Persistent key-value store, one file per store name in the app's files dir. The file holds a
 * serialized TreeMap of key to serialized value, and is rewritten on every change, so the values
 * survive a restart. get returns a fresh copy of the stored value. A JSONArray is not
 * Serializable: it is kept as its text and read back as a JSONArray. A value that cannot be
 * serialized is not stored (the error is printed) and any older value under its key is removed.
 */
public class BaseRecorder {
    private final String name;
    private File file;
    private TreeMap<String, byte[]> records;
    private long lastKey;

    /** Marks a stored JSONArray. */
    private static class JSONText implements Serializable {
        private static final long serialVersionUID = 1L;
        String text;
    }

    public BaseRecorder(String name) {
        this.name = name;
    }

    public synchronized Object get(Object key) {
        byte[] data = records().get(key);
        if (data == null)
            return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            Object value = in.readObject();
            in.close();
            if (value instanceof JSONText)
                value = new JSONArray(((JSONText) value).text);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] get(String key) {
        return (byte[]) get((Object) key);
    }

    public synchronized void put(String key, Object value) {
        if (value instanceof JSONArray) {
            JSONText text = new JSONText();
            text.text = value.toString();
            value = text;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            records().put(key, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            records().remove(key);
        }
        save();
    }

    /**
     * Stores data under a new key. Keys are zero-padded and increasing, so getKeys lists records
     * in the order they were added.
     */
    public synchronized void add(byte[] data) {
        lastKey = Math.max(System.currentTimeMillis(), lastKey + 1);
        put(String.format("%019d", lastKey), data);
    }

    public synchronized Vector<String> getKeys() {
        return new Vector<String>(records().keySet());
    }

    public synchronized void remove(String key) {
        if (records().remove(key) != null)
            save();
    }

    public synchronized void removeAll() {
        records().clear();
        save();
    }

    /**
     * Loads the store the first time, and again whenever the files dir changes (a new
     * Application instance, as in tests).
     */
    @SuppressWarnings("unchecked")
    private TreeMap<String, byte[]> records() {
        File f = new File(MobileNowApp.getInstance().getFilesDir(), name);
        if (records == null || !f.equals(file)) {
            file = f;
            records = new TreeMap<String, byte[]>();
            if (f.exists()) {
                try {
                    FileInputStream fin = new FileInputStream(f);
                    try {
                        ObjectInputStream in = new ObjectInputStream(fin);
                        records = (TreeMap<String, byte[]>) in.readObject();
                        in.close();
                    } finally {
                        fin.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return records;
    }

    /** Writes a temporary file and renames it over the store, so a failed write keeps the old one. */
    private void save() {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            FileOutputStream fout = new FileOutputStream(tmp);
            try {
                ObjectOutputStream out = new ObjectOutputStream(fout);
                out.writeObject(records);
                out.close();
            } finally {
                fout.close();
            }
            if (!tmp.renameTo(file))
                throw new java.io.IOException("cannot rename " + tmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
