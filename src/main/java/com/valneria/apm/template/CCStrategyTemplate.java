package com.valneria.apm.template;

/**
 * A cloud-control strategy: whether its module is on, and its feature switches by name.
 */
public abstract class CCStrategyTemplate {

    public abstract boolean checkModuleEnabled();

    public abstract boolean isFeatureEnabled(String feature);
}
