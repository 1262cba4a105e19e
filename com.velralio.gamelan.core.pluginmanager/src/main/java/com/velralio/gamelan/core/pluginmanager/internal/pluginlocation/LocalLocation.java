package com.velralio.gamelan.core.pluginmanager.internal.pluginlocation;

import com.velralio.gamelan.core.pluginmanager.FileLocationService;
import com.velralio.gamelan.core.pluginmanager.Plugin;
import com.velralio.gamelan.core.pluginmanager.PluginConst;
import com.velralio.gamelan.core.pluginmanager.implement.PluginManagerImpl;
import com.velralio.gamelan.core.pluginmanager.internal.parser.PluginFileParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * This class is Reader class for local plugin location. return
 * plugin value of local folder define by FileLocationService.
 * 
 * 
 */
public class LocalLocation extends PluginLocation {

    /**
     * folder
     */
    private File folder = null;

    /**
     * default directory
     */
    private static String directory = null;

    /**
     * constructor. use default directory setting.
     */
    public LocalLocation() {
        this(null);
    }

    /**
     * constructor. use param as location directory If param is null, get location
     * from FileLocationService setting (the drop-in folder name without it).
     * 
     * @param dir
     *            location
     */
    public LocalLocation(final String dir) {
        if (dir != null) {
            this.path = dir;
        } else {
            FileLocationService service = PluginManagerImpl.getFileLocationService();
            // Without a service, PluginConst.DROPIN_DIR_NAME is used and stored in the static
            // directory shared by all instances.
            directory = (service != null) ? service.getFileLocation(FileLocationService.DROPIN) : PluginConst.DROPIN_DIR_NAME;
            this.path = directory;
        }
        this.type = PluginLocation.LOCAL;
        folder = new File(this.path);
    }

    /**
     * get file info
     * 
     * @return File
     */
    private File getLocationFolder() {
        return this.folder;
    }

    /*
     * @see com.velralio.gamelan.core.pluginmanager.internal.pluginlocation.
     * PluginLocation#getAllPlugins()
     */
    @Override
    public Plugin[] getAllPlugins() throws SAXException, IOException {

        List<Plugin> result = new ArrayList<Plugin>();
        PluginFileParser parser = null;

        File[] files = getLocationFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                // A new PluginFileParser per file, yet all share one static PluginParser.
                parser = new PluginFileParser();
                Plugin p = parser.parsePlugin(file);

                if (p != null) {
                    result.add(p);
                }
            }
        }
        return result.toArray(new Plugin[0]);
    }

    /*
     * @see com.velralio.gamelan.core.pluginmanager.internal.pluginlocation.
     * PluginLocation#updatePlugins(java.util.List)
     */
    @Override
    public Plugin[] updatePlugins(final List<Plugin> previousPlugins) throws SAXException, IOException {

        // A null previous list means a full scan.
        if (previousPlugins == null) {
            return getAllPlugins();
        }

        // previous plugin's map
        HashMap<String, Plugin> map = getOldMap(previousPlugins);

        // reuse unchanged plugins, parse the others
        List<Plugin> result = new ArrayList<Plugin>();
        File[] files = getLocationFolder().listFiles();
        if (files == null) {
            return result.toArray(new Plugin[0]);
        }
        for (File f : files) {
            // Reused only when the names match and the top-level entry's own modification time is
            // unchanged.
            if (map.containsKey(f.getName())
                    && map.get(f.getName()).getLastModified() == f.lastModified()) {
                // The previous object itself is returned, not a copy.
                result.add(map.get(f.getName()));
            } else {
                PluginFileParser parser = new PluginFileParser();
                Plugin plugin = parser.parsePlugin(f);
                if (plugin != null) {
                    result.add(plugin);
                }
            }
        }
        // Previous plugins whose files are gone are not returned.
        return result.toArray(new Plugin[0]);
    }

    /**
     * create Map from plugin list.
     * 
     * @param previousPlugins
     *            plugin list from previous.
     * @return HashMap mapping key is file name and value is plugin object.
     */
    private HashMap<String, Plugin> getOldMap(final List<Plugin> previousPlugins) {
        // Keyed by file name. A later plugin with the same name replaces an earlier one, and null
        // entries are skipped.
        HashMap<String, Plugin> map = new HashMap<String, Plugin>(previousPlugins.size());
        for (Plugin p : previousPlugins) {
            if (p != null) {
                map.put(p.getFileName(), p);
            }

        }
        return map;
    }

    /*
     * @see com.velralio.gamelan.core.pluginmanager.internal.pluginlocation.
     * PluginLocation#getLocationURI()
     */
    @Override
    public URI getLocationURI() {
        return this.folder.toURI();
    }

}
