/*
 * Checked exception that carries only a message about a missing configuration entry.
 */
package com.quanora.framework.pahybrid.cfg.exception;

/**
 * 配置文件中找不到所需配置
 */
public class ConfigNotFoundException extends Exception {

    public ConfigNotFoundException(String message) {
        super(message);
    }
}
