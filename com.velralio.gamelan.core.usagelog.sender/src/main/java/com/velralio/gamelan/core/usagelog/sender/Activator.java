/*
 * Runs the usage-log upload once, when the component activates. It reads the core preferences and
 * stops unless the send-log setting equals the on value. Otherwise it lists the installed products
 * and asks UsageLogTime whether the send interval has passed. If it has, LogDataManager builds and
 * uploads the logs, and today's date is recorded only when that upload reports success. If no date
 * was ever recorded, today's date is written so the interval starts counting. The set/unset
 * methods store services in static fields, which the other classes read through the static
 * getters, so those services must be set before activate runs.
 */
package com.velralio.gamelan.core.usagelog.sender;

import com.velralio.gamelan.core.database.DatabaseManager;
import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.update.Product;
import com.velralio.gamelan.core.update.ProductManager;
import com.velralio.gamelan.core.usagelog.sender.data.LogDataManager;

import java.io.IOException;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class Activator {

    public static final String CORE_NAME= "com.velralio.gamelan.core";


    /**
     * Instance logger used only by activate; LogDataManager gets this same logger, so it must not
     * be null by the time the upload starts.
     */
    private Logger logger = null;

    /**
     * The services are static so UsageLogSender, UsageLogTime and LogDataManager can reach them
     * without a reference to this instance.
     */
    private static PreferenceService preference;
    private static LocationService location;
    private static LoggerProvider loggerProvider;
    private static DatabaseManager dbManager;

    private static final String USAGELOG_PREF = Property.PROPERTY_USAGE_REPORT_SEND_LOG;
    private static final String USAGELOG_INTERVAL = USAGELOG_PREF + ".interval";
    private static final String USAGELOG_ON = Property.VALUE_USAGE_REPORT_SEND_LOG_YES;

    /**
     * bundle activate process
     * @param context
     */
    public void activate(BundleContext context) {
        try {
            // If getDefaultLogger throws IOException, the plain getLogger for the same name is
            // used, so logger is set on both paths.
            logger = loggerProvider.getDefaultLogger(CORE_NAME);
        } catch (IOException e) {
            logger = loggerProvider.getLogger(CORE_NAME);
        }

        Map<String, String> preferenceMap = preference.getPreference(CORE_NAME);
        String setting = preferenceMap.get(USAGELOG_PREF);
        logger.info("UsageLog Setting: " + setting);
        // Setting Value is OFF : Not send log.

        if(!USAGELOG_ON.equals(setting)) {
            logger.info("UsageLog Setting is OFF.");
            return;
        }

        // The product list comes from the install path, so the location service must already be
        // set.
        Product[] products = ProductManager.getInstalled(location.getInstallPath());
        logger.debug("Product Length: " + products.length);
        // check interval
        UsageLogTime interval = new UsageLogTime(preferenceMap.get(USAGELOG_INTERVAL));

        // The interval check runs first; with an empty product list nothing is sent and the
        // recorded date is left unchanged.
        if(interval.isFill() && products != null && products.length > 0) {
            logger.debug("new LogDataManager.");
            LogDataManager ldm = new LogDataManager(products, logger);
            // The date is advanced only on success, so a failed upload is tried again at the next
            // activation.
            if(ldm.sendLog()) {
                interval.recordCurrentTime();
            }
        } else if(interval.isEmpty()){
            logger.info("Set UsageLog Timestamp for check Interval.");
            interval.recordCurrentTime();
        }
        logger.debug("Activator End." );
    }

    public void deactivate(BundleContext context) {
    }

    public static LocationService getLocationService() {
        return location;
    }

    public static LoggerProvider getLoggerProvider() {
        return loggerProvider;
    }

    public static DatabaseManager getDBManager() {
        return dbManager;
    }

    public synchronized void setPreferenceService(PreferenceService preference) {
        Activator.preference = preference;
    }
    public synchronized void unsetPreferenceService(PreferenceService preference) {
        // The field is cleared only if it still holds the instance being removed, so a replacement
        // set before this call is kept.
        if(preference.equals(Activator.preference)) {
            Activator.preference = null;
        }
    }
    public synchronized void setLocationService(LocationService location) {
        Activator.location = location;
    }
    public synchronized void unsetLocationService(LocationService location) {
        if(location.equals(Activator.location)) {
            Activator.location = null;
        }
    }


    public synchronized void setLoggerProvider(LoggerProvider lp) {
        loggerProvider = lp;
    }

    public synchronized void unsetLoggerProvider(LoggerProvider lp) {
        if(lp.equals(loggerProvider)) {
            loggerProvider = null;
        }
    }

    public synchronized void setDBManager(DatabaseManager manager) {
        dbManager = manager;
    }

    public synchronized void unsetDBManager(DatabaseManager manager) {
        if(manager.equals(dbManager)) {
            dbManager = null;
        }
    }
}
