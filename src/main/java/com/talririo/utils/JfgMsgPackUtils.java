/*
 * Static wrappers over one shared MessagePack instance: pack serializes an object to bytes, and
 * each unpack method reads one value from the given bytes.
 */
package com.talririo.utils;

import java.io.IOException;

import org.msgpack.MessagePack;
import org.msgpack.unpacker.BufferUnpacker;

public class JfgMsgPackUtils {
    static MessagePack mp = new MessagePack();

    public static <T> T unpack(byte[] buffer, Class<T> type) throws IOException {
        // A fresh unpacker per call reads only the first value; any trailing bytes are left
        // unread.
        BufferUnpacker bur = mp.createBufferUnpacker(buffer);
        return bur.read(type);
    }

    public static boolean unpackBoolean(byte[] buffer) throws IOException {
        BufferUnpacker bur = mp.createBufferUnpacker(buffer);
        return bur.readBoolean();
    }

    public static byte[] pack(Object obj) throws IOException {
        return mp.write(obj);
    }

}
