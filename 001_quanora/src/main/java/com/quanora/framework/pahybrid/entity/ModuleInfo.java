/*
 * Describes one hybrid module: its mid, name, numeric version string, download url, type and
 * packaged asset path. Paths resolve under AppGlobal's webroot, inside a folder named by the mid.
 * compareVersion orders two records by their version numbers alone.
 */
package com.quanora.framework.pahybrid.entity;

import com.quanora.framework.basiclibrary.utils.FileUtil;
import com.quanora.framework.pahybrid.AppGlobal;

public class ModuleInfo {
    private String mid;
    private String name;
    private String version;
    private String downloadUrl;
    private ModuleType type = ModuleType.App;
    private String assestPath;

    /**
     * Resolves path inside this module's folder. FileUtil.splitJointPath joins path onto the
     * webroot plus "/" plus mid.
     */
    public String getAbsolutePath(String path) {
        return FileUtil.splitJointPath(AppGlobal.getInstance().getWebroot() + "/" + mid, path);
    }

    public String getFileAbsolutePath(String path) {
        return "file://" + getAbsolutePath(path);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public ModuleType getType() {
        return type;
    }

    public void setType(ModuleType type) {
        this.type = type;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    @Override
    public String toString() {
        return "ModuleInfo [mid=" + mid + ", name=" + name + ", version="
                + version + ", downloadUrl=" + downloadUrl + ", type=" + type
                + "]";
    }

    /**
     * 仅比较版本号（数字串，按数值比较），如果版本号相同则返回0；前者大于后者返回正数；前者小于后者返回负数
     */
    public int compareVersion(ModuleInfo another) {
        // A null argument counts as an equal version.
        if (another == null) {
            return 0;
        }

        String versionA = this.version;
        String versionB = another.getVersion();
        int result = 0;
        // Both versions are parsed as longs, so "0010" equals "10" and "0000" is below "1001". If
        // either version is null the result is 0, and a non-numeric string makes parseLong throw
        // NumberFormatException.
        if (versionA != null && versionB != null) {
            result = Long.compare(Long.parseLong(versionA), Long.parseLong(versionB));
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Two shared constants play the role of an enum. equals is not overridden, so instances
     * compare by reference.
     */
    public static class ModuleType {
        String type;

        ModuleType(String type) {
            this.type = type;
        }

        /**
         * The match is case-sensitive: only "Core" and "App" map to a constant, and any other
         * value, including null, gives null.
         */
        public static ModuleType valueOf(String typeStr) {
            if ("Core".equals(typeStr))
                return Core;
            else if ("App".equals(typeStr))
                return App;
            return null;
        }

        public static ModuleType Core = new ModuleType("Core");
        public static ModuleType App = new ModuleType("App");

        @Override
        public String toString() {
            return type;
        }
    }

    public String getAssestPath() {
        return assestPath;
    }

    public void setAssestPath(String assestPath) {
        this.assestPath = assestPath;
    }

}
