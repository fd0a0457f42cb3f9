/*
 * Builds a hex MD5 fingerprint for the device. generateDeviceId joins ANDROID_ID, the Wi-Fi MAC
 * string and the build serial with a UUID made from digits of Build field lengths and the serial's
 * hash. It then passes that text to md5Hex, which digests the UTF-8 bytes and writes each byte as
 * two lowercase hex digits.
 */
package com.app.game;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 设备标识工具。
 */
public abstract class DeviceIdHelper {

    /** 返回字符串 UTF-8 字节的 MD5 十六进制摘要。 */
    public static String md5Hex(String src) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(src.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            Log.d("###getMD5StrSDKMethod", e.toString());
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] byteArray = md5.digest();
        StringBuilder md5StrBuff = new StringBuilder();
        for (byte b : byteArray) {
            // The 0xFF mask stops sign extension, so byte -1 gives "ff" rather than "ffffffff".
            // toHexString drops leading zeros, so 0x0A gives "a" and gets a "0" prefix; the
            // 16-byte digest therefore always yields 32 characters.
            if (Integer.toHexString(0xFF & b).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & b));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & b));
            }
        }
        return md5StrBuff.toString();
    }

    /**
     * 由 ANDROID_ID、Wi-Fi MAC、序列号及 Build 字段长度拼出的 UUID 组合后取 MD5。
     */
    public static String generateDeviceId(Context context)
            throws IllegalAccessException, NoSuchFieldException {
        String szWifiMAC;

        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        szWifiMAC = wifiInfo.getMacAddress();

        String m_szAndroidID =
                Settings.System.getString(
                        context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        String m_szSerial = Build.SERIAL;

        // Each digit is a string length modulo 10, so a BOARD of length 12 adds "2". The leading
        // "" makes + concatenate, so the digits stay separate characters rather than being summed.
        String s1 =
                ""
                        + (Build.BOARD.length() % 10)
                        + (Build.BRAND.length() % 10)
                        + "9";

        String buildSuffix =
                ""
                        + (Build.MANUFACTURER.length() % 10)
                        + (Build.MODEL.length() % 10)
                        + (Build.PRODUCT.length() % 10);

        // Gives nine digit characters: "35", the three of s1, one for DEVICE, and the three of
        // buildSuffix.
        String m_szDevIDShort =
                "35"
                        + s1
                        + (Build.DEVICE.length() % 10)
                        + buildSuffix;

        // Reads SERIAL again through reflection; its hash becomes the UUID's low 64 bits and the
        // short ID's hash the high bits, each int sign-extended to long.
        String serial = Build.class.getField("SERIAL").get(null).toString();

        // A null ANDROID_ID, MAC or serial is concatenated as the text "null" rather than
        // throwing.
        String devIdStr =
                m_szAndroidID
                        + szWifiMAC
                        + m_szSerial
                        + new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

        Log.d("###onlyId", "s1:" + s1 + " m_szDevIDShort:" + m_szDevIDShort);
        Log.d("###onlyId", devIdStr);

        return md5Hex(devIdStr);
    }
}
