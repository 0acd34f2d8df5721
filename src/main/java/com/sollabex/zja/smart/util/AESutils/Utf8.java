/*
 * Converts strictly between text and UTF-8 bytes. Input that can't be encoded or decoded raises
 * IllegalArgumentException rather than being replaced.
 */
package com.sollabex.zja.smart.util.AESutils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

public class Utf8 {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     *encode text to UTF-8 bytes
     * */
    public static byte[] encode2(CharSequence text){
        try{
            // A fresh encoder reports errors by default, so an unpaired surrogate throws instead
            // of turning into a replacement byte.
            ByteBuffer byteBuffer = Utf8.UTF8.newEncoder().encode(CharBuffer.wrap(text));
            // The backing array can be longer than the encoded content, so only the first limit()
            // bytes are copied.
            byte[] tempBytes = new byte[byteBuffer.limit()];
            System.arraycopy(byteBuffer.array(),0,tempBytes,0,byteBuffer.limit());
            return tempBytes;
        }catch (CharacterCodingException e){
            throw new IllegalArgumentException("Encoding failed",e);
        }
    }

    /**
     * decode text from UTF-8 bytes
     * */
    public static String decode2(byte[] bytes){
        try{
            // Malformed byte sequences throw here rather than decoding to replacement characters.
            return Utf8.UTF8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        }catch (CharacterCodingException e){
            throw new IllegalArgumentException("Decoding failed",e);
        }
    }
}
