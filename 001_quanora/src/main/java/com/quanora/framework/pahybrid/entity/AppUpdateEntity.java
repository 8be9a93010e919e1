package com.quanora.framework.pahybrid.entity;

/**
 * App 更新检查的结果
 */
public class AppUpdateEntity {
}
