/*
 * Lists the plugins installed in one folder. The path comes from the constructor argument or, when
 * that is absent, from the file location service with a constant fallback; setValues then fixes
 * the folder and the INSTALLED type. getAllPlugins passes each entry of the folder to PluginParser
 * and keeps those that parse to a plugin.
 */
package com.velralio.gamelan.core.pluginmanager.internal.pluginlocation;

import com.velralio.gamelan.core.pluginmanager.FileLocationService;
import com.velralio.gamelan.core.pluginmanager.Plugin;
import com.velralio.gamelan.core.pluginmanager.PluginConst;
import com.velralio.gamelan.core.pluginmanager.implement.PluginManagerImpl;
import com.velralio.gamelan.core.pluginmanager.internal.parser.PluginParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * This class is Reader class for installed location. return plugin value from
 * local disk
 * 
 */
public class InstalledLocation extends PluginLocation {

    /**
     * location folder
     */
    private File folder = null;

    /**
     * plugin default directory
     */
    private static String directory = null;

    /**
     * constructor
     */
    public InstalledLocation() {
        // The static directory is shared by all instances and rewritten whenever one of them uses
        // the default.
        directory = getDefaultDir();
        this.path = directory;
        setValues();
    }

    /**
     * constructor
     */
    public InstalledLocation(final String path) {
        if (path != null) {
            this.path = path;
        } else {
            directory = getDefaultDir();
            this.path = directory;
        }
        setValues();
    }

    /**
     * get default directory
     */
    private String getDefaultDir() {

        // May be null when no service is registered; INSTALL_DIR_NAME is used then.
        FileLocationService service = PluginManagerImpl.getFileLocationService();

        String dir = PluginConst.INSTALL_DIR_NAME;
        if (service != null) {
            dir = service.getFileLocation(FileLocationService.INSTALLED);
        }

        return dir;
    }

    /**
     * init
     */
    private void setValues() {
        // Must run after the path is assigned, since the folder is built from it; both
        // constructors call it last.
        folder = new File(this.path);
        this.type = PluginLocation.INSTALLED;
    }

    /*
     * @see com.velralio.gamelan.core.pluginmanager.internal.pluginlocation.
     * PluginLocation#getAllPlugins()
     */
    @Override
    public Plugin[] getAllPlugins() throws IOException, SAXException {

        List<Plugin> list = new ArrayList<Plugin>();

        File[] files = folder.listFiles();
        // listFiles returns null when the folder is missing or is not a directory; both cases,
        // like an empty folder, give an empty array.
        if (files == null || files.length == 0) {
            return list.toArray(new Plugin[0]);
        }

        // One parser serves the whole loop; entries that are neither directories nor jar files
        // parse to null and are skipped.
        PluginParser parser = new PluginParser();
        for (File file : files) {
            Plugin plugin = parser.parse(file);
            if (plugin != null) {
                // Jar plugins come back without file name and path, so they are filled from the
                // jar file here; directory plugins already have them.
                if (plugin.getFileName() == null) {
                    plugin.setFileName(file.getName());
                    plugin.setPath(file.getAbsolutePath());
                }
                list.add(plugin);
            }
        }

        return list.toArray(new Plugin[0]);
    }

    /*
     * @see com.velralio.gamelan.core.pluginmanager.internal.pluginlocation.
     * PluginLocation#getLocationURI()
     */
    @Override
    public URI getLocationURI() {
        return folder.toURI();
    }

}
