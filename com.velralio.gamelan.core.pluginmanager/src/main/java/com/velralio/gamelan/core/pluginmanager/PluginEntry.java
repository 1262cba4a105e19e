package com.velralio.gamelan.core.pluginmanager;

import com.velralio.gamelan.core.util.Version;

/**
 *
 * This interface contains information about the library
 * which is listed in a Plug-in.
 */
public interface PluginEntry {

    /**
     * Gets the Target ID.
     * The bundle symbol name and another plugin information
     * required for this plugin.
     * 
     * @return  ID of the plugin
     */
    String getId();

    /**
     * Gets the version information of the logic.
     * 
     * @return  the version information of the logic
     */
    Version getVersion();

    /**
     * Gets the formatted version string.
     * 
     * @return  the formatted version string
     * @see Version#getFormattedVersion()
     */
    String getFormattedVersionString();

    /**
     * Gets the version label in the character string
     * to indicate the version information of logic.
     * 
     * @return  the version label in the character string
     * @see Version#toString()
     */
    String getVersionString();

    /**
     * Gets an attribute which indicates whether this plugin is
     * required for another plugin.
     * 
     * @return "true" if it is required for another plugin.
     * 
     */
    boolean isRequired();

    /**
     * Sets the attribute to indicate if this plugin is
     * required for another plugin.
     * 
     * @param required if "true" is required for another plugin.
     */
    void setRequired(boolean required);

    /**
     * Gets the plugin entry state.
     * 
     * @return One of the state values below:
     * <ul>
     * <li> {@link Bundle#ACTIVE}</li>
     * <li> {@link Bundle#INSTALLED}</li>
     * <li> {@link Bundle#RESOLVED}</li>
     * <li> {@link Bundle#STARTING}</li>
     * <li> {@link Bundle#STOPPING}</li>
     * <li> {@link Bundle#UNINSTALLED}</li>
     * </ul> 
     */
    int getState();

    /**
     * Sets the plugin entry state.<br/>
     * 
     * <ul>
     * <li> {@link Bundle#ACTIVE}</li>
     * <li> {@link Bundle#INSTALLED}</li>
     * <li> {@link Bundle#RESOLVED}</li>
     * <li> {@link Bundle#STARTING}</li>
     * <li> {@link Bundle#STOPPING}</li>
     * <li> {@link Bundle#UNINSTALLED}</li>
     * </ul>
     * 
     * 
     * @param state One of the state values stated above.
     */
    void setState(int state);

    /**
     * Gets whether the plug-in entry is installed.
     * 
     * @return "true" if the plug-in is installed.
     */
    boolean isInstalled();

    /**
     * Sets the attribute to indicate whether it is installed.
     * 
     * @param value "true" if it is installed.
     */
    void setInstalled(boolean value);

    /**
     * Gets the attribute to indicate whether it is set to be a bundle.<br/>
     * 
     * @return "true" if it is bundled.<br/>
     *         If "false", this plugin is included side by side as a single plugin.<br/>
     */
    boolean isBundle();

    /**
     * Gets the character string which is set to check the matching of version.<br/>
     * One of "perfect", "equivalent", "compatible" or "greaterorequal".
     * 
     * @return  the match policy which is set for version information.
     * */
    String getMatch();

    /**
     * Sets the attribute to indicate that it is a bundle.<br/>
     * 
     * @param value "true" if a bundle
     */
    void setBeBundle(boolean value);

    /**
     * Sets the character string to check the matching of version.<br/>
     * Accepted values are "perfect", "equivalent" and "compatible".<br/>
     * Any other value, or no value, sets "greaterorequal".<br/>
     * 
     * @param value the match policy which is set for version information
     */
    void setMatch(String value);

    /**
     * Compares the version information of argument with this plugin
     * by the match policy.<br/>
     * 
     * @param versionString Version information of matching the destination
     * @return "true" if the version information is matched
     */
    boolean matches(String versionString);

    /**
     * Gets the attribute to indicate whether it is a fragment bundle. 
     * 
     * @return  "true" if a fragment bundle 
     */
    boolean isFragment();

    /**
     * Sets the attribute to indicate whether it is a fragment bundle. 
     * 
     * @param value "true" if a fragment bundle
     */
    void setBeFragment(boolean value);

    /**
     * Gets the names of OS on which the bundle included in this plugin is operated.<br/>
     * 
     * @return Character string which shows OS names which operates the bundle included in this plugin. 
     */
    String getOs();

    /**
     * Sets the names of OS on which the bundle included in this plugin is operated.<br/>
     * 
     * @param osname Identifier or character string that declared off multiple<br/>
     */
    void setOs(String osname);

    /**
     * Gets the download file size of this plug-in<br/>
     * 
     * @return the download size
     */
    String getDownloadSize();

    /**
     * Set the download file size of this plug-in<br/>
     * 
     * @param value download size<br/>
     */
    void setDownloadSize(String value);

    /**
     * Gets the installed file size of this plug-in<br/>
     * 
     * @return  size to installed file
     */
    String getInstallSize();

    /**
     * Sets the installed file size of this plug-in
     * 
     * @param value size to installed file
     */
    void setInstallSize(String value);

    /**
     * Gets start attribute of the bundle included in this plugin. 
     *  
     * @return "true" if this bundle has active start
     */
    boolean doStart();

    /**
     * Sets start attribute of the bundle included in this plugin. 
     * 
     * It is start if no setting.<br/>
     * 
     * @param value "false" if it doesn't have active start
     */
    void setStart(boolean value);

    /**
     * Gets Order attribute of the bundle included in this plugin.<br/>
     * It is -1 if not set.<br/>
     * 
     * @return the order value
     */
    int getOrder();

    /**
     * Sets Order attribute of the bundle included in this plugin.<br/>
     * 
     * @param order the value 
     */
    void setOrder(int order);

    /**
     * Set the bundle corresponding to this plugin entry.
     * 
     * @param aBundle The bundle instance
     */
    void setBundle(Bundle aBundle);

    /**
     * Gets the bundle corresponding to this plugin entry.<br/>
     * 
     * @return Returns the bundle that is corresponded
     */
    Bundle getBundle();

    /**
     * Get time from plugin.xml<br/>
     * 
     * @return time from plugin.xml
     */
    String getTime();

    /**
     * Set time from plugin.xml<br/>
     * 
     * @param value time from plugin.xml
     */
    void setTime(String value);

    /**
     * Get phase from plugin.xml<br/>
     * 
     * @return phase from plugin.xml
     */
    String getPhase();

    /**
     * Set phase from plugin.xml<br/>
     * 
     * @param value phase from plugin.xml
     */
    void setPhase(String value);

}
