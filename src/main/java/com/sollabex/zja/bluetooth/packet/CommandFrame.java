package com.sollabex.zja.bluetooth.packet;

/**
 * One frame the lock sent back, posted on EventBus: its type (named from the reply opcode,
 * e.g. "getShortPwd", "addPwd", "unlockMsg") and the whole frame, 4-byte header included.
 */
public class CommandFrame {
    private String type;
    private byte[] data;

    public CommandFrame(String type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
