package com.sollabex.zja.bluetooth.packet;

import android.util.Log;

import com.sollabex.zja.bluetooth.gatt.BleByteUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Frames and fields of the Bluetooth lock protocol. A frame is a 4-byte header
 * [0xAA, opcode, frame count, countdown to 0] and up to 15 payload bytes. Ids and times are
 * binary bytes, times as yy MM dd HH mm ss. A password record is 30 bytes: type, reserved, id,
 * 16-byte nickname, 6-byte start and 5-byte end (no seconds). An add command is id, 16-byte
 * nickname, 12-byte password, 6-byte start and, for a temporary password, the 5-byte end.
 */
public class PacketUtils {
    private static final int NICK_BYTES = 16;
    private static final int PWD_BYTES = 12;

    /**
     * Header followed by payload; a null part counts as empty. The command name is only logged.
     */
    public static byte[] buildPacket(byte[] header, byte[] payload, String commandName) {
        byte[] head = header == null ? new byte[0] : header;
        byte[] body = payload == null ? new byte[0] : payload;
        byte[] packet = new byte[head.length + body.length];
        System.arraycopy(head, 0, packet, 0, head.length);
        System.arraycopy(body, 0, packet, head.length, body.length);
        Log.i("PacketUtils", commandName + ": " + BleByteUtils.bytesToString(packet));
        return packet;
    }

    /**
     * The add command of a temporary password as hex; times are "yyyyMMddHHmmss".
     */
    public static String buildCommand(String index, String nick, String pwd, String startTime, String endTime) {
        return buildCommand(index, nick, pwd, startTime) + timeHex(endTime, 5);
    }

    /**
     * The add command of a permanent password as hex; the time is "yyyyMMddHHmmss".
     */
    public static String buildCommand(String index, String nick, String pwd, String time) {
        return String.format("%02X", Integer.parseInt(index)) + fieldHex(nick, NICK_BYTES)
                + fieldHex(pwd, PWD_BYTES) + timeHex(time, 6);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" to "yyyyMMddHHmmss".
     */
    public static String compactDateTime(String dateTime) {
        return dateTime.replaceAll("[^0-9]", "");
    }

    /**
     * "yyyyMMddHHmmss" to "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDateTime(String compact) {
        return compact.substring(0, 4) + "-" + compact.substring(4, 6) + "-" + compact.substring(6, 8)
                + " " + compact.substring(8, 10) + ":" + compact.substring(10, 12) + ":" + compact.substring(12, 14);
    }

    /**
     * The lowest slot from firstSlot on that no record (60-hex, id at characters 4-6) uses.
     */
    public static String findFreeIndex(ArrayList<String> records, int firstSlot) {
        Set<String> used = new HashSet<>();
        for (String record : records) {
            used.add(bytesToDigits(BleByteUtils.hexToBytes(record.substring(4, 6))));
        }
        int slot = firstSlot;
        while (used.contains(String.valueOf(slot))) {
            slot++;
        }
        return String.valueOf(slot);
    }

    /**
     * Each byte as two decimal digits, leading zeros dropped: {0x01} is "1", {0x13, 0x0C} "1912".
     */
    public static String bytesToDigits(byte[] bytes) {
        return digits(bytes).replaceFirst("^0+(?=.)", "");
    }

    /**
     * Hex text of binary bytes to their digits, two per byte: "130C1F173B3B" is "191231235959".
     */
    public static String normalizeHex(String hex) {
        return digits(BleByteUtils.hexToBytes(hex));
    }

    /**
     * Index in the hex text of the first 00 byte, or its length when there is none.
     */
    public static int findTerminator(String hex) {
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            if (hex.substring(i, i + 2).equals("00")) {
                return i;
            }
        }
        return hex.length();
    }

    private static String digits(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02d", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Text as UTF-8 in a field of size bytes, cut or padded with zeros.
     */
    private static String fieldHex(String text, int size) {
        byte[] field = new byte[size];
        byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, size));
        return BleByteUtils.bytesToString(field);
    }

    /**
     * The first count fields of "yyyyMMddHHmmss" after the century, one byte each.
     */
    private static String timeHex(String compact, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(String.format("%02X", Integer.parseInt(compact.substring(2 + i * 2, 4 + i * 2))));
        }
        return sb.toString();
    }
}
