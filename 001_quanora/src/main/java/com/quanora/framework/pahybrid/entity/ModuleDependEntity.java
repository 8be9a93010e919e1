/*
 * Mutable bean that names one required module by mid together with its lowest allowed version.
 * Both are strings, and no version comparison happens here.
 */
package com.quanora.framework.pahybrid.entity;

/**
 * 依赖表中的一项：依赖的模块及其最低版本
 */
public class ModuleDependEntity {
    private String moudleMid;
    private String minVersion;

    public String getMoudleMid() {
        return moudleMid;
    }

    public void setMoudleMid(String moudleMid) {
        this.moudleMid = moudleMid;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }
}
