package com.velralio.gamelan.core.pluginmanager.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * utility for install/uninstall localize messages
 */
public class LocalizationUtil {

    /**
     * property file suffix
     */
    private static final String PROPERTY_SUFFIX = ".properties";

    /**
     * get localized properties
     * 
     * @param zipInputStream
     * @param root
     * @param keyStrs
     * @return map<locale,map<key str,localized msg>>
     * @throws IOException
     */
    public static Map<Locale, Map<String, String>> getJarLocalizedProperties(ZipInputStream zipInputStream, String root,
            String[] keyStrs) throws IOException {
        // Returns null, not an empty map, when no entry matches root or none holds any of the
        // keys. Each matching entry's properties are read straight from the stream, which is
        // positioned at that entry.
        Map<Locale, Map<String, String>> result = null;
        ZipEntry entry = null;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            // Compared against the full entry name, so entries in subfolders match only if root
            // includes their path.
            if (getLocaleString(entry.getName(), root) != null) {
                Locale locale = getLocale(entry.getName(), root);
                Map<String, String> props = getKeyProperties(keyStrs, getProperties(zipInputStream));
                if (props.isEmpty()) {
                    // A locale whose file holds none of the requested keys is left out.
                    continue;
                }
                if (result == null) {
                    result = new HashMap<Locale, Map<String, String>>();
                }
                result.put(locale, props);
            }
        }
        return result;
    }

    /**
     * get localized properties
     * 
     * @param dir
     * @param root
     * @param keyStrs
     * @return map<locale,map<key str,localized msg>>
     * @throws IOException
     */
    public static Map<Locale, Map<String, String>> getFileLocalizedProperties(File dir, String root, String[] keyStrs)
            throws IOException {
        Map<Locale, Map<String, String>> result = null;
        PropertyFileFilter filter = new PropertyFileFilter(root);
        String[] files = dir.list(filter);

        // File.list returns null when dir is not a directory or cannot be read; that case and no
        // matching files both give null. If files exist but none holds the keys, the result is an
        // empty map.
        if (files == null || files.length == 0) {
            return result;
        }

        result = new HashMap<Locale, Map<String, String>>(files.length);

        for (int i = 0; i < files.length; i++) {
            String file = files[i];
            Locale locale = getLocale(file, root);
            Map<String, String> props = getKeyProperties(keyStrs, getProperties(dir, file));
            if (props.isEmpty()) {
                continue;
            }
            result.put(locale, props);
        }
        return result;
    }

    /**
     * get keys properties
     * 
     * @param keyStrs
     * @param all
     * @return map<key str,localized msg>
     */
    private static Map<String, String> getKeyProperties(String[] keyStrs, Map<String, String> all) {
        Map<String, String> props = new HashMap<String, String>();
        for (String key : keyStrs) {
            if (all.containsKey(key)) {
                props.put(key, all.get(key));
            }
        }
        return props;
    }

    /**
     * get properties
     * 
     * @param dir
     * @param file
     * @return map<key str,value str>
     * @throws IOException
     */
    private static Map<String, String> getProperties(File dir, String file) throws IOException {
        File localizePro = new File(dir, file);
        if (localizePro.isFile()) {
            try (InputStream in = new FileInputStream(localizePro)) {
                return getProperties(in);
            }
        } else {
            return new HashMap<String, String>();
        }
    }

    /**
     * get properties from input stream
     * 
     * @param in
     * @return map<key str,value str>
     * @throws IOException
     */
    private static Map<String, String> getProperties(InputStream in) throws IOException {
        Properties localizedProp = new Properties();
        localizedProp.load(in);
        Map<String, String> props = new HashMap<String, String>(localizedProp.size());
        if (localizedProp.isEmpty()) {
            return new HashMap<String, String>();
        }
        Enumeration<?> keys = localizedProp.keys();
        while (keys.hasMoreElements()) {
            // Properties.load only stores String keys, so this cast holds.
            String key = (String) keys.nextElement();
            String val = localizedProp.getProperty(key);
            props.put(key, val);
        }
        return props;
    }

    /**
     * changing file name string to Locale
     * 
     * @param fileName
     * @param root
     * @return locale
     */
    private static Locale getLocale(String fileName, String root) {
        // Falls back to the default locale for root.properties (an empty middle part) and for any
        // other shape. For example "C" maps to the default locale, "de" to Locale("de"), and
        // "ja_JP" to Locale("ja", "JP").
        Locale locale = Locale.getDefault();
        String fileMid = getLocaleString(fileName, root);
        if (fileMid.length() == 2) {
            locale = new Locale(fileMid);
        } else if (fileMid.length() == 5 && fileMid.indexOf('_') == 2) {
            locale = new Locale(fileMid.substring(0, 2), fileMid.substring(3));
        }
        return locale;
    }

    /**
     * changing file name string to Locale string Plugin_C.properties -> "C"
     * Plugin_ja_JP.properties -> "ja_JP"
     * 
     * @param fileName
     * @param root
     * @return locale string
     */
    private static String getLocaleString(String fileName, String root) {
        // Returns null for names that do not match, and "" for exactly root.properties. With root
        // "Plugin", "Plugin_ja_JP.properties" (23 chars) gives start 7 and end 23 - 11 = 12, which
        // is "ja_JP". "Plugin_.properties" gives start = end = 7, which is "".
        String fileMid = null;
        if ((fileName.startsWith(root + "_") && fileName.endsWith(PROPERTY_SUFFIX)) || fileName.equals(root + PROPERTY_SUFFIX)) {
            if (fileName.length() > (root.length() + PROPERTY_SUFFIX.length())) {
                int start = root.length() + 1;
                int end = fileName.length() - PROPERTY_SUFFIX.length();
                fileMid = fileName.substring(start, end);
            } else {
                fileMid = "";
            }
        }
        return fileMid;
    }

    /**
     * file filter for property file
     */
    public static class PropertyFileFilter implements FilenameFilter {
        private String prefix;

        /**
         * initialize
         */
        public PropertyFileFilter(String prefix) {
            this.prefix = prefix;
        }

        /**
         * check property file format
         * 
         * @param dir
         * @param name
         * @return true:Property file
         */
        public boolean accept(File dir, String name) {
            if (getLocaleString(name, this.prefix) != null) {
                return true;
            } else {
                return false;
            }
        }
    }

}
