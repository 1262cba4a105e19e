package com.velralio.gamelan.core.pluginmanager;

import com.velralio.gamelan.core.pluginmanager.internal.RunnableUnit;

/**
 * Represents a required unit, either a plugin or a bundle,
 * together with its version matching condition.
 */
public class RequiredUnit extends RunnableUnit {

    /**
     * represents that current unit is PluginEntry.
     */
    public static final int PLUGIN = 0;

    /**
     * represents that current unit is BundleEntry.
     */
    public static final int BUNDLE = 1;

    /**
     * Holds PLUGIN or BUNDLE. It stays 0, which reads as PLUGIN, until setType is called.
     */
    private int type;
    /**
     * Null until setCondition is called, so callers of getCondition() must handle null.
     */
    private Condition versionCondition;

    /**
     * Get type of unit.
     * 
     * @return what kind of type is returned here.
     */
    public int getType() {
        return type;
    }

    /**
     * Version matching condition which represents plugin.xml is described.
     * 
     * @return version matching condition.
     */
    public Condition getCondition() {
        return versionCondition;
    }

    /**
     * Sets type to unit.
     * 
     * @param type represents type of unit.
     */
    protected void setType(int type) {
        // Protected, so only subclasses and code in this package can assign the type or condition
        // after construction.
        this.type = type;
    }

    /**
     * Sets version matching condition(match attribute declared in plugin.xml) according
     * to condition enumerator, when PluginEntry is compared and structured.
     * 
     * @param condition matching condition.
     */
    protected void setCondition(Condition condition) {
        this.versionCondition = condition;
    }

    /**
     * Version matching condition to search for PluginEntry and Bundles.
     */
    public static enum Condition {
        /**
         * Perfect version match.
         */
        PERFECT,
        /**
         * Equivalent version match.
         */
        EQUIVALENT,
        /**
         * Compatible version match.
         */
        COMPATIBLE,
        /**
         * Greater version match.
         */
        GREATERTHAN; 
    }
}
