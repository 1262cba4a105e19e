/*
 * Builds one CSV record for each installed product that has a registered usage-log extension, zips
 * it, uploads it, and deletes that product's rows from the local H2 usage-log database. The
 * constructor collects IUsageLogData implementations from the extension registry, keyed by the id
 * each returns for the first product's OS architecture. sendLog loads install.properties and opens
 * one connection. For each matching product it initializes the data source, writes the CSV
 * (writeFile), zips and sends it (sendLogFile), and removes the product's rows on HTTP 200. A
 * proxy or execution error stops the loop and shows an error dialog on a separate thread. The core
 * LogData removes all remaining rows only when no product failed.
 */
package com.velralio.gamelan.core.usagelog.sender.data;

import com.velralio.gamelan.core.database.DatabaseManager;
import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.update.Product;
import com.velralio.gamelan.core.usagelog.sender.Activator;
import com.velralio.gamelan.core.usagelog.sender.UsageLogSender;
import com.velralio.gamelan.core.usagelog.sender.data.impl.LogData;
import com.velralio.gamelan.core.usagelog.sender.data.impl.OSInfo;
import com.velralio.gamelan.core.util.ZipCompressor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

public class LogDataManager {

    private static final String EXTENSION_POINT_NAME = "com.velralio.gamelan.core.usagelog.sender.extension.UsageLogData";
    /**
     * [port] is replaced with the DatabaseManager's port in sendLog.
     */
    private static final String URL = "jdbc:h2:tcp://localhost:[port]/" + Activator.CORE_NAME + "/db/data/UsageLogDB";
    private static final String CSV_FILENAME = "actionlog.csv";
    private static final String ZIP_FILENAME = "actionlog.zip";
    private static final String CSV_VERSION = "1.0";
    private static final String COMMA = ",";
    private static final String GUID_KEY = "com.velralio.gamelan.deviceGuid";

    private static final String CORE_PROP_FILE = "install.properties";
    private static final String TRAY_ICON_MANAGER = "com.velralio.gamelan.core.ui.tasktray.TrayIconManager";

    /**
     * These compare against sendLogFile's result, which is either UsageLogSender's status (an HTTP
     * code or 600) or FILE_ERROR.
     */
    private static final int HTTP_SUCCESS = 200;
    private static final int HTTP_PROXY_NG = 407;
    private static final int EXECUTE_ERROR = 600;
    private static final int FILE_ERROR = 0;

    private Product[] products = null;
    /**
     * Keyed by each extension's architecture-specific id, which sendLog matches against
     * Product.getId.
     */
    private Map<String, IUsageLogData> logData = null;
    private final Logger logger;
    /**
     * Created on each sendLog call; its count string goes into every product's record, and it
     * performs the final removeAll.
     */
    private LogData coreLogData = null;
    /**
     * Loaded in sendLog before any CSV is written; writeFile takes the device GUID from it.
     */
    private Properties coreProps;

    public LogDataManager(Product[] products, Logger logger) {
        this.products = products;
        // Every extension is keyed by products[0]'s architecture, so the array must not be empty;
        // Activator checks its length before constructing this.
        logData = getLogData(products[0].getOSArchitecture());
        this.logger = logger;
        this.logger.debug("construct.");
    }

    public boolean sendLog() {

        logger.debug("sendLog start.");

        if(products == null || products.length == 0
                || logData == null || logData.isEmpty()) {
            logger.info("There are no Product Information or Log Extension.");
            return false;
        }

        logger.debug("extension data length: " + logData.size());

        coreProps = new Properties();
        // The properties are read from the core plugin's directory; if that fails, nothing is sent
        // and Activator leaves the recorded date unchanged.
        try (FileInputStream in = new FileInputStream(
                    new File(Activator.getLocationService()
                            .getPluginsPath(Activator.CORE_NAME), CORE_PROP_FILE))) {
            coreProps.load(in);
        } catch (IOException e) {
            logger.error("Not Send UsageLog: Cannot read core.properties.", e);
            return false;
        }

        // The cut-off is midnight today, and the delete matches rows strictly older than it, so
        // today's events stay for the next send.
        String toDateString = getDate();
        Connection conn = null;

        DatabaseManager manager = Activator.getDBManager();
        String url = URL.replace("[port]", manager.getPort());
        logger.debug("DB URL: " + url);

        try {
            // logger cannot be null here because the constructor already used it, so a connection
            // failure always returns false.
            conn = manager.getConnection(url,null,null);
        } catch (SQLException e1) {
            if(logger != null) {
                logger.error("Cannot get DB Connection.", e1);
                return false;
            }
        }

        coreLogData = new LogData();
        // The core data shares the connection and cut-off date with every product's data source.
        coreLogData.initialize(conn,null,toDateString);

        boolean sendResult = true;
        for(Product product : products) {

            // Products without a matching extension are skipped and do not count as failures.
            IUsageLogData productLogData = logData.get(product.getId());

            if(productLogData == null) {
                logger.debug("productLogData is Null. : " + product.getName());
                continue;
            }

            productLogData.initialize(conn, product, toDateString);

            String path = Activator.getLocationService().getDataPath("SYSTEM_DATA", Activator.CORE_NAME);

            File csvFile = new File(path, CSV_FILENAME);
            File zipFile = new File(path, ZIP_FILENAME);
            try {

                int result = sendLogFile(csvFile, zipFile, product, productLogData);
                // 407 and 600 mean the request path itself failed, so the remaining products are
                // not tried and the user is asked to check the proxy.
                if(result == HTTP_PROXY_NG || result == EXECUTE_ERROR) {
                    sendResult = false;
                    ResourceBundle res = ResourceBundle.getBundle("messages");
                    // The dialog gets its own thread because it blocks until the tray service
                    // exists before it touches the Display.
                    Thread t = new Thread(new DialogThread(PlatformConsts.PLATFORM_NAME + " : " + res.getString("box.title"), res.getString("error.message.proxy")));
                    t.start();
                    break;
                } else if(result == HTTP_SUCCESS) {
                    // A product's rows are deleted only after the server answered 200, so unsent
                    // data is never dropped.
                    boolean deleteResult = productLogData.removeData();
                    if(logger != null) {
                        logger.info("Delete Data from UsageLogDB: " + product.getName() + "(" + deleteResult + ")");
                    }
                } else {
                    // Any other status, including FILE_ERROR, marks the run as failed but goes on
                    // to the next product.
                    sendResult = false;
                }
            } catch (SQLException e) {
                sendResult = false;
                logger.error("Search Log file error: " + product.getName(), e);
            } catch (IOException e) {
                sendResult = false;
                logger.error("Make Log file error: " + product.getName(), e);
            } finally{
                // Every product reuses the same two file names, so they are deleted after each
                // attempt, whether it succeeded or threw.
                csvFile.delete();
                zipFile.delete();
            }
        }

        // removeAll runs only when no product failed, which keeps a failed product's rows for the
        // next attempt.
        if(sendResult) {
            logger.info("Remove all UsageLog data from Database.");
            boolean result = coreLogData.removeAll();
            logger.info("Remove All Data Result: " + result);
        } else if(conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                // nothing to do.
            }
        }

        return sendResult;
    }

    private int sendLogFile(File csvFile, File zipFile,
            Product product, IUsageLogData productLogData) throws SQLException, IOException {

        logger.debug("sendLogFile() start.");

        if(writeFile(product, csvFile, productLogData)) {
            ZipCompressor zip = new ZipCompressor(csvFile);
            // The zip beside the CSV is the file that gets uploaded.
            zip.archive(zipFile.getAbsolutePath());
            UsageLogSender sender = new UsageLogSender();

            int ret = sender.send(zipFile);
            logger.info("Result Code: " + ret);
            return ret;
        }

        return FILE_ERROR;
    }

    private String getDate() {
        // The result is today's date plus 00:00:00, the form that IUsageLogData.setDate documents.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String date = format.format(new Date());
        return date + " 00:00:00";
    }

    private Map<String, IUsageLogData> getLogData(String arch) {
        Map<String, IUsageLogData> logData = new HashMap<String, IUsageLogData>();
        IUsageLogData data = null;
        IExtensionRegistry registry = Platform.getExtensionRegistry();

        IConfigurationElement[] configs = registry.getConfigurationElementsFor(EXTENSION_POINT_NAME);

        for(IConfigurationElement element : configs) {
            try {
                // Instantiates the class named in the element's class attribute; elements that
                // fail are logged and skipped.
                Object extension = element.createExecutableExtension("class");
                if(extension != null && extension instanceof IUsageLogData) {
                    data = (IUsageLogData)extension;
                    // If two extensions return the same id, the later one replaces the earlier in
                    // the map.
                    logData.put(data.getId(arch), data);
                }
            } catch (CoreException e) {
                if(logger != null) {
                    logger.error("Cannot get Extension.", e);
                }
            }
        }

        return logData;
    }

    private boolean writeFile(Product product, File csvFile, IUsageLogData productLogData) throws SQLException, IOException {
        logger.debug("writeFile() start");

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(csvFile));

            // Country_Code;  : Locale.getDefault().getCountry()
            // Language_Code  : Locale.getDefault().getLanguage()
            // COMMA
            // GUID : read file "install.properties", "com.velralio.gamelan.deviceGuid".
            // COMMA
            // OS Version
            // COMMA
            // Action Date.
            // COMMA
            // VERSION
            // COMMA
            // インストール日
            // COMMA
            // Product名称
            // COMMA
            // Product Version
            // COMMA
            // Option String
            // COMMA
            // Core UsageLog Data;Custom Install;Silent Install
            // COMMA
            // Product UsageLog Data

            bw.write(Locale.getDefault().getCountry());
            // Country and language are joined by the separator, and the columns are separated by
            // commas, so the count strings can use ';' inside a single column.
            bw.write(IUsageLogData.SEPARATOR);
            bw.write(Locale.getDefault().getLanguage());
            bw.write(COMMA);
            bw.write(coreProps.getProperty(GUID_KEY));
            bw.write(COMMA);
            OSInfo osInfo = new OSInfo();
            bw.write(osInfo.getVersionString());
            bw.write(COMMA);
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            bw.write(dateFormat.format(new Date()));
            // Appends the UTC offset, which gives an ISO 8601 local timestamp such as
            // T10:00:00+09:00.
            bw.write(makeOffsetString());
            bw.write(COMMA);
            bw.write(CSV_VERSION);
            bw.write(COMMA);
            bw.write(product.getInstallDate());
            bw.write(COMMA);
            bw.write(product.getName());
            bw.write(COMMA);
            bw.write(product.getVersion().toString());

            bw.write(COMMA);
            bw.write(productLogData.getOptionString());

            bw.write(COMMA);
            // The core counts and the custom-install and silent-install flags (1 or 0) form one
            // ';'-separated column.
            bw.write(coreLogData.getCountString());

            bw.write(IUsageLogData.SEPARATOR + (product.isCustomInstall() ? "1" : "0"));
            bw.write(IUsageLogData.SEPARATOR + (product.isSilentInstall() ? "1" : "0"));

            bw.write(COMMA);
            bw.write(productLogData.getCountString());


        } catch (IOException e) {
            if(logger != null) {
                logger.error("CSV File write failed.", e);
            }
            // Rethrown so that sendLog logs the failure again for this product and marks the run
            // as failed.
            throw e;
        } catch (SQLException e) {
            if(logger != null) {
                logger.error("Database Search failed.", e);
            }
            throw e;
        } finally {
            if(bw != null) {
                try {
                    bw.close();
                } catch(IOException e) {
                    //nothing to do
                }
            }
        }

        return true;
    }

    private String makeOffsetString() {
        Date now = new Date();
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        if(tz.inDaylightTime(now)) {
            // Daylight saving time is added so the offset matches the wall-clock time written just
            // before.
            offset += tz.getDSTSavings();
        }
        // Integer division truncates toward zero: -12600000 ms gives hour -3 and minute |-210 %
        // 60| = 30, so the output is -03:30; 20700000 ms gives +05:45.
        int hour = offset / 1000 / 60 / 60;
        // the sign is carried by the hour part only
        int minute = Math.abs(offset / 1000 / 60 % 60);
        return String.format("%+03d:%02d", hour, minute);
    }

    /**
     * Shows the proxy error dialog without blocking sendLog, which continues as soon as the thread
     * starts.
     */
    private class DialogThread implements Runnable{

        private final String title;
        private final String message;

        public DialogThread(String title, String message) {
            this.title = title;
            this.message = message;
        }

        @Override
        public void run() {
            // GTK では Display は 1 プロセスに 1 つ: タスクトレイの Display (TrayIconManager の登録時には出来ている) の上で開く
            ServiceTracker<Object, Object> tray = new ServiceTracker<Object, Object>(
                    FrameworkUtil.getBundle(LogDataManager.class).getBundleContext(), TRAY_ICON_MANAGER, null);
            tray.open();
            try {
                // Zero means no timeout: this waits until the tray manager service is registered,
                // and an interrupt abandons the dialog.
                tray.waitForService(0);
            } catch (InterruptedException e) {
                return;
            } finally {
                // The tracker is closed on both the normal and the interrupted path.
                tray.close();
            }
            final Display display = Display.getDefault();
            // syncExec runs the dialog on the UI thread of the shared Display; the temporary Shell
            // is disposed once the modal dialog is closed.
            display.syncExec(new Runnable() {
                @Override
                public void run() {
                    Shell shell = new Shell(display);
                    MessageDialog.openError(shell, title, message);
                    shell.dispose();
                }
            });
        }

    }

}
