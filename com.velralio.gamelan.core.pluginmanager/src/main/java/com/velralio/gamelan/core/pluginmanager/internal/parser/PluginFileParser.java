package com.velralio.gamelan.core.pluginmanager.internal.parser;

import com.velralio.gamelan.core.pluginmanager.Plugin;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * This class get Plugin object from local directory.
 * 
 */
public class PluginFileParser {

    private static final String ZIP_SUFFIX = ".zip";
    private static final String JAR_SUFFIX = ".jar";
    private static final String PLUGIN_FOLDER = "plugin";
    /**
     * One PluginParser, and so one manifest parser, is shared by every PluginFileParser instance.
     */
    private static PluginParser parser = new PluginParser();

    /**
     * get Plugin object from File object. Only directories are read; the first
     * jar in their plugin folder (or named after the directory) is parsed.
     * 
     * @param plugin
     *            plugin bundle file.
     * @return plugin object
     * @throws IOException
     *             if IO error occurred.
     * @throws SAXException
     *             if Parser error occured.
     */
    public Plugin parsePlugin(final File plugin) throws IOException, SAXException {
        if (plugin == null) {
            return null;
        }

        Plugin result = null;

        if (plugin.isDirectory()) { // feature folder
            File pluginFolder = new File(plugin, PLUGIN_FOLDER);
            // Starts empty, so a plugin folder entry that exists but is not a directory leads to
            // nothing being parsed.
            File[] files = new File[0];
            if (pluginFolder.isDirectory()) {
                files = pluginFolder.listFiles();
            } else if (!pluginFolder.exists()) {
                // Used only when no plugin entry exists. Names must start with the bundle
                // directory's name: for "foo", "foo_1.0.jar" matches.
                files = plugin.listFiles(new PluginFilenameFilter(plugin.getName()));
            }
            // Only the first name ending in .jar is parsed, in whatever order listFiles returns.
            for (File f : files) {
                if (f.getName().endsWith(JAR_SUFFIX)) {
                    result = parser.parse(f);
                    break;
                }
            }

        }

        // A jar leaves the file name unset, so the bundle directory's name, path and time are
        // used. The time is what LocalLocation compares on the next update.
        if (result != null && result.getFileName() == null) {
            result.setFileName(plugin.getName());
            result.setPath(plugin.getAbsolutePath());
            result.setLastModified(plugin.lastModified());
        }

        return result;
    }

    // inner class
    private class PluginFilenameFilter implements FilenameFilter {

        /**
         * plugin name
         */
        private final String pluginName;

        /**
         * constructor.
         * 
         * @param name
         *            target plugin name.
         */
        public PluginFilenameFilter(final String name) {
            this.pluginName = name;
        }

        @Override
        public boolean accept(final File dir, final String name) {
            // Case-sensitive prefix match.
            if (name.startsWith(pluginName)) {
                return true;
            }
            return false;
        }

    }
}
