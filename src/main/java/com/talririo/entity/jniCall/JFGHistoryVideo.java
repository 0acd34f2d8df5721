/*
 * Collects history video entries: addVideo wraps each name, start time and duration in a JFGVideo
 * and appends it, keeping insertion order and duplicates.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;
import java.util.ArrayList;

public class JFGHistoryVideo implements Serializable{

	public ArrayList<JFGVideo> list = new ArrayList<JFGVideo>();

	public void addVideo(String name, long time, int duration) {
		JFGVideo jfgVideo = new JFGVideo(name, time, duration);
		this.list.add(jfgVideo);
	}

}
