package com.velralio.gamelan.core.update.internal;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.log.logger.UsageLogger;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.pluginmanager.PluginConst;
import com.velralio.gamelan.core.pluginmanager.PluginManager;
import com.velralio.gamelan.core.update.NetworkException;
import com.velralio.gamelan.core.update.ProcessExecuteException;
import com.velralio.gamelan.core.update.Product;
import com.velralio.gamelan.core.update.ProductManager;
import com.velralio.gamelan.core.update.ProductUpdateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.startlevel.FrameworkStartLevel;

/**
 * Updates the product from the path defined in the configfile.
 *
 */
public class Updater implements ProductUpdateService {

    static final String INSTALL_DIR = PluginConst.DROPIN_DIR_NAME;
    static final String UNINSTALL_DIR = PluginConst.UNINSTALL_DIR_NAME;
    static final String INSTALLED_DIR = "installed";
    /**
     * OsgiUpdater reads uninstall markers by this suffix.
     */
    static final String UNINSTALL_SUFFIX = ".properties";

    /** Framework start level to identify post-launch. */
    private static final int ACTIVE_STARTLEVEL = 7;

    /** Initial bundle start level to run OSGi plug-in the installation and uninstallation. */
    private static final int BUNDLE_INITIAL_STARTLEVEL = 6;

    private static final String BUNDLE_NAME = "com.velralio.gamelan.core.update";

    private static final String PREFERENCE_ID = "com.velralio.gamelan.core";

    private static final String AUTO_UPDATE = Property.PROPERTY_INSTALL_AUTO_UPDATE;
    private static final String DIRECTORY = Property.PROPERTY_INSTALL_AUTO_UPDATE_PATH;
    private static final String USER_NAME = Property.PROPERTY_INSTALL_AUTO_UPDATE_USERNAME;
    private static final String PASSWORD = Property.PROPERTY_INSTALL_AUTO_UPDATE_PASSWORD;
    private static final String SET_ACCOUNT = Property.PROPERTY_INSTALL_AUTO_UPDATE_SET_ACCOUNT;
    private static final String TRUE = "true";
    private static final String VALUE_AUTO_CHECK = Property.VALUE_AUTO_UPDATE_AUTO_CHECK;
    private static final String VALUE_NO_CHECK = Property.VALUE_AUTO_UPDATE_NEVER_CHECK;
    private static final String ADMIN_SET = Property.PROPERTY_ADMIN_SET_ACCOUNT;
    private static final String ADMIN_NAME = Property.PROPERTY_ADMIN_USERNAME;
    private static final String ADMIN_PASS = Property.PROPERTY_ADMIN_PASSWORD;

    private static final String NATIVE_EXE_NAME = "UpdateAgent.exe";
    private static final String PORTAL_EXE_NAME = "RICOHDesktopAgentUX.exe";
    private static final String NATIVE_EXE_DIR = "exe";
    private static final String SUCCESS_FILE = "success.update.txt";
    private static final String FAILED_FILE = "failed.update.txt";
    /**
     * "[port]" is replaced with the HTTP service port in displayMessageBaloon.
     */
    private static final String BALLOON_URL = "http://localhost:[port]/core/ui/TrayIcon/showBalloon";

    private static final String MESSAGE_TITLE_CONFIRM = "confirm";
    private static final String MESSAGE_TITLE_INFO = "information";
    private static final String MESSAGE_FIRST_KEY = "info.message.first";
    private static final String MESSAGE_QUESTION_KEY = "info.message.question";
    private static final String MESSAGE_UPDATE_SUCCESS = "info.message.update.success";
    private static final String MESSAGE_UPDATE_FAILED = "info.message.update.failed";

    // Update mode
    private static final int UPDATEMODE_AUTOINSTALL = 1;
    private static final int UPDATEMODE_AUTOCHECK = 2;
    private static final int UPDATEMODE_MANUAL = 3;
    // Action type
    private static final String UPDATEFUNC_MANUAL = "ManualUpdate";
    private static final String UPDATEFUNC_AUTO = "AutoUpdate";
    // Action message
    private static final String UPDATEMESS_AUTOCHECK = "AutoCheck";
    private static final String UPDATEMESS_AUTOINSTALL = "AutoInstall";

    /** Preference service instance. */
    private PreferenceService preference;
    private LocationService location;
    private PluginManager pluginManager;
    private LoggerProvider loggerProvider;
    private Logger logger;

    /** Configuration file */
    private Map<String, String> props;
    /** <system-data-path>/products */
    private File tempDir;
    /** <system-data-path>/exe */
    private File exeDir;
    /** OSGi context. */
    private BundleContext context;
    /** Resource file */
    private ResourceBundle resource;
    
    /**
     * Action when bundle starts.
     * @param context Bundle context.
     */
    public void activate(final BundleContext context) {
        // This must run first. Every later step logs through this logger, and LogManager hands it
        // to ProductManager and OsgiUpdater.
        setLogConfig();
        this.logger.debug("activate() start");
        this.context = context;

        // Resource bundle
        this.setResource();
        // Framework start level service to operate
        FrameworkStartLevel startLevel = context.
            getBundle(0).adapt(FrameworkStartLevel.class);

        // Temporary folder with download files
        String path = this.location.getDataPath("SYSTEM_DATA", PREFERENCE_ID);
        // products
        this.tempDir = new File(path, ProductManager.PRODUCT_DIR);
        // exe
        this.exeDir = new File(path, NATIVE_EXE_DIR);
        // flag after update
        boolean update = false;
        // update state
        boolean result = false;
        // Balloon message in the state after update.
        String message = null;

        // check update result
        File file = new File(this.exeDir, Updater.SUCCESS_FILE);
        // A marker file in the exe directory means this start follows an update. Success is
        // checked first, so if both markers exist, success wins.
        if (file.isFile()) {
            this.logger.info("After Update - Success.");
            update = true;
            result = true;
            message = this.resource.getString(MESSAGE_UPDATE_SUCCESS);
        } else {
            file = new File(this.exeDir, Updater.FAILED_FILE);
            if (file.isFile()) {
                this.logger.info("After Update - Failed.");
                update = true;
                result = false;
                message = this.resource.getString(MESSAGE_UPDATE_FAILED);
            }
        }

        // Recreate the temporary download folder.
        this.removeTemporary(this.tempDir);
        // Recreate the temporary exe folder.
        this.removeTemporary(this.exeDir);

        // Right after an update no new update check is made during this start.
        if (!update) { // Not started right after an update
            this.props = this.preference.getPreference(PREFERENCE_ID);
            this.logger.info("Auto Update Setting: " + this.props.get(AUTO_UPDATE));
            // When auto-update is enabled
            if (!VALUE_NO_CHECK.equals(this.props.get(AUTO_UPDATE))) {
                Product[] containers = new Product[]{};
                // get check update
                try {
                    // MalformedURLException for an empty server path is an IOException too. It
                    // shows the same connection error dialog, and containers stays empty.
                    containers = this.getUpdate();
                    this.logger.debug("Update Product Num: " + containers.length);
                } catch (IOException e) {
                    this.logger.error("Cannot connect to update server.");
                    this.runDialogThread(DialogThread.ERROR, this.resource.getString(MESSAGE_TITLE_INFO),
                        this.resource.getString("error.message.connect"));
                }

                if (containers.length != 0) { // When updated products exist.
                    // Show dialog. When "auto check" is set, it asks to update.
                    boolean reservation = this.displayDialog(containers);
                    // In auto-install mode displayDialog returns true without asking.
                    if (reservation) {
                        try {
                            // copy Update Agent
                            this.copyExeFile(this.exeDir);
                            // process update
                            int mode = VALUE_AUTO_CHECK.equals(this.props.get(AUTO_UPDATE)) ?
                                UPDATEMODE_AUTOCHECK : UPDATEMODE_AUTOINSTALL;
                            // It automatically cancel the framework when finished normally.
                            this.updateProducts(containers, mode);
                            // On success updateProducts never returns, because stopFramework ends
                            // the JVM. After any caught exception, flow falls through to plugin
                            // updates and the start-level change.
                            return;

                        } catch (BundleException e) {
                            this.logger.error("OSGi Shutdown Error", e);
                        } catch (NetworkException e) {
                            this.logger.error("Failed to download remote update files.", e);
                            // Error dialog.
                            this.runDialogThread(DialogThread.ERROR, this.resource.getString(MESSAGE_TITLE_INFO),
                                this.resource.getString("error.message.download"));
                        } catch (ProcessExecuteException e) {
                            this.logger.error("Failed to run install process.", e);
                            // Error dialog.
                            this.runDialogThread(DialogThread.ERROR, this.resource.getString(MESSAGE_TITLE_INFO),
                                this.resource.getString("error.message.process"));
                        }
                    } // if (reservation)
                } // if (containers.length != 0)
            } // if (!VALUE_NO_CHECK...
        } // if (!update)

        // Plugins are updated on every start, whether or not a product update ran.
        this.updatePlugins(startLevel);

        // The service is registered only after the update and plugin work, so manualUpdate is not
        // reachable before then.
        context.registerService(ProductUpdateService.class, this, null);

        // finish update and change Framework Start Level. active => 7
        this.logger.debug("Change Framework Start Level to " + Updater.ACTIVE_STARTLEVEL);
        // The listener fires once level 7 is reached and shows the balloon only after an update.
        startLevel.setStartLevel(Updater.ACTIVE_STARTLEVEL, new FrameworkListener[]{
            this.new StartListener(update, result, message)});
    }

    /**
     * Displays message to the baloon.
     * @param message Display message.
     * @param result Result of updates.
     */
    private void displayMessageBaloon(String message, boolean result) { // Display

        // The org.osgi.service.http.port system property must be set; String.replace throws
        // NullPointerException on a null replacement.
        String addr = BALLOON_URL.replace("[port]", System.getProperty("org.osgi.service.http.port"));
        this.logger.debug("BALLOON URL : " + addr);
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("title", PlatformConsts.PLATFORM_NAME));
            params.add(new BasicNameValuePair("body", message));
            if (result) {
                params.add(new BasicNameValuePair("type", "INFO"));
            } else {
                params.add(new BasicNameValuePair("type", "ERROR"));
            }

            HttpPost httppost = new HttpPost(addr);
            // The form is encoded as UTF-8 so localized message text is sent intact.
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpClient client = new DefaultHttpClient();
            // The response is not inspected. Failures are only logged, never rethrown.
            client.execute(httppost);
        } catch (ClientProtocolException e) {
            this.logger.error("MessageBaloon failed.", e);
        } catch (IOException e) {
            this.logger.error("MessageBaloon failed.", e);
        }
    }

    /**
     * Copy Update Agent exe.
     * @param toDir exe dir.
     * @throws ProcessExecuteException Update agent start failed.
     */
    private void copyExeFile(File toDir) throws ProcessExecuteException {
        // create exe Dir
        toDir.mkdirs();
        // get update exe dir path
        String path = this.location.getPluginsPath(PREFERENCE_ID) + File.separator + BUNDLE_NAME;
        // get exe List
        File[] exeList = new File(path).listFiles();
        // Every file in the bundle's plugin directory is copied flat into toDir, overwriting
        // same-named files. Any copy failure aborts with ProcessExecuteException.
        for (File file : exeList) {
            FileChannel fromChannel = null;
            FileChannel toChannel = null;

            try {
                fromChannel = new FileInputStream(file).getChannel();
                File copyFile = new File(toDir, file.getName());

                toChannel	= new FileOutputStream(copyFile).getChannel();
                fromChannel.transferTo(0, fromChannel.size(), toChannel);
                // The executable bit is carried over so the agent can be launched from the copy.
                copyFile.setExecutable(file.canExecute());
            } catch(IOException e) {
                throw new ProcessExecuteException(e);
            } finally {
                // Close errors are ignored so they cannot replace the copy result or its
                // exception.
                if (fromChannel != null) {
                    try {
                        fromChannel.close();
                    } catch (IOException e) {
                    }
                }
                if (toChannel != null) {
                    try {
                        toChannel.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Displays restoration dialog.
     * @param containers Update product list.
     * @return true for reservation.
     */
    private boolean displayDialog(Product[] containers) {
        boolean result = true;
        StringBuffer builder = new StringBuffer();
        builder.append(this.resource.getString(MESSAGE_FIRST_KEY) + "\n");
        // Only auto-check mode asks the user, listing product names one per line. Other modes
        // return true without a dialog.
        if (this.props.get(AUTO_UPDATE).equals(VALUE_AUTO_CHECK)) {
            // question = display(questioncheck)
            builder.append(this.resource.getString(MESSAGE_QUESTION_KEY)).append("\n\n");
            for (Product container : containers) {
                builder.append(" - ").append(container.getName()).append("\n");
            }
            result = this.runDialogThread(DialogThread.QUESTION, this.resource.getString(MESSAGE_TITLE_CONFIRM), builder.toString());
        }
        // else => true

        return result;
    }

    /**
     * Runs dialog thread.
     * <p>Wait for the end of dialogue.</p>
     * @param type dialog type. 0:Info, 1:Error, 2:Question.
     * @param title dialog title.
     * @param message dialog message.
     * @return Return value
     */
    private boolean runDialogThread(int type, String title, String message) {
        title = title + " - " + PlatformConsts.PLATFORM_NAME;
        DialogThread dialog = new DialogThread(type, title, message);
        Thread th = new Thread(dialog);
        th.start();
        try {
            // Blocks until the dialog closes. An interrupt is ignored, and the result is read as
            // it stands, which defaults to true.
            th.join();
        } catch (InterruptedException e) {
        }

        return dialog.getResult();
    }

    /**
     * Sets the log setting.
     */
    private void setLogConfig() {
        try {
            this.logger = this.loggerProvider.getDefaultLogger(PREFERENCE_ID);
        } catch (IOException e) {
            // If the default logger cannot be configured, a plain logger is used instead, so
            // this.logger is never left unset.
            this.logger = this.loggerProvider.getLogger(PREFERENCE_ID);
            this.logger.error("set LogConfig error.", e);
        }

        LogManager.setLogger(this.logger);
    }

    /**
     * Action when bundle stops.
     * @param context Bundle context.
     */
    public void deactivate(BundleContext context) {
        // Nothing to do.
        return;
    }

    /**
     * Sets the Resource Bundle.
     */
    private void setResource() {
        this.resource = ResourceBundle.getBundle("messages");
    }

    /**
     * Reprovisions the temporary file.
     * @param tempDir Folder of temporary files.
     */
    private void removeTemporary(File tempDir) {
        if (!tempDir.exists()) {
            // mkdir creates only the last level, so the parent must already exist. Either way, the
            // directory ends up existing and empty.
            tempDir.mkdir();
            return;
        }

        this.removeDir(tempDir);
        tempDir.mkdir();

        return;
    }



    /**
     * Removes the directory and everything in it.
     * @param dir Target directory.
     */
    private void removeDir(File dir){
        // Children are deleted before their directory because File.delete removes only empty
        // directories. A failure is logged and removal continues.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                this.removeDir(file);
            }
        }
        if (!dir.delete()) {
            this.logger.error("Unable to remove dir/file: " + dir.getName());
        }
    }

    /**
     * Sets the Logger Provider.
     * @param loggerProvider The Logger Provider.
     */
    public void setLogger(LoggerProvider loggerProvider){
        this.loggerProvider = loggerProvider;
    }

    /**
     * Unsets the Logger Provider.
     * @param loggerProvider The Logger Provider to be released.
     */
    public void unsetLogger(LoggerProvider loggerProvider){

        // Only the provider actually held is released.
        if(this.loggerProvider.equals(loggerProvider)){

            LogManager.unsetLogger();
            this.logger.stop();
            this.loggerProvider.stop();
            this.loggerProvider = null;
        }
    }

    @Override
    public void manualUpdate() throws MalformedURLException
    , NetworkException, ProcessExecuteException, BundleException, IOException {
        this.logger.info("manual update start.");
        Product[] containers = this.getUpdate();
        // With nothing to update this returns with no side effects. A successful update ends the
        // JVM. Only BundleException is handled here; other errors reach the caller.
        if (containers.length != 0) {
            try {
                // copy Update Agent
                this.copyExeFile(this.exeDir);
                // process update
                this.updateProducts(containers, UPDATEMODE_MANUAL);
            } catch (BundleException e) {
                this.logger.error("Framework Shutdown Error.", e);
            }
        }
        return;
    }

    @Override
    public Product[] getUpdate() throws MalformedURLException, IOException {
        // Preferences are reread on every call so setting changes take effect. props is also read
        // later by startInstallProcess.
        this.props = this.preference.getPreference(PREFERENCE_ID);
        String installPath = this.location.getInstallPath();
        String updatePath = this.props.get(DIRECTORY);
        if(updatePath == null || updatePath.length() == 0){
            throw new MalformedURLException("Path is empty.");
        }
        if (!updatePath.endsWith("\\")) {
            updatePath += "\\";
        }

        String userName = null;
        String password = null;
        // Credentials are passed only when the account flag is exactly "true"; otherwise both are
        // null.
        if (TRUE.equals(this.props.get(SET_ACCOUNT))) {
            userName = this.props.get(USER_NAME);
            password = this.props.get(PASSWORD);
        }

        // Only the path and user name are logged, never the password.
        this.logger.debug("Server Setting: " + updatePath + "/" + userName);
        return ProductManager.checkUpdate(installPath, updatePath, userName, password, this.logger);
    }

    /**
     * Process Update.
     * <ul>
     * <li> Download.
     * <li> Process execution with Update Agent.
     * <li> Cancel framework.
     * </ul>
     * @param containers Update product list.
     * @param updateMode Update mode.
     * @throws BundleException Cancel the error during framework.
     * @throws NetworkException Download file error occurs during.
     * @throws ProcessExecuteException Error occurs at the time of Update Agent start.
     */
    private void updateProducts(Product[] containers, int updateMode) throws BundleException, NetworkException, ProcessExecuteException {
        // download
        try {
            // The download must finish before the usage log and the agent start. If every product
            // fails, NetworkException stops the update here.
            this.download(containers);
        } catch (IOException e) {
            this.logger.error("Download failed.", e);
            throw new NetworkException(e);
        }

        // Application Activation Log
        UsageLogger usageLogger = this.loggerProvider.getUsageLogger();

        String method = null;
        String detail = null;
        // Manual mode logs no detail, so detail stays null.
        switch(updateMode){
        case UPDATEMODE_AUTOINSTALL:
            method = UPDATEFUNC_AUTO;
            detail = UPDATEMESS_AUTOINSTALL;
            break;
        case UPDATEMODE_AUTOCHECK:
            method = UPDATEFUNC_AUTO;
            detail = UPDATEMESS_AUTOCHECK;
            break;
        case UPDATEMODE_MANUAL:
            method = UPDATEFUNC_MANUAL;
            break;
        default:
            break;
        }

        usageLogger.write(PREFERENCE_ID, method, detail); // Application Activation Log

        // execute process
        try {
            this.logger.debug("Start Install Native Process");
            // The agent is started but not waited for, and the framework is stopped right after.
            this.startInstallProcess();
        } catch (IOException e) {
            throw new ProcessExecuteException(e);
        }

        // cancel framework
        this.stopFramework();
    }

    private void stopFramework(){
        try{
            // System.exit(0) in finally always runs, even after the return or if shutdown throws,
            // so the JVM exits with status 0.
            EclipseStarter.shutdown();
            return;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    /**
     * Starts an update process.
     * @throws IOException Something went wrong during data write-out.
     */
    private void startInstallProcess() throws IOException{
        // Argument order for the agent: exe path, download directory, portal exe path, log path,
        // admin name, admin password. Name and password are empty strings unless the admin flag is
        // "true".
        String exePath = this.exeDir.getAbsolutePath() + File.separator + NATIVE_EXE_NAME;
        String portalPath = this.location.getInstallPath() + File.separator + PORTAL_EXE_NAME;
        String name = "";
        String pass = "";
        if(TRUE.equals(this.props.get(ADMIN_SET))){
            name = this.props.get(ADMIN_NAME);
            pass = this.props.get(ADMIN_PASS);
        }

        String logPath = this.location.getLogPath(PREFERENCE_ID) + File.separator + "updateNative.log";

        // Command preparation
        List<String> cmdList = new ArrayList<String>();
        cmdList.add(exePath);
        this.logger.debug("Native Exe Path: " + exePath);
        cmdList.add(this.tempDir.getCanonicalPath());
        cmdList.add(portalPath);
        cmdList.add(logPath);
        cmdList.add(name);
        cmdList.add(pass);
        ProcessBuilder processBuilder = new ProcessBuilder(cmdList.toArray(new String[]{}));
        // The agent runs with the exe directory as its working directory.
        processBuilder.directory(this.exeDir);
        processBuilder.start();

        return;
    }

    /**
     * Downloads function.
     * <p>If failed to download, continue the loop.</p>
     * @param containers Update product list.
     * @throws IOException Communication failure at the time of download.
     */
    private void download(Product[] containers) throws IOException {
        this.logger.info("download start.");
        IOException error = null;
        // result becomes true once any product copies. The method throws, with the last error,
        // only when every copy failed. Callers pass a non-empty list.
        boolean result = false;
        if (!this.tempDir.isDirectory()) {
            this.tempDir.mkdir();
        }
        // Copy local Product
        for (Product container : containers) {
            try {
                container.getRemoteDir().copyToLocal(this.tempDir);
                result |= true;
            } catch (IOException e) {
                this.logger.error("Cannot Copy to Local. Product: " + container.getId(), e);
                result |= false;
                error = e;
            }
        }

        this.logger.info("download end.");

        if (!result) {
            throw error;
        }
        return;
    }

    private void updatePlugins(FrameworkStartLevel startLevel) {
        // change install start level
        startLevel.setInitialBundleStartLevel(Updater.BUNDLE_INITIAL_STARTLEVEL);
        this.logger.debug("change initial bundle start level to " + Updater.BUNDLE_INITIAL_STARTLEVEL);

        // update osgi plugins
        OsgiUpdater updater = new OsgiUpdater(this.pluginManager, this.location);
        updater.updateOsgiPlugins();
        // Refresh runs once, after all installs and uninstalls.
        this.pluginManager.refresh();
        this.logger.info("update Plugins finish.");
    }

    /**
     * Sets the Preference Service.
     * @param preference The Preference Service.
     */
    public void setPreferenceService(PreferenceService preference) {
        this.preference = preference;
    }

    /**
     * Unsets the Preference Service.
     * @param preference The Preference Service to be released.
     */
    public void unsetPreferenceService(PreferenceService preference) {
        // The field is cleared only if the released service is the one held.
        if (this.preference.equals(preference)) {
            this.preference = null;
        }
    }

    /**
     * Sets the Location Service.
     * @param location The Location Service.
     */
    public void setLocationService(LocationService location) {
        this.location = location;
    }

    /**
     * Unsets the Location Service.
     * @param location Te Location Service to be released.
     */
    public void unsetLocationService(LocationService location) {
        if (this.location.equals(location)) {
            this.location = null;
        }
    }

    /**
     * Sets the Plugin Manager.
     * @param pluginManager The Plugin Manager to set.
     */
    public void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Unsets the Plugin Manager.
     * @param pluginManager The Plugin manager to be released.
     */
    public void unsetPluginManager(PluginManager pluginManager) {
        if (this.pluginManager.equals(pluginManager)) {
            this.pluginManager = null;
        }
    }

    /**
     * Dialog thread.
     * <p>Displays Info, Error and Question dialogs.</p>
     */
    private class DialogThread implements Runnable {
        /** Info. */
        public static final int INFO = 0;
        /** Error. */
        public static final int ERROR = 1;
        /** Question. */
        public static final int QUESTION = 2;

        /** Dialog type */
        int type;
        /** Dialog title */
        String title;
        /** Dialog message */
        String message;

        /** result(only Question) */
        boolean result = true;

        /**
         * Constructor.
         * @param type Dialog type.
         * @param title Dialog title.
         * @param message Dialog message.
         */
        public DialogThread(int type, String title, String message) {
            this.type = type;
            this.title = title;
            this.message = message;
        }

        @Override
        public void run() {
            // GTK allows one Display per process: once the tray's Display lives, the dialog runs on it
            Display disp = Display.getDefault();
            // If another thread owns the Display, the dialog opens there via syncExec, blocking
            // this thread until it closes. That Display is not disposed because it belongs to that
            // thread.
            if (disp.getThread() != Thread.currentThread()) {
                disp.syncExec(this::open);
                return;
            }
            this.open();
            // Here this thread created the Display through getDefault, so it disposes it once the
            // dialog closes.
            disp.dispose();
        }

        private void open() {
            // getCurrent returns the Display of the running thread, which is the same Display on
            // both paths.
            Shell shell = new Shell(Display.getCurrent());
            switch(this.type) {
            case INFO:
                MessageDialog.openInformation(shell, this.title, this.message);
                break;
            case ERROR:
                MessageDialog.openError(shell, this.title, this.message);
                break;
            case QUESTION:
                // Only a question dialog changes result; otherwise it stays true.
                this.result = MessageDialog.openQuestion(shell, this.title, this.message);
                break;
            default:
                break;
            }
            shell.dispose();
        }

        /**
         * Gets the result(only Question).
         * @return Result.
         */
        public boolean getResult() {
            return this.result;
        }
    }

    /**
     * Provides a framework start listener.
     * <p>sending messages to notify in the Taskbar after finish the update.</p>
     *
     */
    private class StartListener implements FrameworkListener {

        /** Started right after an update */
        boolean afterReboot;
        /** Success or Error */
        boolean success;
        /** Message Baloon Text */
        String message;

        /**
         * Constructor.
         * @param afterReboot Started right after an update.
         * @param success Result of the update.
         * @param message Message Baloon.
         */
        public StartListener(boolean afterReboot, boolean success, String message) {
            this.afterReboot     = afterReboot;
            this.success 		= success;
            this.message 		= message;
        }

        @Override
        public void frameworkEvent(FrameworkEvent event) {
            // Ignores other events, and shows the balloon only when this start followed an update.
            if(event.getType() == FrameworkEvent.STARTLEVEL_CHANGED && this.afterReboot){
                logger.info("Display after retoot message baloon.");
                // Display Baloon
                displayMessageBaloon(this.message, this.success);
            }
            return;
        }
    }

}
