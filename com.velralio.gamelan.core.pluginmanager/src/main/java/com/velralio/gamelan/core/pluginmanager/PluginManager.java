package com.velralio.gamelan.core.pluginmanager;

import java.io.IOException;

import org.osgi.framework.BundleException;

/**
 * This interface operates the plugin.
 */
public interface PluginManager {

    /**
     * Renews the database information,
     * and retrieve to resource, dropin and registered plug-in.<br>
     * 
     * @return The plugin object.
     * @throws PluginException An exception of plugin.
     * @throws IOException An exception of I/O.
     */
    Plugin[] getPlugins() throws PluginException, IOException;

    /**
     * Returns the plugins which have already installed in the profile.
     * 
     * @return the plugin which have already installed
     * @throws PluginException An exception of plugin.
     * 
     */
    Plugin[] getInstalledPlugins() throws PluginException;

    /**
     * Installs the plugin of this ID and perfect matching version.<br>
     * 
     * @param id the plugin ID
     * @param versionString the perfect-matching version string.
     * @throws PluginException An exception of plugin.
     */
    void install(String id, String versionString) throws PluginException;

    /**
     * Installs the plugin.<br>
     * 
     * @param plugin the plugin object
     * @throws PluginException An exception of plugin.
     */
    void install(Plugin plugin) throws PluginException;

    /**
     * Renews the plugin of this ID and perfect matching version.<br>
     * 
     * @param id the plugin ID of installed
     * @param versionString the perfect-matching version string of installed
     * @throws PluginException An exception of plugin.
     * @throws IOException An exception of I/O.
     */
    void update(String id, String versionString) throws PluginException, IOException;

    /**
     * Renews the plugin.<br>
     * 
     * @param plugin the plugin to be updated
     * @throws PluginException An exception of plugin.
     */
    void update(Plugin plugin) throws PluginException;

    /**
     * Uninstall the plugin of this ID and perfect matching version.<br>
     * 
     * @param id the plugin ID
     * @param versionString the perfect-matching version string
     * @param silent is keeping plugin.(true if plugin, false if not)
     * @throws PluginException An exception of plugin.
     */
    void uninstall(String id, String versionString, boolean silent) throws PluginException;

    /**
     * Uninstall the plugin.<br>
     * 
     * @param plugin uninstalled plugin.
     * @param silent is keeping plugin.(true if plugin, false if not)
     * @throws PluginException An exception of plugin.
     */
    void uninstall(Plugin plugin, boolean silent) throws PluginException;

    /**
     * Returns the plugin of this ID and version.<br>
     * 
     * @param id the plugin ID
     * @param versionString the perfect-matching version string of the contents.
     * @return the plugin object corresponded to the ID and version.
     */
    Plugin getPlugin(String id, String versionString);

    /**
     * Returns the perfect-matching plugin of this ID and version.<br>
     * If the flag "installed" is true, it returns the currently installed plugin.<br>
     * 
     * @param id the plugin ID
     * @param versionString the perfect-matching version string of the contents.
     * @param installed whether the installed plugin is requested.
     * @return Returns the plugin object corresponded to the ID and version.
     */
    Plugin getPlugin(String id, String versionString, boolean installed);

    /**
     * Returns the plugins of the plugin ID.<br>
     * 
     * @param id the plugin ID
     * @return the plugin in the plugin array
     * @throws PluginException An exception of plugin.
     * @throws IOException An exception of I/O.
     */
    Plugin[] getPluginsByName(String id) throws PluginException, IOException;

    /**
     * Gets the plugin state.<br>
     * 
     * @param plugin target plugin
     * @return the state of the plugin
     */
    int getState(Plugin plugin);

    /**
     * Refreshes the plugin information.<br>
     */
    void refresh();

    /**
     * Installs the bundle files of a plugin.
     * @param plugin the plugin object
     * @throws IOException An exception of I/O.
     * @throws BundleException An exception of the bundle.
     */
    void installBundles(Plugin plugin) throws IOException, BundleException;

    /**
     * Uninstalls bundles of the plugin.
     * @param plugin the plugin object
     * @throws PluginException An exception of plugin.
     */
    void uninstallBundles(Plugin plugin) throws PluginException;
}
