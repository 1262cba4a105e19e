/*
 * Applies pending plugin changes found in folders under the install path. It first installs every
 * entry of the "installed" folder, then uninstalls each plugin named by a ".properties" marker
 * file in the uninstall folder, then installs every entry of the drop-in folder. Each install asks
 * the plugin manager to install the id, looks the plugin up and starts it. Errors are logged per
 * entry, so one bad plugin does not stop the rest of the loop.
 */
package com.velralio.gamelan.core.update.internal;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.pluginmanager.Plugin;
import com.velralio.gamelan.core.pluginmanager.PluginException;
import com.velralio.gamelan.core.pluginmanager.PluginManager;

import java.io.File;

import org.osgi.framework.BundleException;

/**
 * Updates for OSGi plugins.
 */
public class OsgiUpdater {

    private final LocationService location;
    private final PluginManager pluginManager;
    private final Logger logger;

    /**
     * Constructor.
     * @param pluginManager Plugin Manager service.
     * @param location Location service instance.
     */
    public OsgiUpdater(PluginManager pluginManager ,LocationService location){
        this.location = location;
        this.pluginManager = pluginManager;
        // The logger is read once here, so LogManager.setLogger must run before construction; a
        // later setLogger call is not seen by this instance.
        this.logger = LogManager.getLogger();
    }

    /**
     * Updates for OSGi plugins.
     */
    public void updateOsgiPlugins(){
        // install
        File installedDir = new File(this.location.getInstallPath(), Updater.INSTALLED_DIR);
        this.install(installedDir);


        // uninstall
        File uninstallDir = new File(this.location.getInstallPath(), Updater.UNINSTALL_DIR);
        if (uninstallDir.isDirectory()) {
            for (String fileName : uninstallDir.list()) {
                if (fileName.endsWith(Updater.UNINSTALL_SUFFIX)) {
                    // lastIndexOf strips only the final suffix, e.g. "a.properties.properties"
                    // gives the id "a.properties".
                    String id = fileName.substring(0,
                        fileName.lastIndexOf(Updater.UNINSTALL_SUFFIX));

                    try {
                        logger.info("Uninstall Plugin: " + id);
                        // uninstall
                        this.pluginManager.uninstall(id, null, false);
                        // delete properties
                        File delFile = new File(uninstallDir, fileName);
                        // The marker is deleted only after uninstall succeeds; on PluginException
                        // it stays and is found again on the next run.
                        if (delFile.isFile()) {
                            delFile.delete();
                        }
                    } catch (PluginException e) {
                        this.logger.error("uninstall plugin error: " + id, e);
                    }
                }
            }
        }

        // install
        File dropinDir = new File(this.location.getInstallPath(), Updater.INSTALL_DIR);
        // Uninstall runs before this drop-in install, so an id present in both folders ends up
        // installed.
        this.install(dropinDir);
    }

    /**
     * Install the target plugin.
     * @param dir Plugin directory.
     */
    private void install(File dir){
        if (dir.isDirectory()) {
            // Each entry name, file or directory, is passed unchanged as the plugin id.
            for (String id : dir.list()) {
                logger.info("Install Plugin: " + id);
                try {
                    this.pluginManager.install(id, null);
                    Plugin plugin = this.pluginManager.getPlugin(id, null, true);
                    // A null lookup after install is treated as a failed install and the plugin is
                    // not started.
                    if (plugin != null) {
                        plugin.start();
                    } else {
                        this.logger.error("install Plugin is Failed. plugin is not installed: " + id);
                    }
                } catch (PluginException e) {
                    this.logger.error("install error: " + id, e);
                } catch (BundleException e) {
                    this.logger.error("Plugin Start Error: " + id, e);
                }
            }
        }
    }
}
