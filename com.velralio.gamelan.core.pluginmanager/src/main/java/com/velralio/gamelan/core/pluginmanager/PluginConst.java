package com.velralio.gamelan.core.pluginmanager;

import java.io.File;

/**
 * Class handles the constants of the plugin manager.
 */
public class PluginConst {

    /**
     * Specifies basic managetime before operation.<br>
     */
    public static final String TIME_BEFORE = "before";
    /**
     * Specifies basic managetime after operation.<br>
     */
    public static final String TIME_AFTER = "after";
    /**
     * Specifies basic managephase of install operation.<br>
     */
    public static final String PHASE_INSTALL = "install";
    /**
     * Specifies basic managephase of update opearion.<br>
     */
    public static final String PHASE_UPDATE = "update";
    /**
     * Specifies basic managephase of uninstall operation.<br>
     */
    public static final String PHASE_UNINSTALL = "uninstall";
    /**
     * Specifies operation success.<br>
     */
    public static final String SUCCESS = "success";
    /**
     * Specifies operation fail.<br>
     */
    public static final String FAILED = "failed";

    /**
     * Specifies the pipe name<br>.
     */
    public static final String PIPE_NAME = "\\\\.\\pipe\\platymanagerpipe_";
    /**
     * Identifies the logical names of the installation.<br>
     */
    public static final String INSTALL_DIR_NAME = "installed";
    /**
     * Identifies the logical names of resource.<br>
     */
    public static final String RESOURCE_DIR_NAME = "plugins";
    /**
     * Identifies the logical names of data file.<br>
     */
    public static final String DATA_DIR_NAME = "data";
    /**
     * Identifies the logical names of exe file.<br>
     */
    public static final String EXE_DIR_NAME = "exe";
    /**
     * Identifies the logical names of bundle file.<br>
     */
    public static final String BUNDLE_DIR_NAME = "bundles";
    /**
     * Split identifier of directory.<br>
     */
    public static final String SEPARATOR = File.separator;
    /**
     * Identifies the logical names of temporary directory.<br>
     */
    public static final String TMP_DIR_NAME = "temp";

    /**
     * Identifies the logical names of the pluginZip file.<br>
     */
    public static final String PLUGINZIP_PLUGIN_DIR_NAME = "plugin";
    /**
     * Identifies the logical names of the bundlezip file.<br>
     */
    public static final String PLUGINZIP_BUNDLE_DIR_NAME = "bundles";
    /**
     * Identifies the logical names of the installation in the pluginzip.<br>
     */
    public static final String PLUGINZIP_RESOURCE_DIR_NAME = "resources";
    /**
     * Identifies the logical names of data file in the pluginzip.<br>
     */
    public static final String PLUGINZIP_DATA_DIR_NAME = "data";

    /**
     * Installpath where plugin is installed.<br>
     *      <pre>Collect [Installation name]/install/install to Dropin directory of new plugin.</pre>
     */
    public static final String DROPIN_DIR_NAME = "install" + SEPARATOR + "install";
    /**
     * Uninstall path where plugin is installed.<br>
     *      <pre>Collect [Installation name]/install/uninstall to Uninstallation directory of new plugin.</pre>
     */
    public static final String UNINSTALL_DIR_NAME = "install" + SEPARATOR + "uninstall";
}
