package com.talririo.entity.jniCall;

import java.io.Serializable;

public class JFGDevBaseValue implements Serializable{

    /** 设备sn */
    public String sn = "";
    /** 设备Mac地址 */
    public String mac = "";
    /** 连接路由名称 */
    public String netName = "";
    /** 软件版本 */
    public String version = "";
    /** 系统版本 */
    public String sysVersion = "";
    /** 电池电量 */
    public int battery;
    /** 无线连接类型0:GPRS 1:WIFI */
    public int netType;
    /** 是否存在sdcard */
    public boolean hasSDCard;
    /** sdcard总容量，单位MB */
    public long sdcardTotalCapacity;
    /** 已使用的sdcard容量，单位MB */
    public long sdcardUsedCapacity;
    /** 错误码，0:正常未知:当前错误 */
    public int sdcardErrorCode;
    /** 时区值：5 = GMT+5 */
    public int intTimeZone;
    /** 时区值 */
    public String strTimeZone = "";
    /** 充电状态：0 放电 1 充电 */
    public boolean charging;
    /** 红外灯模式 */
    public boolean ledModel;
    /** 优先移动网络 */
    public boolean priorityMobleNet;
}
