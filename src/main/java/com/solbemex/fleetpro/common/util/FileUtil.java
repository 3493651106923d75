/*
 * Reads, writes and deletes files on disk. Every save overload and bitmap2file funnels into
 * save(String, byte[]), and each stream is closed through close in a finally block.
 */
package com.solbemex.fleetpro.common.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers. Failures are logged and never thrown: save does nothing and read returns null.
 */
public class FileUtil {

    /**
     * A null stream is ignored, and an IOException from close is printed rather than rethrown, so
     * it cannot replace the caller's result.
     */
    static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false for a null path as well as for a path that does not exist.
     */
    public static boolean isExit(String path) {
        return path != null && new File(path).exists();
    }

    // Deletes a file, or a folder with everything in it.
    public static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Children are removed
        // first because a folder can only be deleted once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void delete(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    public static byte[] read(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // A missing file raises FileNotFoundException, which is an IOException, so it also
            // yields null.
            return null;
        } finally {
            close(in);
        }
    }

    // Writes data to path, replacing the file and creating its folder when needed.
    public static void save(String path, byte[] data) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // If the folder still cannot be created, opening the stream below fails with an
            // IOException that the catch logs.
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    public static void save(String dir, String name, byte[] data) {
        save(new File(dir, name).getPath(), data);
    }

    // Text is written as UTF-8.
    public static void save(String path, String text) {
        try {
            save(path, text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Writes bitmap to file as a JPEG.
    public static void bitmap2file(Bitmap bitmap, File file) {
        save(file.getPath(), Util.bitmap2Bytes(bitmap));
    }
}
