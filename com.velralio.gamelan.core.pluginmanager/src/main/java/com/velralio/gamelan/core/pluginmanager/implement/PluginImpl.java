/*
 * Holds the description of one plugin as read from its plugin.xml, and starts or stops it through
 * the bundle entries attached to it. Callers build an instance with an ID and version string, then
 * fill it through the setters and the add methods, which append to four entry lists. The id,
 * version, state and installed fields are inherited from RunnableUnit. start and stop sort a copy
 * of the bundle entries with OrderComparator. start walks that copy forward and stop walks it
 * backward, and each updates the plugin state only after the whole loop has run.
 */
package com.velralio.gamelan.core.pluginmanager.implement;

import com.velralio.gamelan.core.pluginmanager.Bundle;
import com.velralio.gamelan.core.pluginmanager.Plugin;
import com.velralio.gamelan.core.pluginmanager.PluginEntry;
import com.velralio.gamelan.core.pluginmanager.internal.RunnableUnit;
import com.velralio.gamelan.core.pluginmanager.internal.URLData;
import com.velralio.gamelan.core.pluginmanager.internal.util.OrderComparator;
import com.velralio.gamelan.core.util.Version;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.osgi.framework.BundleException;

/**
 * Class which organiaze inherent plug-in information. It implements the
 * interface of plug-ins.
 * 
 */
public class PluginImpl extends RunnableUnit implements Plugin {

    // Strings for label, image, provider and OS
    private String label;
    private String provider;
    private String image;
    private String os;
    // Copyright, description and license notes with their URLs
    private final URLData copyright = new URLData();
    private final URLData description = new URLData();
    private final URLData license = new URLData();
    // Whether the plugin is complete
    private boolean complete;
    // Whether the plugin is required for core operation
    private boolean core = false;
    // Whether the plugin can be uninstalled manually or not
    private boolean silent = false;
    // PluginEntries representing required, bundles, data and executables
    private final ArrayList<PluginEntry> requiredEntry = new ArrayList<PluginEntry>();
    /**
     * Entries are appended in call order with no duplicate or null check. requiredEntry mixes
     * plugin and bundle dependencies, and the two getRequired methods split it by isBundle.
     */
    private final ArrayList<PluginEntry> bundles = new ArrayList<PluginEntry>();
    private final ArrayList<PluginEntry> data = new ArrayList<PluginEntry>();
    private final ArrayList<PluginEntry> executable = new ArrayList<PluginEntry>();
    // The last modified time of the plugin file
    private long lastModified;
    // A map of localizations
    private Map<Locale, Map<String, String>> properties;
    // The plugin filename
    private String filename = null;
    // The path to the plugin file
    private String filepath = null;

    /**
     * PluginImpl constructor.
     * 
     * @param pid ID of the plugin
     * @param pver version of the plugin
     */
    public PluginImpl(String pid, String pver) {
        // The version string is parsed once here, and the formatted version string used by equals
        // comes from this Version object.
        id = pid;
        version = new Version(pver);
    }

    // ////////////////////// interface implementation ////////////////////////
    /**
     * {@inheritDoc}
     */
    @Override
    public void start() throws BundleException {
        // order by starting property
        PluginEntry[] entrys = bundles.toArray(new PluginEntry[0]);
        // Sorting a copy leaves the bundles list itself in insertion order; OrderComparator alone
        // decides the sequence in which bundles are started.
        Arrays.sort(entrys, new OrderComparator());

        // start entrys
        for (PluginEntry entry : entrys) {
            // Entries whose start attribute is false, or that have no associated Bundle, are
            // skipped without error; a BundleImpl additionally skips fragment bundles inside its
            // own start.
            if (entry.doStart()) {
                Bundle bundle = entry.getBundle();
                if (bundle != null) {
                    bundle.start();
                }
            }
        }

        // ACTIVE is set only after every start call has returned. If one bundle throws
        // BundleException, bundles already started stay running and the state keeps its previous
        // value.
        state = Plugin.ACTIVE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() throws BundleException {
        // order by starting property
        PluginEntry[] entrys = bundles.toArray(new PluginEntry[0]);
        // This is the same sort as in start, so walking the array from its last element stops
        // bundles in the reverse of their start order.
        Arrays.sort(entrys, new OrderComparator());

        // stop entrys in reverse order
        for (int i = entrys.length - 1; i >= 0; i--) {
            // Only entries that start would have started are stopped; entries with the start
            // attribute set to false, or with no bundle, are left untouched.
            if (entrys[i].doStart() && entrys[i].getBundle() != null) {
                entrys[i].getBundle().stop();
            }
        }

        // As in start, an exception from any bundle's stop leaves the state unchanged and the
        // remaining bundles still running.
        state = Plugin.STOP;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginEntry[] getRequiredPlugins() {

        // The empty case is a shortcut only; the loop below would also return an empty array.
        if (requiredEntry.isEmpty()) {
            return new PluginEntry[0];
        }

        ArrayList<PluginEntry> list = new ArrayList<PluginEntry>();
        for (PluginEntry entry : requiredEntry) {
            // An entry not flagged as a bundle counts as a plugin dependency. getRequiredBundles
            // keeps the complement, so each required entry appears in exactly one of the two
            // results.
            if (!entry.isBundle()) {
                list.add(entry);
            }
        }
        return list.toArray(new PluginEntry[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginEntry[] getRequiredBundles() {

        if (requiredEntry.isEmpty()) {
            return new PluginEntry[0];
        }

        ArrayList<PluginEntry> list = new ArrayList<PluginEntry>();
        for (PluginEntry entry : requiredEntry) {
            if (entry.isBundle()) {
                list.add(entry);
            }
        }
        return list.toArray(new PluginEntry[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginEntry[] getBundles() {
        // toArray builds a new array on each call, so callers cannot add to or remove from the
        // list, although the entry objects themselves are shared.
        return bundles.toArray(new PluginEntry[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        return label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProvider() {
        return provider;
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
    public String getCopyrightText() {
        return copyright.getNote();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCopyrightUrl() {
        return copyright.getUrl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescriptionText() {
        return description.getNote();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescriptionUrl() {
        return description.getUrl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLicenseText() {
        return license.getNote();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLicenseUrl() {
        return license.getUrl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInstalled() {
        // installed is an inherited field that is not assigned anywhere in this class.
        return installed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isComplete() {
        return complete;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCore() {
        return core;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSilent() {
        return silent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginEntry[] getData() {
        // A new array is returned on each call; an empty array is returned when no data entry was
        // added, never null.
        return data.toArray(new PluginEntry[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginEntry[] getExecutable() {
        return executable.toArray(new PluginEntry[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileName() {
        return filename;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        return filepath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastModified() {
        // This is zero until setLastModified is called, because the field has no initializer.
        return lastModified;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastModified(long time) {
        lastModified = time;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLabel(String value) {
        label = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImage(String value) {
        image = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProvider(String value) {
        provider = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOs(String osname) {
        os = osname;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCopyrightText(String note) {
        copyright.setNote(note);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCopyrightUrl(String url) {
        copyright.setUrl(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescriptionText(String note) {
        description.setNote(note);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescriptionUrl(String url) {
        description.setUrl(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLicenseText(String note) {
        license.setNote(note);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLicenseUrl(String url) {
        license.setUrl(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setComplete(boolean value) {
        complete = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCore(boolean value) {
        core = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSilent(boolean value) {
        silent = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRequired(PluginEntry entry) {
        requiredEntry.add(entry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addBundle(PluginEntry entry) {
        bundles.add(entry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addData(PluginEntry entry) {
        data.add(entry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addExecutable(PluginEntry entry) {
        executable.add(entry);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Locale, Map<String, String>> getLocalizations() {
        // The map passed to setLocalizations is returned as is, or null if that setter was never
        // called.
        return properties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocalizations(Map<Locale, Map<String, String>> arg) {
        properties = arg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFileName(String value) {
        filename = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPath(String path) {
        filepath = path;
    }

    // //////////////////// object methods ///////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {

        // Only PluginImpl instances can be equal. Another Plugin implementation with the same ID
        // and version compares unequal, even though the check below uses only Plugin methods.
        if (object == null || !(object instanceof PluginImpl)) {
            return false;
        }

        Plugin plugin = (Plugin) object;

        // Plugins match on ID and formatted version string alone; state, path, file name and
        // entries are ignored. For example, the same ID and version read from two different
        // plugin.xml paths compare equal. A null id throws NullPointerException here.
        return getId().equals(plugin.getId()) && getFormattedVersionString().equals(plugin.getFormattedVersionString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // This adds the hash of the ID and the hash of the parsed Version object, rather than of
        // the formatted string used by equals; a null id throws NullPointerException.
        return id.hashCode() + version.hashCode();
    }
}
