/*
 * Carries one device firmware upgrade record (tag, version, URL, md5 and file size) as a
 * Parcelable, so it can pass between Android components. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package com.talririo.entity.jniCall;

import android.os.Parcel;
import android.os.Parcelable;

public class DevUpgradeInfo implements Parcelable {

    public int tag;
    public String version;
    public String url;
    public String md5;
    public long fileSize;

    @Override
    public String toString() {
        return "DevUpgradeInfo{" +
                "tag=" + tag +
                ", version='" + version + '\'' +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", fileSize=" + fileSize +
                '}';
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.tag);
        dest.writeString(this.version);
        dest.writeString(this.url);
        dest.writeString(this.md5);
        dest.writeLong(this.fileSize);
    }

    public DevUpgradeInfo() {
    }

    protected DevUpgradeInfo(Parcel in) {
        this.tag = in.readInt();
        this.version = in.readString();
        this.url = in.readString();
        this.md5 = in.readString();
        this.fileSize = in.readLong();
    }

    /**
     * CREATOR is the static field Android looks up by name to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<DevUpgradeInfo> CREATOR = new Creator<DevUpgradeInfo>() {
        public DevUpgradeInfo createFromParcel(Parcel source) {
            return new DevUpgradeInfo(source);
        }

        public DevUpgradeInfo[] newArray(int size) {
            return new DevUpgradeInfo[size];
        }
    };
}
