/*
 * Holds one snapshot of device properties, all kept as strings and gathered from DeviceInfoUtils
 * when the instance is built. getInstance returns a lazily created singleton, but the constructor
 * is public, so other instances can exist. Values are read once and change only through the
 * setters.
 */
package com.quanora.iloanlib.platform.utils;

import com.quanora.framework.pahybrid.AppGlobal;

public class DeviceHandle {

    private String imei;

    private String imsi;

    private String localMac;

    private String deviceBand;

    private String deviceModel;

    private String deviceSize;

    /**
     * Kept as a String because it holds DeviceInfoUtils.isRootSystem's result exactly as returned.
     */
    private String isRoot;

    private String osVer;

    private String deviceLan;

    private String wifiMac;

    /**
     * The holder class is initialized on the first getInstance call, so the snapshot is taken then
     * and only once; JVM class initialization keeps that creation thread-safe.
     */
    private static class SingletonHandler {
        static final DeviceHandle INSTANCE = new DeviceHandle();
    }

    public static DeviceHandle getInstance() {
        return SingletonHandler.INSTANCE;
    }

    /**
     * AppGlobal must already hold the application context, because five of the lookups use it;
     * every lookup runs on the calling thread.
     */
    public DeviceHandle() {
        setImei(DeviceInfoUtils.getMobileIMEI(AppGlobal.getInstance().getApplicationContext()));
        setImsi(DeviceInfoUtils.getMobileIMSI(AppGlobal.getInstance().getApplicationContext()));
        setLocalMac(DeviceInfoUtils.getLocalMacAddressFromIp(AppGlobal.getInstance().getApplicationContext()));
        setDeviceBand(DeviceInfoUtils.getDeviceBand());
        setDeviceModel(DeviceInfoUtils.getDeviceModel());
        setDeviceSize(DeviceInfoUtils.getDeviceSize(AppGlobal.getInstance().getApplicationContext()));
        setIsRoot(DeviceInfoUtils.isRootSystem());
        setOsVer(DeviceInfoUtils.getDeviceVersion());
        setDeviceLan(DeviceInfoUtils.getDeviceLan());
        setWifiMac(DeviceInfoUtils.getWifiMac(AppGlobal.getInstance().getApplicationContext()));
    }

    public String getImei() {
        return imei;
    }

    /**
     * The setters overwrite the snapshot for every caller that shares the singleton.
     */
    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getLocalMac() {
        return localMac;
    }

    public void setLocalMac(String localMac) {
        this.localMac = localMac;
    }

    public String getDeviceBand() {
        return deviceBand;
    }

    public void setDeviceBand(String deviceBand) {
        this.deviceBand = deviceBand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceSize() {
        return deviceSize;
    }

    public void setDeviceSize(String deviceSize) {
        this.deviceSize = deviceSize;
    }

    public String getIsRoot() {
        return isRoot;
    }

    public void setIsRoot(String isRoot) {
        this.isRoot = isRoot;
    }

    public String getOsVer() {
        return osVer;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public String getDeviceLan() {
        return deviceLan;
    }

    public void setDeviceLan(String deviceLan) {
        this.deviceLan = deviceLan;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }
}
