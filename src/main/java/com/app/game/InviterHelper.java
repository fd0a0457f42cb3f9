/*
 * Reads a short UTF-8 string stored at the end of the app's own installed APK. The last two bytes
 * give the string's length as a little-endian short, and the payload sits just before them. Any
 * failure returns an empty string, and most failure paths record a reason prefixed with brand,
 * model and OS release in lastMessage and the log.
 */
package com.app.game;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class InviterHelper {

    private static final String TAG = "InviterHelper";

    /**
     * Reset to empty on a successful read. It is left unchanged when the stored length is zero or
     * negative.
     */
    public static String lastMessage = "";

    /**
     * The low byte comes first: bytes 0x05, 0x00 give 5, and 0xFF, 0xFF give -1.
     */
    private static short readLittleEndianShort(byte[] lengthBytes, int offset) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(lengthBytes[offset]);
        bb.put(lengthBytes[offset + 1]);
        return bb.getShort(0);
    }

    /** Reads a short payload stored just before a trailing 2-byte little-endian length. */
    private static String readInviterFromFile(File file) {
        String deviceInfo = Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE;
        if (file == null || !file.exists()) {
            lastMessage = deviceInfo + "_file=null";
            Log.w(TAG, lastMessage);
            return "";
        }
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
            long fileLength = randomAccessFile.length();
            byte[] lengthBytes = new byte[2];
            // A file shorter than two bytes gives a negative seek position, which throws
            // IOException and lands in the catch.
            randomAccessFile.seek(fileLength - 2);
            randomAccessFile.readFully(lengthBytes);
            short contentLength = readLittleEndianShort(lengthBytes, 0);
            // The short is signed, so stored lengths from 32768 to 65535 read as negative and are
            // treated like zero, meaning no payload.
            if (contentLength <= 0) {
                return "";
            }
            if (contentLength > 64) {
                lastMessage = deviceInfo + "_contentLength>64";
                Log.w(TAG, lastMessage);
                return "";
            }
            byte[] contentBytes = new byte[contentLength];
            // For a 1000-byte file with length 10, the payload occupies bytes 988 to 997, just
            // before the two length bytes at 998 and 999.
            randomAccessFile.seek((fileLength - 2) - contentLength);
            randomAccessFile.readFully(contentBytes);
            lastMessage = "";
            return new String(contentBytes, "utf-8");
        } catch (Exception e) {
            lastMessage = deviceInfo + "_" + e.getMessage();
            Log.w(TAG, lastMessage, e);
            return "";
        }
    }

    public static String readInviter(Context context) {
        File file = null;
        if (context != null) {
            // This is the path of the installed APK, which serves as the file to read.
            String packageCodePath = context.getPackageCodePath();
            if (packageCodePath != null) {
                file = new File(packageCodePath);
            }
        }
        if (file == null) {
            String deviceInfo = Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE;
            lastMessage = deviceInfo + "_file=null";
            Log.w(TAG, lastMessage);
            return "";
        }
        return readInviterFromFile(file);
    }
}
