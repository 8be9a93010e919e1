/*
 * Carries a module's update information: name, update flag, download url, latest version, md5 and
 * a force flag, plus the module's path on the device. getModuleInfo turns it into a ModuleInfo
 * keyed by mid and version.
 */
package com.quanora.framework.pahybrid.entity;

public class ModuleVersionEntity {
    // 本地模块的localPath
    private String localPath;
    private String modulesName;
    private String updateFlag;
    private String updateUrl;
    private String lastVersion;
    private String md5;
    /**
     * Starts false; only setIsForce changes it, since neither constructor sets it.
     */
    private boolean isForce = false;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public ModuleVersionEntity() {

    }

    /**
     * This constructor leaves localPath null and isForce false.
     */
    public ModuleVersionEntity(String modulesName, String updateFlag, String updateUrl, String lastVersion, String md5) {
        this.modulesName = modulesName;
        this.updateFlag = updateFlag;
        this.updateUrl = updateUrl;
        this.lastVersion = lastVersion;
        this.md5 = md5;
    }

    /**
     * Copies only modulesName as mid and lastVersion as version. Name, download url and asset path
     * stay null, and type stays App.
     */
    public ModuleInfo getModuleInfo() {
        ModuleInfo ret = new ModuleInfo();
        ret.setMid(modulesName);
        ret.setVersion(lastVersion);
        return ret;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getModulesName() {
        return modulesName;
    }

    public void setModulesName(String modulesName) {
        this.modulesName = modulesName;
    }

    public String getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(String updateFlag) {
        this.updateFlag = updateFlag;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    /**
     * The text leaves out md5 and isForce.
     */
    @Override
    public String toString() {
        return "ModuleVersionEntity [modulesName=" + modulesName + ", updateFlag=" + updateFlag + ", updateUrl=" + updateUrl + ", lastVersion=" + lastVersion
                + ", localPath=" + localPath + "]";
    }

    public boolean isForce() {
        return isForce;
    }

    public void setIsForce(boolean isForce) {
        this.isForce = isForce;
    }
}
