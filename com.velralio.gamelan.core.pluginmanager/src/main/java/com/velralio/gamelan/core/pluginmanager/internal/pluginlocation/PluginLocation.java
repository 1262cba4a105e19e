package com.velralio.gamelan.core.pluginmanager.internal.pluginlocation;

import com.velralio.gamelan.core.pluginmanager.Plugin;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * This class is plugin's file location information class. There are
 * three type locations. local, network and installed.
 * 
 *
 */
public abstract class PluginLocation {

    /**
     * local plugin is saved here.
     */
    public static final int LOCAL = 1;
    /**
     * network plugin is saved here.
     */
    public static final int NETWORK = 2;
    /**
     * installed plugin is saved here.
     */
    public static final int INSTALLED = 3;

    /**
     * location type
     */
    protected int type;

    /**
     * full path of location.
     */
    protected String path = null;

    /**
     * get all plugin in this location or Folder
     * 
     * @return all plugin
     * @exception IOException
     *                if read error occured.
     * @throws SAXException
     *             if parser error occured.
     */
    public abstract Plugin[] getAllPlugins() throws IOException, SAXException;

    /**
     * update plugin list.
     * 
     * @param plugins
     *            previous plugin list
     * @return updated plugin list
     * @exception IOException
     *                if read error occured.
     * @throws SAXException
     *             if parser error occured.
     */
    public Plugin[] updatePlugins(final List<Plugin> plugins) throws IOException, SAXException {
        // The previous list is ignored here, so an update is a full rescan of the location and
        // returns the same as getAllPlugins, including its IOException or SAXException.
        return getAllPlugins();
    }

    /**
     * get URI of location
     * 
     * @return URI
     */
    public abstract URI getLocationURI();

    /**
     * get location type
     * @return location type
     */
    public int getType() {
        // This class never assigns type, so it stays 0, matching none of LOCAL, NETWORK or
        // INSTALLED, unless a subclass sets it.
        return type;
    }

}
