package com.velralio.gamelan.core.pluginmanager.internal;

import com.velralio.gamelan.core.pluginmanager.FileLocationService;
import com.velralio.gamelan.core.pluginmanager.Plugin;
import com.velralio.gamelan.core.pluginmanager.PluginConst;
import com.velralio.gamelan.core.pluginmanager.PluginEntry;
import com.velralio.gamelan.core.pluginmanager.internal.util.OrderComparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * make property keys and values utility class
 * 
 */
public class InstallProperties {
    /** pipe name: pipe_name */
    public static final String PIPE = "pipe_name";

    /** destination file directory: move_to */
    public static final String MOVE_TO = "move_to";

    /** source file directory: move_from */
    public static final String MOVE_FROM = "move_from";

    /**
     * deleting file directory: remove
     */
    public static final String REMOVE = "remove";

    /**
     * executable ids run before the phase: executable_before{number}
     */
    public static final String EXEC_BEFORE = "executable_before";

    /**
     * executable ids run after the phase: executable_after{number}
     */
    public static final String EXEC_AFTER = "executable_after";

    /**
     * resource file directory: resource_folder
     */
    public static final String RESOURCE_TO = "resource_folder";

    /**
     * remove resource folder directory:
     */
    public static final String REMOVE_RESOURCE = "remove_resource_folder";

    /**
     * property file name
     */
    private static final String FILE_NAME = "install.properties";

    /**
     * install update uninstall
     */
    private final String phase;

    /**
     * old plugin (only set on update)
     */
    private final Plugin old;

    /**
     * target plugin
     */
    private final Plugin pluginInfo;

    /**
     * file location service
     */
    private final FileLocationService locator;

    /**
     * property keys and values
     */
    private final List<Property> props;

    /**
     * target has resource file
     */
    private final boolean hasResources;

    /**
     * @param locator
     * @param target
     * @param old
     * @param phase
     * @param hasResources
     */
    public InstallProperties(FileLocationService locator, Plugin target, Plugin old, String phase, boolean hasResources) {
        // Builds the install.properties file as key=value lines in UTF-8.
        this.locator = locator;
        this.pluginInfo = target;
        this.phase = phase;
        // The old plugin is kept only for "update". In every other phase it is null, and only the
        // update REMOVE entry uses it.
        if ("update".equals(this.phase)) {
            this.old = old;
        } else {
            this.old = null;
        }
        this.props = new ArrayList<InstallProperties.Property>();
        this.hasResources = hasResources;
    }

    /**
     * write property file
     * 
     * @param extracted directory
     * @return installproperty file
     */
    public File write(File extractedDirectory) {
        // Returns null when the target is not a directory or the file cannot be opened. props is
        // never cleared, so a second write on the same instance repeats every entry.
        if (!extractedDirectory.isDirectory()) {
            return null;
        }
        File propertyFile = new File(extractedDirectory, FILE_NAME);
        PrintWriter out = null;
        try {
            FileOutputStream output = new FileOutputStream(propertyFile);
            out = new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
            this.setProps(extractedDirectory, this.props, this.phase);
            this.writeToFile(out);
        } catch (FileNotFoundException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return propertyFile;
    }

    /**
     * write property file
     * 
     * @param out
     */
    private void writeToFile(PrintWriter out) {
        for (Property prop : this.props) {
            // Keys and values are written as they are, without the escaping that
            // java.util.Properties.store would apply.
            out.println(prop.getKey() + "=" + prop.getValue());
        }
    }

    /**
     * write property key and values
     * 
     * @param extracted directory
     * @param properties
     */
    private void setProps(File extractedDirectory, List<Property> properties, String phase) {
        // set pipe_name
        // "\\\\.\\pipe\\platymanagerpipe_" + plugin id
        String pipeName = PluginConst.PIPE_NAME + pluginInfo.getId();
        properties.add(new Property(PIPE, pipeName));

        // set move_from move_to remove
        String targetDirectoryName = this.locator.getPluginDirectoryName(pluginInfo);
        // The source is <extracted>/plugin/<plugin directory> and the destination is <INSTALLED
        // location>/<plugin directory>.
        String fromPath = extractedDirectory.getAbsolutePath() + PluginConst.SEPARATOR + "plugin" + PluginConst.SEPARATOR
                + targetDirectoryName;
        String toPath = this.locator.getFileLocation(FileLocationService.INSTALLED) + PluginConst.SEPARATOR
                + targetDirectoryName;
        String oldPath = null;
        if (this.old != null) {
            // remove old plugin directory
            String oldDirectoryName = this.locator.getPluginDirectoryName(old);
            oldPath = this.locator.getFileLocation(FileLocationService.INSTALLED) + PluginConst.SEPARATOR
                    + oldDirectoryName;
        }
        // Entries are written in the order they are added: pipe, move_to, move_from, remove,
        // resource entries, then executables.
        if (phase.equals("install") || phase.equals("update")) {
            properties.add(new Property(MOVE_TO, toPath));
            properties.add(new Property(MOVE_FROM, fromPath));
        }
        // remove old plugin directory
        if (phase.equals("update")) {
            properties.add(new Property(REMOVE, oldPath));
        }
        // remove plugin directory
        if (phase.equals("uninstall")) {
            properties.add(new Property(REMOVE, toPath));
        }

        // set resource_folder
        String resourcePath = this.locator.getFileLocation(FileLocationService.RESOURCE) + PluginConst.SEPARATOR
                + pluginInfo.getId();
        // The resource folder is named by plugin id, not by plugin directory name. It is written
        // for install and update only when the target has resources.
        if (this.hasResources && !phase.equals("uninstall")) {
            properties.add(new Property(RESOURCE_TO, resourcePath));
        }

        // remove resource_folder
        if (phase.equals("uninstall") && pluginInfo.getData().length != 0) {
            properties.add(new Property(REMOVE_RESOURCE, resourcePath));
        }

        // set executable_*
        PluginEntry[] entries = pluginInfo.getExecutable();
        List<PluginEntry> before = new ArrayList<PluginEntry>();
        List<PluginEntry> after = new ArrayList<PluginEntry>();
        for (PluginEntry entry : entries) {
            // Entries for other phases are skipped. Any time other than "before" counts as
            // "after".
            if (entry.getPhase().equals(phase)) {
                if (entry.getTime().equals("before")) {
                    before.add(entry);
                } else {
                    after.add(entry);
                }
            }
        }
        this.setExecuteProps(properties, before, EXEC_BEFORE);
        this.setExecuteProps(properties, after, EXEC_AFTER);
    }

    /**
     * set executable to property
     * 
     * @param properties
     * @param entries,if
     *            empty return not add
     * @param header
     */
    private void setExecuteProps(List<Property> properties, List<PluginEntry> entries, String header) {
        // Each group is numbered from 0 in OrderComparator order, e.g. executable_before0,
        // executable_before1.
        if (entries.isEmpty()) {
            return;
        }
        int count = 0;
        Collections.sort(entries, new OrderComparator());
        for (PluginEntry entry : entries) {
            properties.add(new Property(header + count, entry.getId()));
            count++;
        }
    }

    /**
     * property key and value written to the property file
     */
    private class Property {
        String key;
        String value;

        /**
         * @param key
         * @param value
         */
        public Property(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * @return key
         */
        public String getKey() {
            return this.key;
        }

        /**
         * @return value
         */
        public String getValue() {
            return this.value;
        }
    }
}
