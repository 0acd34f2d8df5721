/*
 * Renders arbitrary bytes as a 400×400 black-and-white QR bitmap with ZXing, or returns null when
 * ZXing cannot encode them.
 */
package com.sollabex.zja.smart.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码图片
 */
public class QrCodeUtils {
    private static final int SIZE = 400;

    /** 把原始字节按字节模式编码成二维码（ISO-8859-1 一个字符对应一个字节） */
    public static Bitmap encodeQrCode(byte[] bytes) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
        // A one-module quiet zone leaves more of the 400 pixels for the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            // ISO-8859-1 maps each byte 0–255 to exactly one char and back, so with the matching
            // CHARACTER_SET hint the encoded bytes equal the input.
            BitMatrix matrix = new QRCodeWriter().encode(new String(bytes, StandardCharsets.ISO_8859_1),
                    BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Row-major fill: pixel (x, y) goes to index y*400+x, e.g. (3, 1) to 403.
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
