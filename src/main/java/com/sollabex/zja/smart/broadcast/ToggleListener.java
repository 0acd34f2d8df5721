package com.sollabex.zja.smart.broadcast;

/**
 * 耳机插拔监听: HeadSetReceiver calls it with true when a headset is plugged in.
 */
public interface ToggleListener {
    void onToggled(boolean isOn);
}
