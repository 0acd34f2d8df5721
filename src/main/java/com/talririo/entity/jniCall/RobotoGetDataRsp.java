/*
 * Groups lists of data point messages by dpid, for a response tagged with identity and seq.
 */
package com.talririo.entity.jniCall;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class RobotoGetDataRsp implements Serializable {

    public String identity;
    public long seq;

    public HashMap<Integer, ArrayList<JFGDPMsg>> map;

    /**
     * Creates map on first use, and a repeated dpid replaces the earlier list. The cast is
     * unchecked: a non-ArrayList throws ClassCastException, while null is stored as is. Each put
     * is logged with the current map size.
     */
    public void put(int dpid, Object list) {
        if (map == null) {
            map = new HashMap<>();
        }
        map.put(dpid, (ArrayList<JFGDPMsg>) list);
        Log.d("RobotoGetDataRsp","identity:"+identity+" ,put: "+dpid+" ,map.size:"+map.size());
    }

}
