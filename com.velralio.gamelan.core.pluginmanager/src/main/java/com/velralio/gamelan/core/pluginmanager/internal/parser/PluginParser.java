/*
 * Finds and parses a plugin's feature.xml, either in a directory or inside a jar, with one shared
 * PluginManifestParser. parse picks the branch by file type, runs the manifest parser and, if the
 * manifest used %key values, asks LocalizationUtil for the matching localized properties and
 * attaches them to the plugin. Any other kind of file yields null.
 */
package com.velralio.gamelan.core.pluginmanager.internal.parser;

import com.velralio.gamelan.core.pluginmanager.Plugin;
import com.velralio.gamelan.core.pluginmanager.internal.LocalizationUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.xml.sax.SAXException;

/**
 * This class parse plugin folder and plugin manifest file
 * 
 */
public class PluginParser {

    /**
     * jar suffix
     */
    private static final String JAR_SUFFIX = ".jar";

    /**
     * xml suffix
     */
    private static final String MANIFEST_SUFFIX = ".xml";

    /**
     * manifest name
     */
    private static final String MANIFEST_NAME = "feature";

    /**
     * manifest file name
     */
    private static final String MANIFEST_FILENAME = MANIFEST_NAME + MANIFEST_SUFFIX;

    /**
     * Manifest parser
     */
    private final PluginManifestParser manifestParser;

    /**
     * constructor.
     */
    public PluginParser() {
        // One manifest parser serves every parse call on this instance, so its recorded message
        // keys carry over from file to file.
        manifestParser = new PluginManifestParser();
    }

    /**
     * set manifest info to plugin.
     * 
     * @param jar
     *            source jar
     * @return plugin
     * @throws IOException
     *             if IO error occured
     * @throws SAXException
     *             If Parser error occured
     */
    private Plugin setPluginInfo(final JarInputStream jar) throws IOException, SAXException {
        Plugin plugin = null;
        JarEntry entry;
        // Entries are read in order and the first whose name ends with feature.xml is taken, so
        // meta/feature.xml also matches; later entries are never looked at.
        while ((entry = jar.getNextJarEntry()) != null) {
            if (entry.getName().endsWith(MANIFEST_FILENAME)) {
                // A JarInputStream positioned on an entry reads only that entry's bytes, so the
                // SAX parser sees the manifest alone.
                plugin = manifestParser.parse(jar);
                break;
            }
        }
        // Null when no entry matches or the manifest lacks a valid feature element.
        return plugin;
    }

    /**
     * parse folder
     * 
     * @param folder
     *            target folder
     * @return plugin object
     * @throws IOException
     *             if IO error occured
     * @throws SAXException
     *             If Parser error occured
     */
    public Plugin parse(final File folder) throws FileNotFoundException, IOException, SAXException {
        Plugin plugin = null;

        if (folder.isDirectory()) {
            File maniFile = new File(folder, MANIFEST_FILENAME);
            FileInputStream fis = null;
            try {

                // A directory without a feature.xml file gives null; the stream is closed in the
                // finally block either way.
                if (maniFile.isFile()) {
                    fis = new FileInputStream(maniFile);
                    plugin = manifestParser.parse(fis);
                    if (plugin != null) {
                        List<String> messageKeys = manifestParser.getMessageKeys();
                        // load localized properties
                        if (!messageKeys.isEmpty()) {
                            // Localized properties are loaded only when the manifest used at least
                            // one %key value.
                            plugin.setLocalizations(LocalizationUtil
                                    .getFileLocalizedProperties(folder, MANIFEST_NAME,
                                            messageKeys.toArray(new String[messageKeys.size()])));
                        }
                    }
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }

            if (plugin != null) {
                // Only the directory branch sets file name and path; for jars they stay unset here
                // and callers fill them in.
                plugin.setFileName(folder.getName());
                plugin.setPath(folder.getAbsolutePath());
            }

        } else if (folder.getName().endsWith(JAR_SUFFIX)) {

            JarInputStream jis = null;
            try {
                jis = new JarInputStream(new BufferedInputStream(new FileInputStream(folder)));
                plugin = setPluginInfo(jis);
                // The first stream has moved past the manifest entry, so a second stream is opened
                // to let LocalizationUtil read entries from the start of the jar.
                jis.close();

                if (plugin != null) {
                    // reopen jar to read the localized properties
                    jis = new JarInputStream(new BufferedInputStream(new FileInputStream(folder)));
                    List<String> messageKeys = manifestParser.getMessageKeys();
                    // load localized properties
                    if (!messageKeys.isEmpty()) {
                        plugin.setLocalizations(LocalizationUtil.getJarLocalizedProperties(jis,
                                MANIFEST_NAME,
                                messageKeys.toArray(new String[messageKeys.size()])));
                    }
                }

            } finally {
                if (jis != null) {
                    jis.close();
                }
            }
        }

        return plugin;
    }
}
