package com.velralio.gamelan.core.pluginmanager.internal;

import com.velralio.gamelan.core.util.Version;

/**
 * Anything runnable
 */
public class RunnableUnit {
    /**
     * Id of this unit
     */
    protected String id;

    /**
     * Version of this unit
     */
    protected Version version;

    /**
     * Current state of this unit
     */
    protected int state = 0;

    /**
     * this unit is installed or not
     */
    protected boolean installed = false;
    
    /**
     * return a unit id
     * 
     * @return unit id
     */
    public String getId() {
        return this.id;
    }

    /**
     * return a unit version
     * 
     * @return unit version
     */
    public Version getVersion() {
        // version is null until setVersion is called. The formatted and plain version getters
        // throw NullPointerException before that.
        return this.version;
    }

    /**
     * return a formatted version string
     * 
     * @return formatted version string
     */
    public String getFormattedVersionString() {
        return this.version.getFormattedVersion();
    }

    /**
     * return a version string
     * 
     * @return version string
     */
    public String getVersionString() {
        return this.version.toString();
    }

    /**
     * check if this version is greater than new version
     * 
     * @return always false here
     */
    public boolean greaterThan(String newVersion) {
        // Returns false for every input in this class.
        return false;
    }

    /**
     * return a state of this unit
     * 
     * @return state of this unit
     */
    public int getState() {
        // 0 until setState is called.
        return this.state;
    }

    /**
     * return if this unit is installed.
     * 
     * @return true: installed, false: not installed
     */
    public boolean isInstalled() {
        return this.installed;
    }

    /**
     * set id of this unit.
     *
     * @param id name
     */
    protected void setId(String id) {
        this.id = id;
    }
    
    /**
     * set version of this unit
     * 
     * @param version version
     */
    protected void setVersion(String version) {
        // Stored as a parsed Version. The formatted and plain strings are derived from it on each
        // call.
        this.version = new Version(version);
    }

    /**
     * set specified state of this unit
     * 
     * @param state state
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * set installed flag of this unit as specified value
     * 
     * @param installed whether or not this unit is installed
     */
    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}
