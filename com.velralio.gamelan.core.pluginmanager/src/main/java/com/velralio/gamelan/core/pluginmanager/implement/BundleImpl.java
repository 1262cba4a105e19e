package com.velralio.gamelan.core.pluginmanager.implement;

import com.velralio.gamelan.core.pluginmanager.Bundle;
import com.velralio.gamelan.core.pluginmanager.internal.BundleManager;
import com.velralio.gamelan.core.util.Version;

import java.util.Comparator;
import java.util.Objects;

import org.osgi.framework.BundleException;

/**
 * Bundle class which holds the ID, symbolic name, version and state of an
 * OSGi bundle. Start and stop are delegated to the OSGi bundle obtained
 * from the bundle manager.
 */
public class BundleImpl implements Bundle {

    private final long id;
    private final String symbolicName;
    private Version version;
    /**
     * The version stays null after the (id, symbolicName) constructor until setVersion is called.
     * Until then the version-string getters throw a NullPointerException. The state stays
     * UNINSTALLED until it is set.
     */
    private int state = UNINSTALLED;

    /**
     * Create a new bundle reference given the ID-SymbolicName pair.
     * 
     * @param id ID of the bundle
     * @param symbolicName symbolic name of the bundle
     */
    public BundleImpl(long id, String symbolicName) {
        // copy all values
        this.id = id;
        this.symbolicName = symbolicName;
    }

    public BundleImpl(org.osgi.framework.Bundle bundle) {
        // copy all values
        this.id = bundle.getBundleId();
        this.symbolicName = bundle.getSymbolicName();
        // The version is rebuilt from the string form of the OSGi version, so it is held as the
        // project's Version type.
        this.version = new Version(bundle.getVersion().toString());
        // This is a snapshot of the state. It does not follow later changes in the OSGi bundle
        // unless setState is called.
        this.state = bundle.getState();
    }

    // //////////////// interface implementation ////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public long getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSymbolicName() {
        return symbolicName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedVersionString() {

        return version.getFormattedVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersionString() {

        return version.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Version getVersion() {

        return version;
    }

    /**
     * Set the version of this bundle.
     * 
     * @param versionStr the version string to set in the bundle
     */
    public void setVersion(String versionStr) {
        this.version = new Version(versionStr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getState() {
        return state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setState(int state) {
        this.state = state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqualsFlg = false;

        if (obj != null && obj instanceof Bundle) {
            Bundle b = (Bundle) obj;
            // Equality uses only the symbolic name and the version. The id and the state are
            // ignored.
            if (Objects.equals(symbolicName, b.getSymbolicName()) && Objects.equals(version, b.getVersion())) {
                isEqualsFlg = true;
            }
        }

        return isEqualsFlg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals. symbolicName must not be null, while a null
        // version hashes to 0.
        return symbolicName.hashCode() + Objects.hashCode(version);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Object obj) {
        // Ordering looks only at the version, with null first, and ignores the symbolic name. A
        // non-Bundle argument fails the cast.
        Bundle b = (Bundle) obj;
        return Objects.compare(version, b.getVersion(), Comparator.nullsFirst(Comparator.naturalOrder()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() throws BundleException {
        // When no bundle manager is returned, start does nothing.
        BundleManager bundleMgr = BundleManager.getBundleManager(null);
        if (bundleMgr != null) {
            org.osgi.framework.Bundle b = bundleMgr.getOSGiBundle(this);
            
            // fragment bundles are not started
            boolean needToStart = true;
            // A non-empty Fragment-Host header marks an OSGi fragment. Fragments cannot be
            // started, and calling start on one throws a BundleException.
            final String FRAGMENT_HOST_KEY = "Fragment-Host";
            
            String value = b.getHeaders().get(FRAGMENT_HOST_KEY);
            if (null != value && !value.isEmpty()) {
                needToStart = false;
            }

            if (needToStart) {
                b.start();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() throws BundleException {
        // When no bundle manager is returned, stop does nothing.
        BundleManager bundleMgr = BundleManager.getBundleManager(null);
        if (bundleMgr != null) {
            org.osgi.framework.Bundle b = bundleMgr.getOSGiBundle(this);
            b.stop();
        }
    }

}
