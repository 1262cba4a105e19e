/*
 * Maps a location type to a PluginLocation, taking its folder from the given service when there is
 * one.
 */
package com.velralio.gamelan.core.pluginmanager.internal.pluginlocation;

import com.velralio.gamelan.core.pluginmanager.FileLocationService;

/**
 * Creates PluginLocation instances.
 * 
 */
public class LocationManager {

    /**
     * 
     * get instance of PluginLocation
     * 
     * @param type
     *            location type
     * @param service
     *            location service
     * @return PluginLocation
     */
    public static PluginLocation getLocation(final int type, final FileLocationService service) {
        PluginLocation pl = null;
        String path = null;

        switch (type) {
            // Only INSTALLED yields an InstalledLocation; every other value, LOCAL and NETWORK
            // included, gets a LocalLocation on the drop-in folder.
            case PluginLocation.INSTALLED:
                // With a null service the path is null and each constructor picks its own default
                // folder.
                path = (service == null) ? null : service
                .getFileLocation(FileLocationService.INSTALLED);
                pl = new InstalledLocation(path);
                break;
            default:
                path = (service == null) ? null : service.getFileLocation(FileLocationService.DROPIN);
                pl = new LocalLocation(path);
                break;

        }
        return pl;

    }

}
