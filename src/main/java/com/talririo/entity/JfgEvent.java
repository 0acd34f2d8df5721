package com.talririo.entity;

import com.talririo.entity.jniCall.JFGDPMsg;

import java.util.ArrayList;

/**
 * Events that the app posts for the SDK's callbacks.
 */
public class JfgEvent {

    /**
     * Data points that a device pushed (OnRobotSyncData).
     */
    public static class RobotoSyncData {
        public boolean last;
        public String cid;
        public ArrayList<JFGDPMsg> list;

        public RobotoSyncData(boolean last, String cid, ArrayList<JFGDPMsg> list) {
            this.last = last;
            this.cid = cid;
            this.list = list;
        }
    }

    /**
     * The SDK's connection state (OnlineStatus).
     */
    public static class OnLineState {
        public boolean online;

        public OnLineState(boolean online) {
            this.online = online;
        }
    }
}
