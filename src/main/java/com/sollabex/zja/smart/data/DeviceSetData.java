/*
 * Holds the parsed settings reply, with data carrying the device's current options. PIR
 * sensitivity, PIR time and voice are ints; the rest are strings, and callers compare their text.
 * Gson fills fields by name, so names must match the reply keys exactly. A missing key leaves a
 * string field null and an int field 0.
 */
package com.sollabex.zja.smart.data;

/**
 * Gson bean of the devset/getset reply {code, data:{…}}.
 */
public class DeviceSetData {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String autoPlay;
        private String detect;
        private int pirSen;
        private int pirTime;
        private String mediaModel; // PICTURE / VIDEO
        private String powerModel; // NORMAL / NIGHT / DEEP
        private int voice;
        private String timezone;
        private String multiPwr;
        private String cameraFlip;
        /**
         * The angle stays a string, so callers match "90" rather than a number.
         */
        private String videoRotate; // 0 / 90 / 180 / 270
        private String pushMed;

        public String getAutoPlay() {
            return autoPlay;
        }

        public String getDetect() {
            return detect;
        }

        public int getPirSen() {
            return pirSen;
        }

        public int getPirTime() {
            return pirTime;
        }

        public String getMediaModel() {
            return mediaModel;
        }

        public String getPowerModel() {
            return powerModel;
        }

        public int getVoice() {
            return voice;
        }

        public String getTimezone() {
            return timezone;
        }

        public String getMultiPwr() {
            return multiPwr;
        }

        public String getCameraFlip() {
            return cameraFlip;
        }

        public String getVideoRotate() {
            return videoRotate;
        }

        public String getPushMed() {
            return pushMed;
        }
    }
}
