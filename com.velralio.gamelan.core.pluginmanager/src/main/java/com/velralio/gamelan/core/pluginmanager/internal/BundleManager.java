/*
 * Keeps an in-memory index of OSGi bundles, keyed by symbolic name and then by formatted version,
 * with each bundle wrapped in a BundleImpl. The constructor fills the index from the context's
 * current bundles and then registers itself as a synchronous listener. After that, bundleChanged
 * keeps the index in step: install and uninstall act on the framework and leave the index changes
 * to the events they cause. Bundles reported as updated are collected until refresh hands them to
 * the framework wiring and starts a new list.
 */
package com.velralio.gamelan.core.pluginmanager.internal;

import com.velralio.gamelan.core.pluginmanager.Bundle;
import com.velralio.gamelan.core.pluginmanager.implement.BundleImpl;
import com.velralio.gamelan.core.util.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * interface for managing plugins
 */
public class BundleManager implements SynchronousBundleListener {
    /**
     * One shared instance, replaced whenever a different non-null context is passed.
     */
    private static BundleManager manager = null;

    private final BundleContext context;

    private final Map<String, Map<String, Bundle>> installedBundles = Collections
            .synchronizedMap(new HashMap<String, Map<String, Bundle>>()); // key: symbolic name, then formatted version

    private ArrayList<org.osgi.framework.Bundle> updateBundles;

    /**
     * With a null context the current instance is returned unchanged, which is null before the
     * first call with a real context.
     */
    public static BundleManager getBundleManager(BundleContext context) {
        if (context != null) {
            if (manager == null || !manager.context.equals(context)) {
                manager = new BundleManager(context);
            }
        }
        return manager;
    }

    private BundleManager(BundleContext context) {
        this.context = context;
        this.setInstalledBundles();
        this.context.addBundleListener(this);
        updateBundles = new ArrayList<org.osgi.framework.Bundle>();
    }

    public Map<String, Map<String, Bundle>> getInstalledBundles() {
        return this.installedBundles;
    }

    public org.osgi.framework.Bundle getOSGiBundle(Bundle bundle) {
        // An id of 0 is treated as having no OSGi bundle and yields null, so the system bundle,
        // whose OSGi id is 0, is never returned here.
        if (bundle.getId() != 0) {
            return this.context.getBundle(bundle.getId());
        }
        return null;
    }

    /**
     * Removes one version entry and then drops the name once its inner map is empty, so this path
     * never leaves a name mapped to an empty map. An unknown name is a no-op.
     */
    void deleteInstalledBundle(String symbolicName, String version) {
        if (this.installedBundles.get(symbolicName) == null) {
            return;
        }
        if (this.installedBundles.get(symbolicName).get(version) != null) {
            this.installedBundles.get(symbolicName).remove(version);
        }
        if (this.installedBundles.get(symbolicName).isEmpty()) {
            this.installedBundles.remove(symbolicName);
        }
    }

    void deleteInstalledBundle(Bundle bundle) {
        deleteInstalledBundle(bundle.getSymbolicName(), bundle.getFormattedVersionString());
    }

    void addInstalledBundle(org.osgi.framework.Bundle bundle) {
        String symbolicName = bundle.getSymbolicName();
        // The version is normalised through Version so that keys match the strings
        // Bundle.getFormattedVersionString gives the lookup methods.
        String version = new Version(bundle.getVersion().toString()).getFormattedVersion();
        Map<String, Bundle> versionBundleMap = null;
        if ((versionBundleMap = this.installedBundles.get(symbolicName)) == null) {
            versionBundleMap = Collections.synchronizedMap(new HashMap<String, Bundle>());
        }
        // An existing entry for the same name and version is kept, so a repeated INSTALLED event
        // or a rescan does not replace the wrapper.
        if (versionBundleMap.get(version) == null) {
            versionBundleMap.put(version, new BundleImpl(bundle));
        }
        // Stores the inner map when it was just created; for an existing map this re-puts the same
        // object.
        this.installedBundles.put(symbolicName, versionBundleMap);
    }

    /**
     * Matches by bundle id rather than by version key, because an update may change the version.
     * The old entry is deleted and then re-added under the bundle's current version. The break
     * ends the key-set loop right after the map has been changed.
     */
    void updateInstalledBundle(org.osgi.framework.Bundle bundle) {
        Map<String, Bundle> versionBundleMap = this.installedBundles.get(bundle.getSymbolicName());
        if (versionBundleMap != null) {
            for (String version : versionBundleMap.keySet()) {
                Bundle b = versionBundleMap.get(version);
                if (b.getId() == bundle.getBundleId()) {
                    this.deleteInstalledBundle(b);
                    this.addInstalledBundle(bundle); // newVersion
                    break;
                }
            }
        }
    }

    void setInstalledBundles() {
        // Clearing first means a rescan drops entries that the context no longer reports.
        this.installedBundles.clear();
        org.osgi.framework.Bundle[] bundles = this.context.getBundles();
        for (org.osgi.framework.Bundle bundle : bundles) {
            this.addInstalledBundle(bundle);
        }
    }

    public int getState(Bundle bundle) {
        org.osgi.framework.Bundle osgiBundle = this.getOSGiBundle(bundle);
        if (osgiBundle != null) {
            return osgiBundle.getState();
        } else {
            // Bundles with id 0, or with no bundle in the context, report UNINSTALLED.
            return org.osgi.framework.Bundle.UNINSTALLED;
        }
    }

    public Bundle getBundle(String symbolicName, String version) {
        if (this.installedBundles.get(symbolicName) != null) {
            return this.installedBundles.get(symbolicName).get(version);
        } else {
            return null;
        }
    }

    public Bundle[] getBundlesByName(String name) {
        if (this.installedBundles.get(name) != null) {
            // Returns an array copy of the wrappers, or null rather than an empty array when the
            // name is unknown.
            return this.installedBundles.get(name).values().toArray(new Bundle[0]);
        } else {
            return null;
        }
    }

    public Bundle install(String symbolicName, String version, String location, InputStream is) throws BundleException,
            IOException {
        // An already indexed name and version returns the existing wrapper without reading or
        // closing the stream.
        Bundle installedBundle = this.getBundle(symbolicName, version);
        if (installedBundle != null) {
            return installedBundle;
        }
        org.osgi.framework.Bundle osgiBundle = null;
        try {
            osgiBundle = this.context.installBundle(location, is);
        } finally {
            // The stream is closed even when installBundle throws.
            is.close();
        }
        // The returned wrapper is a separate object from the one the INSTALLED event adds to the
        // index.
        return new BundleImpl(osgiBundle);
    }

    public void uninstall(Bundle bundle) throws BundleException {
        // Only indexed bundles are uninstalled; their index entry is removed later by the
        // UNINSTALLED event.
        if (this.getBundle(bundle.getSymbolicName(), bundle.getFormattedVersionString()) == null) {
            return;
        }
        org.osgi.framework.Bundle b = this.getOSGiBundle(bundle);
        if (b != null) {
            b.uninstall();
        }
    }

    public Bundle update(Bundle oldBundle, String version, String location, InputStream is) throws BundleException,
            IOException {
        // An unindexed old bundle falls back to a fresh install under its symbolic name with the
        // given version. Otherwise the version argument is not used, and the new version comes
        // from the stream's content.
        if (this.getBundle(oldBundle.getSymbolicName(), oldBundle.getFormattedVersionString()) == null) {
            return this.install(oldBundle.getSymbolicName(), version, location, is);
        } else {
            org.osgi.framework.Bundle osgiBundle = this.getOSGiBundle(oldBundle);
            osgiBundle.update(is);
            return new BundleImpl(osgiBundle);
        }
    }

    public boolean hasBundle(String name, String version) {
        return hasBundle(name, version, null);
    }

    /**
     * check whether a bundle with the given name and a matching version is installed
     */
    public boolean hasBundle(String symbolicName, String version, String matchType) {
        if (symbolicName == null || symbolicName.length() == 0) {
            return false;
        }
        Map<String, Bundle> versionBundleMap = this.installedBundles.get(symbolicName);
        if (versionBundleMap == null || versionBundleMap.isEmpty()) {
            return false;
        }
        // An empty version, or one equal to Version.emptyVersion, matches any installed version of
        // the name.
        if (version == null || version.length() == 0 || (new Version(version)).equals(Version.emptyVersion)) {
            // ignore version
            return true;
        } else {
            if (matchType == null || matchType.isEmpty()) {
                matchType = "perfect";
            }
            Version newVersion = new Version(version);
            boolean result = false;
            Set<String> keys = versionBundleMap.keySet();
            for (String key : keys) {
                Version sourceVersion = new Version(key);
                // How versions match depends on Version.contains with the match type, which
                // defaults to "perfect". The loop stops at the first indexed version that matches.
                result = newVersion.contains(sourceVersion, matchType);
                if (result) {
                    break;
                }
            }
            if (result) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void refresh() {
        org.osgi.framework.Bundle systembundle = this.context.getBundle(Constants.SYSTEM_BUNDLE_ID);
        FrameworkWiring wiring = systembundle.adapt(FrameworkWiring.class);
        // Refreshes the collected updated bundles first, then calls refreshBundles with null. Per
        // the OSGi wiring API, null refreshes the bundles whose removal is pending. Replacing the
        // list afterwards means each update is refreshed once.
        if (updateBundles.size() != 0) {
            wiring.refreshBundles(updateBundles, (FrameworkListener[]) null);
        }
        wiring.refreshBundles(null, (FrameworkListener[]) null);
        this.updateBundles = new ArrayList<org.osgi.framework.Bundle>();
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        // update installedBundles
        org.osgi.framework.Bundle changed = event.getBundle();
        // Read for every event type; UNINSTALLED uses it to find the entry to delete.
        String version = new Version(changed.getVersion().toString()).getFormattedVersion();

        switch (event.getType()) {
        case BundleEvent.INSTALLED:
            this.addInstalledBundle(changed);
            break;
        // STARTED and STOPPED only copy the framework state onto the indexed wrapper. Event types
        // not listed here, such as RESOLVED, fall to the default case and are ignored.
        case BundleEvent.STARTED:
        case BundleEvent.STOPPED:
            Map<String, Bundle> resolved = this.installedBundles.get(changed.getSymbolicName());
            if (resolved != null) {
                Bundle resolvedBundle = resolved.get(version);
                if (resolvedBundle != null) {
                    resolvedBundle.setState(changed.getState());
                }
            }
            break;
        case BundleEvent.UNINSTALLED:
            this.deleteInstalledBundle(changed.getSymbolicName(), version);
            break;
        case BundleEvent.UPDATED:
            // Recorded for the next refresh, then re-keyed in the index because the update may
            // have changed the version.
            this.updateBundles.add(changed);
            this.updateInstalledBundle(changed);
            break;
        default:
            break;
        }
    }
}
