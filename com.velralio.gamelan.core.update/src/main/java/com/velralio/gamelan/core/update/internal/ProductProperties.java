/*
 * Parses an INI-like text where section headers switch a parsing mode. Lines under [Product]
 * become key/value properties, lines under [BaseProduct] are stored with a "BaseProduct" key
 * prefix, and each [ExecuteFlowN] section contributes its PluginId when it also has
 * Type=InstallPlugin. Lines before any known header are ignored. Repeated load calls add to the
 * same map and list, and load does not close the stream.
 */
package com.velralio.gamelan.core.update.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Performs read processing for Properties file.
 */
public class ProductProperties {

    // read type
    private static int PRODUCT_MODE = 1;
    private static int PLUGIN_MODE = 2;
    private static int BASEPRODUCT_MODE = 3;


    private final HashMap<String, String> properties;
    private final List<String> plugins;

    /**
     * Constructor.
     */
    public ProductProperties(){
        this.properties = new HashMap<String, String>();
        this.plugins = new ArrayList<String>();
    }

    /**
     * Loads properties.
     * @param in Input stream.
     * @throws IOException load action failed.
     */
    public void load(InputStream in) throws IOException {
        // No charset is given, so the platform default encoding is used.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;

        int mode = 0;
        boolean installPluginFlag = false;
        String plugin = null;
        while ((line = reader.readLine()) != null) {
            // A substring test, so "[BaseProduct]" does not match here but any line containing
            // "[Product]" does.
            if (line.contains("[Product]")) {
                mode = PRODUCT_MODE;
                continue;
            }

            // Must match the whole line with at least one digit: "[ExecuteFlow1]" matches,
            // "[ExecuteFlow]" or a trailing space does not.
            if (line.matches("\\[ExecuteFlow\\d+\\]")) {
                mode = PLUGIN_MODE;
                plugin = null;
                installPluginFlag = false;
                continue;
            }

            if (line.matches("\\[BaseProduct\\]")) {
                mode = BASEPRODUCT_MODE;
                continue;
            }

            if (mode == PRODUCT_MODE) {
                String[] keyValue = line.split("[:=]", 2);
                if (keyValue.length == 2) {
                    this.properties.put(keyValue[0], keyValue[1]);
                }
            } else if (mode == PLUGIN_MODE) {
                String[] keyValue = line.split("[:=]", 2);
                if (keyValue.length == 2) {
                    if (keyValue[0].equals("Type") && keyValue[1].equals("InstallPlugin")) {
                        installPluginFlag = true;
                    } else if (keyValue[0].equals("PluginId")) {
                        plugin = keyValue[1];
                    }
                }

                // Type and PluginId may come in either order; once both are seen the id is added
                // and mode drops to 0, ignoring the rest of the section.
                if (installPluginFlag && plugin != null) {
                    this.plugins.add(plugin);

                    installPluginFlag = false;
                    plugin = null;
                    mode = 0;
                }
            } else if (mode == BASEPRODUCT_MODE) {
                String[] keyValue = line.split("[:=]", 2);
                if (keyValue.length == 2) {
                    // "Version=2" is stored under the key "BaseProductVersion".
                    this.properties.put("BaseProduct" + keyValue[0], keyValue[1]);
                }
            }
        }
    }

    /**
     * Gets property value.
     * @param key Key of properties.
     * @return Value of properties.
     */
    public String getProperty(String key) {
        return this.properties.get(key);
    }

    /**
     * Gets the plugin list.
     * @return Plugin list.
     */
    public String[] getPlugins() {
        // Returns a new array in file order; duplicate ids are kept.
        return this.plugins.toArray(new String[]{});
    }
}
