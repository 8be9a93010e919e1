/*
 * A group node of the configuration tree, keyed by its name attribute and valued by its env, that
 * holds its child nodes in document order. Lookups check the group itself and then each child
 * depth-first, applying PaemConfig's environment check at every node.
 */
package com.quanora.framework.pahybrid.cfg;

import java.util.ArrayList;

public class PaemConfigGroup extends PaemConfig {
    public static final String GROUP_CONFIG_TAG = "ConfigGroup";

    private String configName;
    private String configEnv;

    private ArrayList<PaemConfig> configs = new ArrayList<PaemConfig>();

    PaemConfigGroup(String configName, String configEnv, PaemConfigGroup parent) {
        super(GROUP_CONFIG_TAG, null, null, parent);
        this.configName = configName;
        this.configEnv = configEnv;
    }

    @Override
    protected String getEnv() {
        return configEnv;
    }

    /**
     * Resetting replaces the env, which changes which descendants pass the environment check.
     */
    @Override protected void resetLogicValue(String env) {
        this.configEnv = env;
    }

    @Override
    protected String getKey() {
        return configName;
    }

    @Override
    protected String getValue() {
        return getEnv();
    }

    ArrayList<PaemConfig> getConfigs() {
        return configs;
    }

    void addConfig(PaemConfig config) {
        configs.add(config);
    }

    @Override
    public String getConfigValueNamed(String key) {
        PaemConfig conf = find(key);
        return conf == null ? null : conf.getValue();
    }

    @Override
    protected PaemConfig find(String key) {
        if (isCurConfig(key)) {
            return this;
        }
        // The first visible match in document order wins, so a later node with the same key is
        // found only when earlier ones are hidden by environment.
        for (PaemConfig config : getConfigs()) {
            PaemConfig result = config.find(key);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getConfigTag()).append(configName == null ? "" : " name=" + configName).append(configEnv == null ? "" : " env=" + configEnv).append(" >");
        return sb.toString();
    }
}
