/*
 * One node of a configuration tree read from XML, with visibility that depends on the environment.
 * A leaf's effective value is the value of the node named by its host key, looked up from the
 * root, followed by its own value. A node answers lookups only when its key matches and its
 * environment, taken from the enclosing group, is null or a prefix of the environment of the group
 * directly under the root. The root is found by following parent links and is then cached.
 */
package com.quanora.framework.pahybrid.cfg;

import android.text.TextUtils;

import com.quanora.framework.pahybrid.cfg.exception.ConfigNotFoundException;

public class PaemConfig {
    private String configTag;
    private String configHost;
    private String configValue;

    public PaemConfigGroup parent;
    public PaemConfigGroup rootConfig;

    PaemConfig(String configTag, String configHost, String configValue, PaemConfigGroup parent) {
        this.configTag = configTag;
        this.configHost = configHost;
        this.configValue = configValue;
        this.parent = parent;
    }

    protected String getConfigTag() {
        return configTag;
    }

    boolean isPaemConfigGroup() {
        return this instanceof PaemConfigGroup;
    }

    protected PaemConfigGroup getParent() {
        return parent;
    }

    boolean hasParent() {
        return parent != null;
    }

    /**
     * When the chain ends at a node that is not a group, the exception is logged and null is
     * returned, and the search runs again on the next call.
     */
    PaemConfigGroup getRootConfig() {
        if (rootConfig == null) {
            try {
                rootConfig = findRootConfig();
            } catch (ConfigNotFoundException e) {
                e.printStackTrace();
            }
        }
        return rootConfig;
    }

    private PaemConfigGroup findRootConfig() throws ConfigNotFoundException {
        if (hasParent()) {
            return parent.getRootConfig();
        }
        if (isPaemConfigGroup()) {
            return (PaemConfigGroup) this;
        }
        throw new ConfigNotFoundException("当前子配置对象，没有父级PaemConfigGroup对象，请检查配置文件");
    }

    public String getConfigValueNamed(String key) {
        if (isCurConfig(key)) {
            return getValue();
        }
        return null;
    }

    protected String getKey() {
        return this.configTag;
    }

    protected String getValue() {
        // For example, host API_HOST resolving to H with value /login gives H/login. With no host,
        // or with a host that is not visible, the result is /login.
        return getHostIfExists() + configValue;
    }

    protected void resetLogicValue(String value) {
        this.configValue = value;
    }

    private String getHostIfExists() {
        String host = TextUtils.isEmpty(configHost) ? null : getRootConfig().getConfigValueNamed(configHost);
        return host == null ? "" : host;
    }

    protected PaemConfig find(String key) {
        return isCurConfig(key) ? this : null;
    }

    protected boolean isCurConfig(String key) {
        return isNamed(key) && isEnvMeatRootEnv();
    }

    /**
     * For example, with top group env stg1, nodes with env stg or stg1 match and nodes with env
     * prd do not. The root has no top group, so it matches only when its own env is null.
     */
    protected boolean isEnvMeatRootEnv() {
        return meatAllEnv() || suitFor(getTopEnv());
    }

    private boolean suitFor(String env) {
        String curEnv = getEnv();
        return env != null && env.startsWith(curEnv);
    }

    private boolean meatAllEnv() {
        return getEnv() == null;
    }

    protected String getEnv() {
        // Leaves take their env from the enclosing group; PaemConfigGroup overrides this with its
        // own env.
        if (hasParent()) {
            return getParent().getEnv();
        }
        return null;
    }

    boolean isNamed(String key) {
        return !TextUtils.isEmpty(key) && getKey().equals(key);
    }

    protected String getTopEnv() {
        PaemConfigGroup topEnvConfig = getTopEnvConfig();
        return topEnvConfig == null ? null : topEnvConfig.getEnv();
    }

    protected PaemConfigGroup getTopEnvConfig() {
        PaemConfig configAfterRootConfig = getConfigJustBehindRootConfig();
        if (configAfterRootConfig != null && configAfterRootConfig.isPaemConfigGroup()) {
            return (PaemConfigGroup) configAfterRootConfig;
        }
        return null;
    }

    /**
     * Walks up to the node whose parent is the root. The root itself yields null, and a direct
     * child of the root yields itself.
     */
    private PaemConfig getConfigJustBehindRootConfig() {
        if (!hasParent()) {
            return null;
        }
        PaemConfig config = this;
        while (!config.isConfigJustBehindRootConfig()) {
            config = config.getParent();
        }
        return config;
    }

    private boolean isConfigJustBehindRootConfig() {
        return parent != null && parent == getRootConfig();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(configTag)
                .append(configHost == null ? "" : " host=" + configHost)
                .append(configValue == null ? "" : " value=" + configValue)
                .append(" />");
        return sb.toString();
    }
}
