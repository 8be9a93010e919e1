/*
 * Holds the mid of the depending module together with the list of its requirements.
 */
package com.quanora.framework.pahybrid.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个模块（originMid）的依赖表
 */
public class ModuleDependsPacket {
    private String originMid;
    /**
     * Starts empty and is never replaced, so callers add entries to the list returned by the
     * getter.
     */
    private List<ModuleDependEntity> listDependsEntity = new ArrayList<ModuleDependEntity>();

    public String getOriginMid() {
        return originMid;
    }

    public void setOriginMid(String originMid) {
        this.originMid = originMid;
    }

    public List<ModuleDependEntity> getListDependsEntity() {
        return listDependsEntity;
    }
}
