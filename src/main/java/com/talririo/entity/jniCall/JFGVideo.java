package com.talririo.entity.jniCall;

import com.talririo.utils.JfgUtils;

import java.io.Serializable;
import java.util.Comparator;

public class JFGVideo implements Serializable,Comparable<JFGVideo> ,Comparator<JFGVideo>{

	public String peer;
	public long beginTime;
	public int duration;

	public JFGVideo(String name, long time, int duration) {
		this.peer = name;
		this.beginTime = time;
		this.duration = duration;
	}

    @Override
    public int compareTo(JFGVideo another) {
        return this.beginTime< another.beginTime? 1:-1;
    }

    @Override
    public int compare(JFGVideo lhs, JFGVideo rhs) {
        return lhs.beginTime ==rhs.beginTime?0:1;
    }

    @Override
    public boolean equals(Object o) {
        JFGVideo  tmp =(JFGVideo)o;
        return beginTime ==tmp.beginTime && duration ==tmp.duration;
    }

    @Override
    public String toString() { // 对外只显示标准时间
        return JfgUtils.DetailedDateFormat.format(beginTime*1000L)
				+"    duration: "+duration+" s";
    }
}
