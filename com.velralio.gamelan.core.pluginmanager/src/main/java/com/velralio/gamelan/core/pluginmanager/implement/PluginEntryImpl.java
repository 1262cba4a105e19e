package com.velralio.gamelan.core.pluginmanager.implement;

import com.velralio.gamelan.core.pluginmanager.Bundle;
import com.velralio.gamelan.core.pluginmanager.PluginConst;
import com.velralio.gamelan.core.pluginmanager.PluginEntry;
import com.velralio.gamelan.core.pluginmanager.internal.RunnableUnit;
import com.velralio.gamelan.core.util.Version;

/**
 * An implementation of {@link PluginEntry} which just holds a few properties.
 */
public class PluginEntryImpl extends RunnableUnit implements PluginEntry {

    // Whether this plugin entry is needed
    private boolean required;
    // Whether this plugin is a bundle
    private boolean isbundle;
    // Version match policy
    private String match;
    // Whether this plugin entry is a bundle fragment.
    private boolean fragment = false;
    // A string representing an identifier or list of identifers of OS types
    // that this bundle is valid for
    private String os;
    // Download size of this plugin.
    private String downloadsize;
    // install size
    private String installsize;
    // Set the start property
    private boolean start = true;
    // Set the order property
    private int order = -1;
    // The bundle associated with this entry (may be null)
    private Bundle bundle = null;
    // One of before, after
    private String time;
    // One of install, update, uninstall (default install)
    private String phase;

    /**
     * Create a new PluginEntryImpl with the ID (name) and version.
     * 
     * @param pid the ID of the plugin entry to create
     * @param pver The target version of the plugin
     * @param prequired If equal to true, the data is required for Plug-in
     */
    public PluginEntryImpl(String pid, String pver, boolean prequired) {
        this.id = pid;
        // The version string is parsed once here. matches() compares against this parsed value,
        // not the raw string.
        this.version = new Version(pver);
        required = prequired;
    }

    // ////////////////// get implementation ///////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRequired() {
        return required;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBundle() {
        return isbundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMatch() {
        // Null until setMatch is called. After that it is always one of the four policy strings.
        return match;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFragment() {
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOs() {
        return os;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDownloadSize() {
        return downloadsize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInstallSize() {
        return installsize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doStart() {
        // True unless setStart(false) was called.
        return start;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOrder() {
        // -1 until setOrder is called.
        return order;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBeBundle(boolean bundle) {
        isbundle = bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMatch(String matchType) {
        // Null or empty input falls back to "greaterorequal".
        if (matchType == null || matchType.length() == 0) {
            match = "greaterorequal";
        } else {
            // Check if the match attribute is valid, if not default to "greaterorequal"
            if (matchType.equals("compatible") || matchType.equals("equivalent") || matchType.equals("perfect")) {
                match = matchType;
            } else {
                match = "greaterorequal";
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBeFragment(boolean fragment) {
        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOs(String os) {
        this.os = os;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDownloadSize(String downloadSize) {
        this.downloadsize = downloadSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInstallSize(String installSize) {
        this.installsize = installSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStart(boolean start) {
        this.start = start;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(String versionString) {

        // The argument is parsed into a new Version on every call. This entry's version is the
        // receiver, and the match policy is passed as it is stored.
        return version.contains(new Version(versionString), match);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTime() {
        return time;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTime(String time) {

        // Null maps to "before". Any other input is lowercased, and only "before" survives. For
        // example, "BEFORE" becomes "before", while "later" or "" becomes "after".
        if (time == null) {
            this.time = PluginConst.TIME_BEFORE;
            return;
        }
        this.time = time.toLowerCase();

        if (this.time == null || !this.time.equals(PluginConst.TIME_BEFORE)) {
            this.time = PluginConst.TIME_AFTER;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPhase() {
        return phase;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPhase(String phase) {
        // Lowercased before comparing. For example, "UPDATE" becomes "update". Null, "", or any
        // other value becomes "install". getPhase() returns null only before this is first called.
        this.phase = phase == null ? null : phase.toLowerCase();
        if (this.phase == null || !(this.phase.equals(PluginConst.PHASE_UPDATE) || this.phase.equals(PluginConst.PHASE_UNINSTALL))) {
            this.phase = PluginConst.PHASE_INSTALL;
        }
    }

    // //////// Provide properties of PluginEntry in accrodance with bundle states
    /**
     * {@inheritDoc}
     */
    @Override
    public int getState() {

        // An attached bundle's state always wins. The stored state is reported only while no
        // bundle is set.
        if (bundle != null) {
            return bundle.getState();
        }
        return state;
    }
}
