package com.velralio.gamelan.core.pluginmanager;

import com.velralio.gamelan.core.platform.LocationService;

import org.osgi.framework.BundleContext;

/**
 * Resolves plugin-manager directories through the bound LocationService. setLocationService must
 * run before getFileLocation, because every call reads the install path first.
 */
public class FileLocationService {

    /**
     * Choose the installed directory.
     */
    public static final int INSTALLED = 1;
    /**
     * Choose the dropin directory.
     */
    public static final int DROPIN = 2;
    /**
     * Choose the data(PROGRAM_DATA).
     */
    public static final int PROGRAM_DATA = 3;
    /**
     * Choose the data(USER_DATA).
     */
    public static final int USER_DATA = 4;
    /**
     * Choose the resource directory.
     */
    public static final int RESOURCE = 5;
    /**
     * Choose the bundle directory.
     */
    public static final int BUNDLE = 6;
    /**
     * Choose the native directory.
     */
    public static final int NATIVE_EXE = 7;

    private LocationService locationService;

    private BundleContext context;

    private String bundleName;

    /**
     * Activate the FileLocationService.
     *
     * @param context the BundleContext
     */
    public void activate(BundleContext context) {
        this.context = context;
        // The context must belong to a bundle, because its symbolic name is read here.
        bundleName = this.context.getBundle().getSymbolicName();
    }

    /**
     * Deactivate the FileLocationService.
     *
     * @param context the BundleContext
     */
    public void deactivate(BundleContext context) {
        this.context = null;
        return;
    }

    /**
     * Get the file location.
     *
     * @param type the location type<br>
     *      <pre>Please refer to one of the constant fields.</pre>
     * @return the location path, or null for an unsupported type
     */
    public String getFileLocation(int type) {

        // The install path is read for every type, including PROGRAM_DATA, so a null
        // locationService fails here whatever type is asked for.
        String installdir = locationService.getInstallPath();

        String value = null;
        String path = null;
        // Types without a case, such as USER_DATA, BUNDLE and NATIVE_EXE, leave both value and
        // path null and yield null.
        switch (type) {
        case INSTALLED:
            path = PluginConst.INSTALL_DIR_NAME;
            break;
        case DROPIN:
            path = PluginConst.DROPIN_DIR_NAME;
            break;
        case PROGRAM_DATA:
            // The data path is returned as it is and is not joined to the install directory.
            value = locationService.getDataPath("SYSTEM_DATA", "com.velralio.gamelan.core");
            break;
        case RESOURCE:
            path = PluginConst.RESOURCE_DIR_NAME;
            break;
        }

        if (value != null) {
            return value;
        }

        if (path != null) {
            // For example, an install path of "/opt/app" with INSTALLED gives "/opt/app" +
            // SEPARATOR + INSTALL_DIR_NAME.
            return installdir + PluginConst.SEPARATOR + path;
        }

        return null;
    }

    /**
     * Get the plugin directory name.
     *
     * @param plugin the plugin instance
     * @return the plugin directory name
     *      <pre>
     *      Directory name is [id]_[formatted version string], separate delimiter is "_".
     *      </pre>
     */
    public String getPluginDirectoryName(Plugin plugin) {

        // For example, id "net" with formatted version string "X" gives "net_X".
        return plugin.getId() + "_" + plugin.getFormattedVersionString();
    }

    /**
     * Get the LocationService.
     *
     * @return the LocationService instance
     */
    public LocationService getLocationService() {
        return locationService;
    }

    /**
     * Set the LocationService.
     *
     * @param locationService the LocationService instance
     */
    public void setLocationService(LocationService locationService) {
        this.locationService = locationService;

        return;
    }

    /**
     * Unset the LocationService.
     *
     * @param locationService the LocationService instance
     */
    public void unsetLocationService(LocationService locationService) {
        // A service is cleared only when it is the one currently bound. Unbinding an old service
        // after a new one was bound keeps the new one.
        if (this.locationService != null) {
            if (this.locationService.equals(locationService)) {
                this.locationService = null;
            }
        }
    }

}
