package com.sollabex.zja.bluetooth.packet;

/**
 * A lock found by the Bluetooth scan: advertised name, MAC address and a status text
 * (signal strength, then the connection state).
 */
public class DeviceConfig {
    private String name;
    private String address;
    private String status;

    public DeviceConfig(String name, String address, String status) {
        this.name = name;
        this.address = address;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
