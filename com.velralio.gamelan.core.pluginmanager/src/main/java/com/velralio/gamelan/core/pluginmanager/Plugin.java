package com.velralio.gamelan.core.pluginmanager;

import com.velralio.gamelan.core.util.Version;

import java.awt.Image;
import java.util.Locale;
import java.util.Map;

import org.osgi.framework.BundleException;

/**
 * This interface manages Plugin information
 * and it's installation 
 * for the core plugin.
 */
public interface Plugin {
    /**
     * Indicates the plugin is stop.
     */
    int STOP = 0;

    /**
     * Indicates the plugin is started, or will be started.
     */
    int ACTIVE = 1;

    /**
     * Start the plugin.
     * 
     * @throws BundleException if a bundle of the plugin fails to start.
     */
    void start() throws BundleException;

    /**
     * Stop the plugin.
     * 
     * @throws BundleException if a bundle of the plugin fails to stop.
     */
    void stop() throws BundleException;

    /**
     * Gets the dependent required bundles.
     * 
     * @return  the array of PluginEntry that is required bundles.
     */
    PluginEntry[] getRequiredBundles();

    /**
     * Gets the dependent required plug-in.
     * 
     * @return a array of plug-in
     */
    PluginEntry[] getRequiredPlugins();

    /**
     * Gets the bundles included plugin.
     * 
     * @return the array of PluginEntry that is 
     *         plugin included Platform-level bundle.
     */
    PluginEntry[] getBundles();

    /**
     * Gets ID string which is the plugin ID.
     * 
     * @return the plugin ID.
     */
    String getId();

    /**
     * Gets the formatted version string of the plugin.
     * 
     * @return the formatted version string
     * @see Version#getFormattedVersion()
     */
    String getFormattedVersionString();

    /**
     * Gets the version information which includes major version, minor version, micro version, 
     * and qualifier.
     * 
     * @return version type of version information
     */
    Version getVersion();

    /**
     * Gets a character string of the plugin for the version label which is viewed in user interface.
     * 
     * @return	A label of the plugin for the version label which is viewed in user interface.
     */
    String getLabel();

    /**
     * Gets the plugin icon image.
     * 
     * @return	Plugin icon image
     */
    Image getImage();

    /**
     * Gets provider.
     * 
     * @return	Provider name
     */
    String getProvider();

    /**
     * Gets a Platform in which plugin is operated.
     * 
     * @return	OS names in which this plugin is operating.
     */
    String getOs();

    /**
     * Gets copyright message.
     * 
     * @return Copyright message
     */
    String getCopyrightText();

    /**
     * Gets the URL requesting copyright.
     * 
     * @return copyright URL message
     */
    String getCopyrightUrl();

    /**
     * Gets outline message of the plugin
     * 
     * @return	outline message of the plugin
     */
    String getDescriptionText();

    /**
     * Gets the URL of the description information.
     * 
     * @return	the URL of the description information.
     */
    String getDescriptionUrl();

    /**
     * Gets license message.
     * 
     * @return	License message
     */
    String getLicenseText();

    /**
     * Get the URL requesting the licence.
     * 
     * @return	the URL requesting the license
     */
    String getLicenseUrl();

    /**
     * Gets if the plugin is installed.
     * 
     * @return If true, it is installed
     */
    boolean isInstalled();

    /**
     * Gets if includes all elements required for plugin.
     * 
     * @return Returns “true” if it contains all elements
     */
    boolean isComplete();

    /**
     * Gets whether this plugin belongs to profile.
     * 
     * @return If "true", it belongs to profile
     */
    boolean isCore();

    /**
     * Gets whether to be uninstalled manually.
     * 
     * @return If "true", it is uninstalled manually.
     */
    boolean isSilent();

    /**
     * Gets information about the data required for this plug-in.
     * 
     * @return a reference of an array of PluginEntry.
     */
    PluginEntry[] getData();

    /**
     * Gets information about the executables required for this plug-in.
     * 
     * @return a reference of an array of PluginEntry.
     */
    PluginEntry[] getExecutable();

    /**
     * Gets the plug-in state.
     * 
     * @return the state of the plug-in
     */
    int getState();

    /**
     * Gets the dictionary translated by the bundle in Bundle unit included in it, which translates all bundles in this plug-in.
     * 
     * @return the Map<Locale, Map<String,String>> object which includes the translation.
     */
    Map<Locale, Map<String, String>> getLocalizations();

    /**
     * Gets file names described in plugin.xml where this Plug-in was generated.
     * 
     * @return the file name
     */
    String getFileName();

    /**
     * Gets the file path of this Plug-in.
     * 
     * @return the file path.
     */
    String getPath();

    /**
     * Gets HostFile update date.
     * 
     * @return Update date
     */
    long getLastModified();

    /**
     * Sets a label of the plugin for the version label which is viewed in user interface.
     *
     * @param value the label of the plug-in
     */
    void setLabel(String value);

    /**
     * Set the plugin icon image.
     *
     * @param value the image of the plug-in
     */
    void setImage(String value);

    /**
     * Sets provider.
     *
     * @param value the plug-in provider
     */
    void setProvider(String value);

    /**
     * Sets a Platform in which plugin is operated.
     *
     * @param value the OS name in which the plug-in moves
     */
    void setOs(String value);

    /**
     * Sets copyright message.
     *
     * @param value the copyright message
     */
    void setCopyrightText(String value);

    /**
     * Sets copyright URL.
     *
     * @param value the copyright URL message
     */
    void setCopyrightUrl(String value);

    /**
     * Sets outline message of the plugin
     *
     * @param value the outline message of the plug-in
     */
    void setDescriptionText(String value);

    /**
     * Sets the URL of the description information.
     *
     * @param value the description URL of the plug-in
     */
    void setDescriptionUrl(String value);

    /**
     * Sets license message.
     *
     * @param value the license message
     */
    void setLicenseText(String value);

    /**
     * Sets the URL requesting the license.
     *
     * @param value the license URL
     */
    void setLicenseUrl(String value);

    /**
     * Set the plugin state.
     *
     * @param value the state of the plug-in
     */
    void setState(int value);

    /**
     * Set true to install plugin.
     *
     * @param value If true, the plugin is installed.
     */
    void setInstalled(boolean value);

    /**
     * Set true if the plugin includes all required elements.
     *
     * @param value If true, the plugin includes all required elements.
     */
    void setComplete(boolean value);

    /**
     * Sets whether or not the plugin belongs to profile.
     *
     * @param value If true, this plugin belongs to profile.
     */
    void setCore(boolean value);

    /**
     * Sets whether or not the plug-in is uninstalled manually.
     *
     * @param value If true, the plugin is manually uninstalled.
     */
    void setSilent(boolean value);

    /**
     * Adds an entry which is required by the plugin.
     *
     * @param value is an object of PluginEntry which refers to dependent plugin.
     */
    void addRequired(PluginEntry value);

    /**
     * Adds bundle included plugin.
     *
     * @param value is an object of PluginEntry which refers to the bundle included plugin.
     */
    void addBundle(PluginEntry value);

    /**
     * Adds data which is required by the plugin.
     *
     * @param value the target declared by dependent plugin.
     */
    void addData(PluginEntry value);

    /**
     * Adds information about other EXE required for the plugin.
     *
     * @param value the object which specifies a targeted information about other EXE.
     */
    void addExecutable(PluginEntry value);

    /**
     * Sets the dictionary translated by the bundle included in this plugin.
     *
     * @param arg is the Map<Locale,Map<String,String>> object which includes the translation of plugin.
     */
    void setLocalizations(Map<Locale, Map<String, String>> arg);

    /**
     * Sets file names.
     *
     * @param value the file name.
     */
    void setFileName(String value);

    /**
     * Sets file paths.
     *
     * @param value the file path.
     */
    void setPath(String value);

    /**
     * Sets when the host file is last modified.
     *
     * @param time times from January 1, 1970
     */
    void setLastModified(long time);
}
