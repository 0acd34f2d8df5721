package com.renvaria.mqttpush;

import android.os.CountDownTimer;

import java.util.LinkedList;
import java.util.Random;

import org.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * One "cx" device as the push service sees it: its MQTT topics, the state of a call with it,
 * the call's timers and the video, audio and talk frame queues.
 * Topics, with type "r001": the app publishes control messages to "r001/<cid>/td" and talk audio
 * to "r001/<cid>/talk"; the device publishes control messages to "r001/<cid>/ta" and its video
 * and audio to "r001/<cid>/vdo" and "r001/<cid>/aud".
 */
public class DevicePeer {

    /** The publish handle of getTopicName(), set by the service once the client exists. */
    public MqttTopic topic;

    private final String type;
    private final String cid;
    /** "ceid": the id this app answers calls with, made once per peer. */
    private final int calleeId = new Random().nextInt(Integer.MAX_VALUE);
    private volatile int state = 0;
    private int callerId = 0;
    private int lastCallerId = 0;
    private int answerTime = 0;
    private long modifyTime = 0;
    private volatile boolean forwarding = false;

    private final LinkedList<byte[]> videoFrames = new FrameQueue();
    private final LinkedList<byte[]> audioFrames = new FrameQueue();
    private final LinkedList<byte[]> outgoingFrames = new FrameQueue();

    /**
     * A call runs one timer at a time: "ans" while establishing, "esAck" once answered, the play
     * limit once connected. Each getter below returns that timer, whatever stage it was set in,
     * so a cancel always stops the running one. It starts as a timer that never runs.
     */
    private CountDownTimer callTimer;
    /** The timeout of the last request that waits for an answer (mlpwd, pir, tz, ota). */
    private CountDownTimer rspTimer;

    public DevicePeer(String type, String cid) {
        this.type = type;
        this.cid = cid;
        callTimer = new CountDownTimer(0, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { }
            @Override
            public void onFinish() { }
        };
        rspTimer = callTimer;
    }

    public String getCid() {
        return cid;
    }

    public String getTopicName() {
        return type + "/" + cid + "/td";
    }

    public String getSubscribeTopic() {
        return type + "/" + cid + "/ta";
    }

    public int getQos() {
        return 1;
    }

    public String getVdoTopic() {
        return type + "/" + cid + "/vdo";
    }

    public String getAudTopic() {
        return type + "/" + cid + "/aud";
    }

    public String getOutgoingTopic() {
        return type + "/" + cid + "/talk";
    }

    public MqttTopic getPublishTopic() {
        return topic;
    }

    public LinkedList<byte[]> getVideoFrames() {
        return videoFrames;
    }

    public LinkedList<byte[]> getAudioFrames() {
        return audioFrames;
    }

    public LinkedList<byte[]> getOutgoingFrames() {
        return outgoingFrames;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCallerId() {
        return callerId;
    }

    public void setCallerId(int callerId) {
        this.callerId = callerId;
    }

    public int getLastCallerId() {
        return lastCallerId;
    }

    public void setLastCallerId(int lastCallerId) {
        this.lastCallerId = lastCallerId;
    }

    public int getCalleeId() {
        return calleeId;
    }

    public void setAnswerTime(int answerTime) {
        this.answerTime = answerTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean isForwarding() {
        return forwarding;
    }

    public void setForwarding(boolean forwarding) {
        this.forwarding = forwarding;
    }

    public CountDownTimer setAnswerTimer(CountDownTimer timer) {
        return setCallTimer(timer);
    }

    public CountDownTimer setEstablishTimer(CountDownTimer timer) {
        return setCallTimer(timer);
    }

    public CountDownTimer setVdoTimer(CountDownTimer timer) {
        return setCallTimer(timer);
    }

    public CountDownTimer getEstablishTimer() {
        return callTimer;
    }

    public CountDownTimer getVdoTimer() {
        return callTimer;
    }

    public CountDownTimer getAckTimer() {
        return callTimer;
    }

    public CountDownTimer getRingTimer() {
        return callTimer;
    }

    public CountDownTimer setRspTimer(CountDownTimer timer) {
        rspTimer.cancel();
        rspTimer = timer;
        return timer;
    }

    public CountDownTimer getRspTimer() {
        return rspTimer;
    }

    private CountDownTimer setCallTimer(CountDownTimer timer) {
        callTimer.cancel();
        callTimer = timer;
        return timer;
    }

    /** The queues are filled and drained on different threads. */
    private static class FrameQueue extends LinkedList<byte[]> {
        @Override
        public synchronized void addLast(byte[] frame) {
            super.addLast(frame);
        }

        @Override
        public synchronized byte[] removeFirst() {
            return super.removeFirst();
        }

        @Override
        public synchronized byte[] pollFirst() {
            return super.pollFirst();
        }

        @Override
        public synchronized void clear() {
            super.clear();
        }

        @Override
        public synchronized int size() {
            return super.size();
        }
    }
}
