/*
 * Installs, updates, uninstalls and queries plugins, where each plugin is a group of OSGi bundle
 * entries. It keeps two cached lists: plugins available from the local plugin location, and
 * plugins recorded at the installed location. It also keeps a dependency map from bundle name to
 * the plugins that use it. Installing runs checkInstalledRequired, fetches any missing required
 * plugins, then deployFiles, installAllContentBundles and copyToInstalled, and finally rebuilds
 * the installed list. setLogProvider and setFileLocationService must run before activate, because
 * activate logs without a null check and every location lookup goes through the static file
 * locator.
 */
package com.velralio.gamelan.core.pluginmanager.implement;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerConfig;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.pluginmanager.Bundle;
import com.velralio.gamelan.core.pluginmanager.FileLocationService;
import com.velralio.gamelan.core.pluginmanager.Plugin;
import com.velralio.gamelan.core.pluginmanager.PluginConst;
import com.velralio.gamelan.core.pluginmanager.PluginEntry;
import com.velralio.gamelan.core.pluginmanager.PluginException;
import com.velralio.gamelan.core.pluginmanager.PluginManager;
import com.velralio.gamelan.core.pluginmanager.internal.BundleManager;
import com.velralio.gamelan.core.pluginmanager.internal.pluginlocation.LocationManager;
import com.velralio.gamelan.core.pluginmanager.internal.pluginlocation.PluginLocation;
import com.velralio.gamelan.core.pluginmanager.internal.util.FileUtil;
import com.velralio.gamelan.core.util.Version;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.xml.sax.SAXException;

/**
 * プラグイン単位のインストールをするっクラス。
 *
 *
 */
public class PluginManagerImpl implements PluginManager {

    /**
     * コアモジュールの名前。
     */
    public static final String CORE_NAME = "com.velralio.gamelan.core";

    /**
     * Log file name inside the core module's log directory, giving
     * "com.velralio.gamelan.core.pluginmanager.log"; setLogConfig joins it to the log path with
     * the platform separator.
     */
    private static final String LOG_FILE_NAME = CORE_NAME + ".pluginmanager.log";

    /**
     * Loggerの名称。
     */
    private static String LOGGER_NAME = "debugLog";

    /**
     * プラグインのインストールファイルを展開する一時ディレクトリ名。
     */
    private static String TEMP_DIR_NAME = "temp";

    /**
     * Plugins read from the local plugin location. getPlugins replaces this list on each call and
     * flags entries that match installed plugins; getPlugin searches it when installedOnly is
     * false.
     */
    private List<Plugin> plugins;

    /**
     * ローカル上にあるインストール済みのプラグイン。
     */
    private List<Plugin> installedPlugins;

    /**
     * バンドル管理のためのマネージャ。
     */
    private BundleManager bundleManager;

    /**
     * 本処理でアクセスするBundleContext。
     */
    private BundleContext context;

    /**
     * プラグイン間の依存関係を管理するリスト。
     */
    private Map<String, Set<PluginInfo>> dependency
        = Collections.synchronizedMap(new HashMap<String, Set<PluginInfo>>());

    /**
     * ログ出力サービス。
     */
    private LoggerProvider provider;

    /**
     * ログサービス。
     */
    private Logger logger;

    /**
     * プラグインファイル再配置のためのテンポラリーディレクトリ。
     */
    private String tempDir = "";

    /**
     * Static, so all instances share one locator. It is set through setFileLocationService and
     * read for the log path, the temp and installed directories, and both plugin locations.
     */
    private static FileLocationService fileLocator;

    /**
     * プラグインのインストールやアップデートにより必要となるプラグインのリスト。
     */
    private String[] requiredPlugins = null;

    /**
     * {@inheritDoc}
     */
    public void activate(BundleContext context) {
        // The context is stored first because the bundle manager is obtained from it; the bundle
        // manager is used later by getInstalledPlugins to match entries to framework bundles.
        this.context = context;
        this.bundleManager = BundleManager.getBundleManager(context);
        // Points the logger at the plugin manager log file; this is skipped inside setLogConfig
        // when no logger has been supplied yet.
        setLogConfig();
        this.logger.info("[" + this.getClass().getSimpleName() + "#activate]");
        try {
            // The installed list is forced to reload first, because getPlugins asks the cached
            // installed list which available entries to flag as installed.
            this.getInstalledPlugins(true); // インストール済みのプラグインリストの作成
            this.getPlugins(); // 使用可能なプラグインリストの作成
        } catch (PluginException e) {
            // Errors while building the lists are only logged, so activation finishes and the
            // lists keep whatever state they reached.
            this.logger.error("Make Plugin List Error.", e);
        } catch (IOException e) {
            this.logger.error("Make Plugin List Error.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void deactivate(BundleContext context) {
        // Deletes the temp directory computed in setFileLocationService, then drops the cached
        // installed list so the next getInstalledPlugins call rereads it from disk.
        this.logger.info("[" + this.getClass().getSimpleName() + "#deactivate]");
        // テンポラリーディレクトリの削除
        FileUtil.deleteFiles(new File(this.tempDir));
        this.installedPlugins = null;
        // The stored context is cleared only when the caller passes the same context that activate
        // received.
        if (this.context != null && this.context.equals(context)) {
            this.context = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setLogProvider(LoggerProvider provider) {
        this.provider = provider;
        // The logger is looked up by the fixed name "debugLog", so every caller of this provider
        // with that name shares the same logger.
        this.logger = this.provider.getLogger(LOGGER_NAME);
    }

    private void setLogConfig() {
        // Without a logger there is nothing to configure; the location service is not touched in
        // that case.
        if (this.logger != null) {
            String logDir = PluginManagerImpl.fileLocator.getLocationService().getLogPath(CORE_NAME);
            String filePath = logDir + File.separator + LOG_FILE_NAME;
            LoggerConfig config = new LoggerConfig();
            config.setOutputmode(LoggerConfig.OUTPUTMODE_FILE);
            config.setFileName(filePath);
            try {
                // A failure to apply the file configuration is ignored, so activation continues
                // with the logger as it was.
                this.logger.setConfiguration(config);
            } catch (IOException e) {
                // 何もしない
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void unsetLogProvider(LoggerProvider provider) {
        // Compared by identity, so only the provider currently held is released; the logger is
        // stopped but the field keeps its reference.
        if (this.provider == provider) {
            this.logger.stop();
            this.provider = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setFileLocationService(FileLocationService fileLocator) {
        PluginManagerImpl.fileLocator = fileLocator;
        // Temp directory is the PROGRAM_DATA location plus PluginConst.SEPARATOR plus "temp"; it
        // is an instance field, while the locator it comes from is static.
        this.tempDir = PluginManagerImpl.fileLocator.getFileLocation(FileLocationService.PROGRAM_DATA)
            + PluginConst.SEPARATOR + TEMP_DIR_NAME;
    }

    /**
     * {@inheritDoc}
     */
    public void unsetFileLocationService(FileLocationService fileLocator) {
        // Only the registered locator is cleared; unbinding a different service leaves the current
        // one in place.
        if (PluginManagerImpl.fileLocator != null && PluginManagerImpl.fileLocator.equals(fileLocator)) {
            PluginManagerImpl.fileLocator = null;
        }
    }

    /**
     * @return fileLocator The file location service.
     */
    public static FileLocationService getFileLocationService() {
        // Gives other classes access to the shared locator; it returns null before
        // setFileLocationService is called or after the locator is unset.
        return PluginManagerImpl.fileLocator;
    }

    /**
     * {@inheritDoc}
     */
    public Plugin[] getPlugins() throws PluginException, IOException {
        // The local location is resolved on every call, so a locator change between calls is
        // picked up.
        PluginLocation location = LocationManager.getLocation(PluginLocation.LOCAL,
            PluginManagerImpl.fileLocator);
        Plugin[] tmpPlugins = null;
        // The first load, or a load after the list came back empty, reads every plugin; later
        // calls hand the current list to updatePlugins so the location can refresh it.
        if (this.plugins == null || this.plugins.isEmpty()) {
            try {
                tmpPlugins = location.getAllPlugins();
            } catch (SAXException e) {
                throw new PluginException("SAXException.", PluginException.PARSE_ERROR, e);
            }
        } else {
            try {
                tmpPlugins = location.updatePlugins(this.plugins);
            } catch (IOException e) {
                // IOException is passed through unchanged, while SAX parse errors are wrapped as
                // PARSE_ERROR so callers see one exception type for bad plugin files.
                throw e;
            } catch (SAXException e) {
                throw new PluginException("SAXException.", PluginException.PARSE_ERROR, e);
            }
        }
        // A new synchronized list replaces the old one on each call, so references to the previous
        // list are not updated.
        this.plugins = Collections.synchronizedList(new ArrayList<Plugin>(Arrays.asList(tmpPlugins)));
        if (this.plugins != null && !this.plugins.isEmpty()) {
            int pos;
            // インストール済みのプラグインに関しては判定を行う
            for (Plugin plugin : getInstalledPlugins()) {
                // Matching relies on Plugin.equals; each match copies the installed flag and
                // completeness from the installed record onto the available entry.
                if ((pos = this.plugins.indexOf(plugin)) >= 0) {
                    this.plugins.get(pos).setInstalled(true);
                    this.plugins.get(pos).setComplete(plugin.isComplete());
                }
            }
        }
        // Returns a snapshot array; changing it does not change the cached list, although the
        // Plugin objects are shared.
        return this.plugins.toArray(new Plugin[0]);
    }

    /**
     * {@inheritDoc}
     */
    public Plugin[] getInstalledPlugins() throws PluginException {
        return getInstalledPlugins(false);
    }

    /**
     * ローカル上にインストール済みのプラグインのリストを取得するメソッド。
     *
     * @param force インストール済みのプラグインリストを再取得するか否か。<br/>
     * trueの場合には、ローカルのプラグイン管理ファイルからプラグイン群を再取得する。<br/>
     *
     * @return ローカル上にインストール済みのプラグインの配列
     * @throws PluginException Error on install check.
     */
    public Plugin[] getInstalledPlugins(boolean force) throws PluginException {
        Bundle tmpBundle = null;
        final PluginLocation installLocation;
        // The installed file is reread only when nothing is cached or force is true; the bundle
        // state below is recomputed on every call either way.
        if (this.installedPlugins == null || force) {
            installLocation = LocationManager.getLocation(PluginLocation.INSTALLED,
                PluginManagerImpl.fileLocator);
            try {
                this.installedPlugins =
                    Collections.synchronizedList(new ArrayList<Plugin>(Arrays.asList(installLocation.getAllPlugins())));
            } catch (IOException e) {
                throw new PluginException("Installed Plugin File IO Error.", PluginException.IO_ERROR, e);
            } catch (SAXException e) {
                throw new PluginException("Plugin File Parse Error.", PluginException.PARSE_ERROR, e);
            }
        }

        // Installed bundles come keyed first by bundle id and then by formatted version string,
        // matching how entries are looked up below.
        Map<String, Map<String, Bundle>> bundlemap = this.bundleManager.getInstalledBundles();

        // The dependency map is rebuilt from scratch each time, so after this call it holds only
        // pairs of entry and bundle that currently match a framework bundle.
        this.dependency = Collections.synchronizedMap(new HashMap<String, Set<PluginInfo>>());
        for (Plugin plugin : this.installedPlugins) {
            plugin.setInstalled(true);
            boolean tmpPluginState = true;
            boolean tmpComplete = true;
            for (PluginEntry entry : plugin.getBundles()) {
                // An entry counts as present only if a bundle with the same id and exactly the
                // same formatted version is installed; another version of that bundle does not
                // count.
                if ((bundlemap.get(entry.getId()) != null)
                    && ((tmpBundle = bundlemap.get(entry.getId()).get(entry.getFormattedVersionString())) != null)) {
                    entry.setBundle(tmpBundle);
                    entry.setInstalled(true);
                    // Registration here uses the entry id as the key, whereas
                    // installAllContentBundles keys by the bundle's symbolic name.
                    this.addDependency(entry.getId(), plugin, entry.getVersion(), entry.getMatch());
                    tmpComplete &= true;
                    // Only entries marked to start affect the plugin state, so a plugin whose
                    // present entries are all non-start bundles is reported ACTIVE.
                    if (entry.doStart()) {
                        tmpPluginState &= (tmpBundle.getState() == Bundle.ACTIVE);
                    }
                } else {
                    // One missing entry makes the plugin both STOP and incomplete; with two
                    // entries, A present and active and B missing, the result is STOP with
                    // complete false.
                    tmpPluginState &= false;
                    tmpComplete &= false;
                }
            }
            plugin.setState(tmpPluginState ? Plugin.ACTIVE : Plugin.STOP);
            plugin.setComplete(tmpComplete);
        }
        return this.installedPlugins.toArray(new Plugin[0]);
    }

    /**
     * {@inheritDoc}
     */
    public void install(String code, String version) throws PluginException {
        // Selects one concrete Plugin from a code and an optional version, then hands it to
        // install(Plugin).
        Plugin selectPlugin = null;

        this.logger.info("Start Install: " + code);

        // プラグインの検索（バージョンが指定されていれば、指定バージョンの取得）
        if (version == null || version.length() == 0) {
            Plugin[] tempPlugins = null;
            try {
                tempPlugins = this.getPluginsByName(code);
            } catch (IOException e) {
                throw new PluginException("Plugin File not Exist.", PluginException.UNSPECIFIED, e);
            }
            for (Plugin candidate : tempPlugins) {
                // 一番上位のバージョンを取得する
                if ((selectPlugin == null) || candidate.getVersion().compareTo(selectPlugin.getVersion()) > 0) {
                    selectPlugin = candidate;
                }
            }
        } else {
            // With an explicit version, the installed list is searched before the available list.
            selectPlugin = this.getPlugin(code, version);
        }

        if (selectPlugin == null) {
            // An unknown id or version is reported as UNSPECIFIED, not as a dependency error.
            throw new PluginException("Plugin File not Exist.", PluginException.UNSPECIFIED);
        } else {
            this.install(selectPlugin);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void install(Plugin plugin) throws PluginException {
        if (plugin == null) {
            // A null plugin is ignored without an error.
            return;
        }

        this.logger.info("Install Plugin: " + plugin.getId() + " (" + plugin.getVersion().getFormattedVersion() + ")");
        // インストール済みのPluginかどうかの確認→インストール済の場合は更新にまわす
        if (this.getPlugin(plugin.getId(), null, true) != null) {
            this.update(plugin);
            return;
        }
        // ゼロからの場合

        // 依存関係のチェック
        if (!checkInstalledRequired(plugin)) {
            // ファイルが無い場合は取得してくる
            String[] requirePlugins = this.getRequiredPluginsForInstall();
            // 見つけてきたこのプラグインが依存しているプラグインを起動
            try {
                // The array comes from the requiredPlugins field set by the check above. It is
                // copied to a local first because each recursive install reruns the check and
                // overwrites that field.
                for (String pluginId : requirePlugins) {
                    this.logger.info("There is Required Plugin: " + pluginId);
                    // A null version installs the highest available version of each missing
                    // required plugin.
                    this.install(pluginId, null);
                    Plugin reqPlugin = this.getPlugin(pluginId, null, true);
                    if (reqPlugin != null) {
                        // 起動
                        try {
                            // Failing to start a required plugin is only logged; the final
                            // dependency check decides whether installation goes on.
                            reqPlugin.start();
                        } catch (BundleException e) {
                            this.logger.error("Failed to Start Required Plugin.");
                        }
                    }
                }
            } catch (PluginException e) {
                // インストールされていない場合
                throw new PluginException("There isn't depended Plugin/Bundle", PluginException.DEPENDENT_ERROR);
            }
            // The check runs again because only missing plugins are fetched above; missing
            // required bundles, or plugin versions outside the range, still fail here.
            if (!checkInstalledRequired(plugin)) {
                // インストールされていない場合
                throw new PluginException("There isn't depended Plugin/Bundle",
                    PluginException.DEPENDENT_ERROR);
            }
        }

        // Gets the working directory that holds the extracted plugin files; null means the path
        // was remote, missing or not extractable.
        File pluginMainDir = this.deployFiles(plugin);
        if (pluginMainDir == null) {
            throw new PluginException("Cannot decompress plugin zip files.", PluginException.PARSE_ERROR);
        }

        // Errors from installing bundles are collected and rethrown as PluginException; bundles
        // installed before the failing entry are not removed here.
        PluginException ret = null;
        String status = "success";
        try {
            // すべてのバンドルをインストールする
            this.installAllContentBundles(plugin, pluginMainDir);
        } catch (IOException e) {
            status = "failed";
            ret = new PluginException("File IO error occurs.", PluginException.IO_ERROR, e);
        } catch (BundleException e) {
            status = "failed";
            ret = new PluginException("Bundle Install Failed.", PluginException.OSGI_ERROR, e);
        }

        if (status.equals("failed")) {
            throw ret;
        }
        // The extracted files are deleted only when every move succeeds, so a partial move leaves
        // the working directory in place for inspection.
        if (this.copyToInstalled(plugin, pluginMainDir)) {
            // テンポラリディレクトリにインストール用ファイル群が残っている場合は削除
            this.logger.info("Remove install files.");
            FileUtil.deleteFiles(pluginMainDir);
        }
        // Reloading the installed list updates the dependency map and each entry's bundle
        // reference to include the new plugin.
        this.getInstalledPlugins(true);
        this.logger.info("Finish install Plugin: " + plugin.getId());
    }

    /**
     * インストールファイルをインストールディレクトリにコピーする。
     *
     * @param pluginMainDir インストール時に展開されるディレクトリ。
     * @param plugin コピー対象のプラグイン。
     * @return ファイルのコピーの成否。
     */
    private boolean copyToInstalled(Plugin plugin, File pluginMainDir) {
        // Moves the plugin's own directory and its loose bundle files from the working directory
        // into the installed location, and reports whether every move succeeded.
        this.logger.info("copyToInstalled() Start.");
        boolean result = false;
        String installDir = PluginManagerImpl.fileLocator.getFileLocation(FileLocationService.INSTALLED);
        // If the working directory already is the installed directory, nothing is moved and false
        // is returned, which also stops the caller from deleting it.
        if (pluginMainDir.getPath().equals(installDir)) {
            // すでにインストールディレクトリに存在している場合
            this.logger.info("Plugin is alraedy exists in installed.");
            return false;
        }
        String name = plugin.getId();
        // プラグインファイルを移動
        File pluginFile = new File(pluginMainDir, name);
        if (pluginFile.exists()) {
            this.logger.info("Move Plugin files to installed Dir: " + name);
            this.logger.info("Source dir: " + pluginFile.getPath());
            this.logger.info("Dest dir: " + installDir);
            result = FileUtil.move(pluginFile, installDir);
        }
        if (result) {
            // Bundleファイルを移動
            String bundleDir = PluginManagerImpl.fileLocator.getFileLocation(FileLocationService.INSTALLED)
                + File.separator + name;
            // Loose files other than "<id>.jar" go into "<installed>/<id>"; for id foo, a working
            // directory holding foo/, foo.jar and bar_1.0.jar moves foo/ and bar_1.0.jar and
            // leaves foo.jar.
            File[] files = pluginMainDir.listFiles();
            this.logger.info("Move Bundle Files to " + bundleDir);
            for (File file : files) {
                if (file.isFile() && !file.getName().equals(plugin.getId() + ".jar")) {
                    this.logger.info("Move Bundle File: " + file.getPath());
                    // Results are ANDed, so one failed move makes the method return false even
                    // though the other files have already moved.
                    result &= FileUtil.move(file, bundleDir);
                }
            }
        }
        this.logger.info("copyToInstalled result: " + result);
        return result;
    }

    /**
     * Installs or updates each entry in declaration order; the first BundleException is logged and
     * rethrown, which stops the remaining entries.
     */
    private void installAllContentBundles(Plugin plugin, File pluginMainDir) throws IOException, BundleException {
        this.logger.info("installAllContentBundles --" + plugin.getId() + "(" + pluginMainDir.getCanonicalPath() + ")");
        for (PluginEntry entry : plugin.getBundles()) {
            this.logger.debug("Install Bundle: " + entry.getId());
            Bundle bundle = null;
            try {
                bundle = installBundle(plugin, entry, pluginMainDir);
            } catch (BundleException e1) {
                this.logger.error("Failed to install bundle: " + entry.getId());
                throw e1;
            }
            // A null bundle from installBundle leaves the entry unmarked and unregistered, with no
            // error.
            if (bundle != null) {
                // インストールが完了したら、依存関係を登録する
                this.logger.info("set Installed OSGi Bundle: " + bundle.getId());
                entry.setInstalled(true);
                entry.setBundle(bundle);
                // バンドルの依存関係表に設定する
                this.addDependency(bundle.getSymbolicName(), plugin, entry.getVersion(), entry.getMatch());
            }
        }
    }

    /**
     * Returns whether all required bundles and plugins are present. As a side effect it stores the
     * ids of missing required plugins only, not missing bundles, in requiredPlugins.
     */
    private boolean checkInstalledRequired(Plugin plugin) {
        List<String> missingPlugins = new ArrayList<String>();
        boolean result = true;
        PluginEntry[] reqBundles = plugin.getRequiredBundles();
        PluginEntry[] reqPlugins = plugin.getRequiredPlugins();

        for (PluginEntry entry : reqBundles) {
            // Required bundles are checked in the framework through the bundle manager, using the
            // entry's version and match rule.
            if (!this.bundleManager.hasBundle(entry.getId(), entry.getFormattedVersionString(), entry.getMatch())) {
                result = false;
            }
        }
        for (PluginEntry entry : reqPlugins) {
            // Required plugins are checked against the cached installed list only, not the
            // available list.
            if (!hasPlugin(entry.getId(), entry.getFormattedVersionString(), entry.getMatch())) {
                missingPlugins.add(entry.getId());
                result = false;
            }
        }
        // Overwritten on each call, and set to an empty array when nothing is missing, so it
        // reflects only the most recent check.
        this.requiredPlugins = missingPlugins.toArray(new String[0]);

        return result;
    }

    private String[] getRequiredPluginsForInstall() {
        // Meaningful only right after checkInstalledRequired, since it returns the array from the
        // latest check.
        return this.requiredPlugins;
    }

    private File deployFiles(Plugin plugin) {
        this.logger.info("Decompress Plugin Jar.");
        File destDir = null;
        File pluginMainDir = null;
        // Paths beginning with "http" get no local directory, so the method returns null and the
        // callers fail with PARSE_ERROR.
        if (!plugin.getPath().startsWith("http")) {
            destDir = new File(plugin.getPath());
        }
        String fileName = plugin.getId() + ".jar";
        if (destDir != null && destDir.isDirectory()) {
            // The plugin archive is expected to be named "<id>.jar" directly inside the plugin
            // path.
            File targetFile = new File(destDir, fileName);
            if (targetFile.isFile()) {
                File subDir = null;
                try {
                    // The archive is extracted with a null target directory given to
                    // FileUtil.decompress; on success the plugin path itself becomes the working
                    // directory.
                    FileUtil.decompress(targetFile, subDir, true);
                    pluginMainDir = destDir;
                } catch (ZipException e) {
                    // Extraction errors are only logged, leaving null so the caller reports that
                    // the files cannot be decompressed.
                    this.logger.error("decompress Error.", e);
                } catch (IOException e) {
                    this.logger.error("decompress Error.", e);
                }
            } else {
                // zip形式の形でも返却する
                pluginMainDir = destDir;
            }
        }
        return pluginMainDir;
    }

    /*
     * プラグインディレクトリに、指定したプラグインが存在しているかチェックするメソッド。
     *
     * @param pluginId プラグインID
     * @param version プラグインバージョン
     * @param versionRange プラグインバージョンレンジ
     * @return テストの結果
     */
    private boolean hasPlugin(String pluginId, String version, String versionRange) {
        // Scans every installed plugin without stopping early, and is true when any plugin with
        // this id has a version accepted by Version.contains for the given range.
        boolean result = false;
        Version requiredVersion = new Version(version);
        for (Plugin plugin : this.installedPlugins) {
            if (plugin.getId().equals(pluginId) && requiredVersion.contains(plugin.getVersion(), versionRange)) {
                result = true;
            }
        }
        return result;
    }

    /*
     * バンドルを取捨選択する。 1つしかバンドルがない場合は、渡されたバンドルを返却する。 ２つ以上あるものに関しては、最新バージョン以外をフレームワークからアンインストールし、最新バージョンを返却する。
     */
    private Bundle cordinateBundles(Bundle[] bundles) throws BundleException {
        // Reduces a set of installed versions of one bundle to a single bundle, uninstalling the
        // rest from the framework; null or empty input gives null.
        Bundle selectBundle = null;
        if (bundles == null || bundles.length == 0) {
            return null;
        }
        if (bundles.length == 1) {
            // A single bundle is returned without uninstalling anything.
            return bundles[0];
        }

        // バージョンで降順ソート
        Arrays.sort(bundles, new VersionDSCComparator());
        // アンインストール対象を配列から取り出す
        for (int i = 0; i < bundles.length; i++) {
            // After the descending sort, index 0 is kept and every later index is uninstalled; of
            // three bundles, the first stays and two are removed.
            if (i != 0) {
                // フレームワークからアンインストール
                this.bundleManager.uninstall(bundles[i]);
            } else {
                selectBundle = bundles[i];
            }
        }
        return selectBundle;
    }

    /**
     * 1つのバンドルをインストールするメソッド。
     *
     * @param plugin 対象のプラグイン
     * @param entry エントリー
     * @param pluginMainDir プラグインのベースとなるディレクトリ名
     * @return インストールしたバンドル。
     * @throws IOException IO Error.
     * @throws BundleException Bundle Error.
     */
    private Bundle installBundle(Plugin plugin, PluginEntry entry, File pluginMainDir) throws IOException,
    BundleException {
        // Gives back the framework bundle for one entry. In order, it reuses an exact match,
        // updates an existing other version that no other plugin needs, or installs the jar fresh.
        this.logger.info("installBundle: " + plugin.getId() + "-" + entry.getId() + "("
            + pluginMainDir.getCanonicalPath() + ")");
        Bundle targetBundle = null;
        // すでにインストールされているかチェック
        if ((targetBundle = this.bundleManager.getBundle(entry.getId(), entry.getFormattedVersionString())) != null) {
            this.logger.info(entry.getId() + " is already installed.");
            return targetBundle;
        }
        // 同じバンドル名で他のバージョンがインストールされていないかチェック
        Bundle[] checkBundles = this.bundleManager.getBundlesByName(entry.getId());
        // Other versions of this bundle exist, so the code decides whether one of them can be
        // upgraded in place rather than installed beside them.
        if (checkBundles != null && checkBundles.length != 0) {
            this.logger.info(entry.getId() + " another version is already installed.");

            Bundle selectedBundle = null;

            Set<PluginInfo> usingInfoSet = null;

            // 使用されているかチェック
            if ((usingInfoSet = this.dependency.get(entry.getId())) == null || usingInfoSet.size() == 0
                || (usingInfoSet.size() == 1 && usingInfoSet.iterator().next().getId().equals(plugin.getId()))) {
                // 誰も参照していない場合→バージョン選択(バージョンのみ検索し、名称まで一致するものは無い事が分かるようにするため)
                selectedBundle = this.cordinateBundles(checkBundles);
            } else {
                // Other plugins use this bundle, so only versions that none of them has chosen
                // (see getUnused) may be replaced.
                Bundle[] unusedBundles = null;
                unusedBundles = this.getUnused(entry, checkBundles, usingInfoSet.toArray(new PluginInfo[0]));
                // When every existing version is in use, none is replaced and the code falls
                // through to a fresh install beside them.
                if (unusedBundles.length != 0) {
                    selectedBundle = this.cordinateBundles(unusedBundles);
                }
            }

            // The newest replaceable version is updated in place from the entry's jar; a null
            // result becomes a BundleException.
            if (selectedBundle != null) {
                // アップデート
                targetBundle = this.updateBundle(entry, selectedBundle, pluginMainDir);
                if (targetBundle == null) {
                    throw new BundleException("Cannot Update Bundle.");
                }
                return targetBundle;
            }
        }

        this.logger.info("Bundle Install: " + entry.getId());
        // The jar is looked up in the working directory's "bundles" folder if present, otherwise
        // directly in the working directory.
        File targetFile = this.getBundleJarFile(pluginMainDir, entry);

        if (targetFile == null) {
            throw new BundleException("Bundle Jar File isn't Exist.");
        }

        this.logger.info("Install bundle jar File: " + targetFile.getCanonicalPath());

        // The stream is closed in finally, whether the bundle manager's install succeeds or
        // throws.
        InputStream in = null;
        try {
            in = new FileInputStream(targetFile);
            String fileName = targetFile.getAbsolutePath();
            // バンドルマネージャ経由でインストール
            targetBundle = this.bundleManager.install(entry.getId(), entry.getFormattedVersionString(), fileName, in);

            // A null result from the bundle manager is returned as is; installAllContentBundles
            // then leaves the entry unregistered.
            if (targetBundle != null) {
                this.logger.info("Install Bundle Success: " + targetBundle.getSymbolicName()
                    + " (" + targetBundle.getVersionString() + ")");

            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return targetBundle;

    }

    /**
     * 指定したバンドルをアップデートするメソッド。<br/>
     * これ以前に取捨選択されているべきなので、ここではアップデートのみを行い、完了後返却する。
     *
     * @param entry PluginEntry
     * @param target アップデート対象のバンドル
     * @param pluginMainDir バンドルを含むディレクトリ
     * @return アップデート成功したバンドル
     */
    private Bundle updateBundle(PluginEntry entry, Bundle target, File pluginMainDir) {
        // Gives null, not an exception, when the jar is missing, cannot be opened or the update
        // fails; installBundle turns that null into a BundleException.
        File updateFile = getBundleJarFile(pluginMainDir, entry);
        if (updateFile == null) {
            return null;
        }
        Bundle updatedBundle = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(updateFile);
        } catch (FileNotFoundException e1) {
            this.logger.error("updateBundle Error.", e1);
            return null;
        }
        String filePath = updateFile.getAbsolutePath();
        try {
            updatedBundle =
                this.bundleManager.update(target, entry.getFormattedVersionString(), filePath, inputStream);
            this.logger.info("Update Bundle " + target.getId() + " fromVer:" + target.getFormattedVersionString()
                + " toVer:" + updatedBundle.getFormattedVersionString());
        } catch (BundleException e) {
            this.logger.error("updateBundle Error.", e);
            return null;
        } catch (IOException e) {
            this.logger.error("updateBundle Error.", e);
            return null;
        } finally {
            // Closing runs after success or failure; a close error is only printed and does not
            // change the result.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return updatedBundle;
    }

    /*
     * バンドルのアンインストールを行うメソッド。 依存関係をチェックし、他のプラグインから依存されているものは削除できない。
     */
    private void uninstallBundle(Plugin plugin, Bundle bundle) throws PluginException {
        // 引数チェック
        if (bundle == null) {
            // A null bundle is a programming error and gets an unchecked exception instead of a
            // PluginException.
            throw new IllegalArgumentException();
        }
        // インストール状態チェック
        if (this.bundleManager.getState(bundle) == Bundle.UNINSTALLED) {
            // A bundle the framework already reports as UNINSTALLED is skipped, with no change to
            // the dependency map.
            this.logger.debug("Bundle is not installed: " + bundle.getId()); //  未インストールの場合
            return;
        }
        // ほかで依存されていないかの確認
        if (this.hasOtherDependedPlugins(bundle, plugin)) {
            // Another plugin still relies on this exact bundle version, so it is left installed
            // without an error.
            return;
        }

        try {
            this.logger.info("Uninstall Bundle " + bundle.getId());
            // The dependency is removed only after the framework uninstall succeeds; if uninstall
            // throws, the mapping stays and the error is wrapped as OSGI_ERROR.
            this.bundleManager.uninstall(bundle);
            // 依存関係から外す
            this.removeDependency(bundle.getSymbolicName(), plugin);
        } catch (BundleException e) {
            throw new PluginException("Bundle Uninstall is Failed.", PluginException.OSGI_ERROR,
                e);
        }
    }

    /*
     * 利用されていないバンドルを取得するメソッド エントリーとバンドルの両方はチェックしない利用状況を取得し、現在利用されていないバンドル取得する
     */
    private Bundle[] getUnused(PluginEntry entry, Bundle[] checkBundles, PluginInfo[] plugins) {
        // Returns the bundles whose versions no dependent plugin picks. Each dependent is assigned
        // the highest candidate version it accepts, and the entry's own version also counts as
        // taken.
        ArrayList<Version> checkVersions = new ArrayList<Version>(checkBundles.length + 1);
        ArrayList<Version> usingVersions;
        ArrayList<Bundle> unusingItems;

        int count = 0;

        for (Bundle tmpBundle : checkBundles) {
            checkVersions.add(tmpBundle.getVersion());
        }
        if (entry != null) {
            // The version being installed is added as a candidate, so a dependent whose range
            // accepts it is assigned the new version instead of an existing bundle.
            checkVersions.add(entry.getVersion());
        }

        // Sorting high to low is what makes the loop below assign each dependent the highest
        // acceptable version.
        Collections.sort(checkVersions, new VersionDSCComparator());

        // 依存関係からどれを利用しているのかを取得する
        usingVersions = new ArrayList<Version>();
        for (PluginInfo dependItem : plugins) {
            for (Version tmpVersion : checkVersions) {
                // Given bundles 2.0 and 1.0 and a dependent whose range accepts both, only 2.0 is
                // marked used, so 1.0 is returned as unused.
                if (dependItem.contains(tmpVersion)) {
                    if (!usingVersions.contains(tmpVersion)) {
                        usingVersions.add(tmpVersion);
                    }
                    break;
                }
            }
        }
        // The entry's version is always treated as used, so a bundle already at that version is
        // never offered for replacement.
        if (entry != null && !usingVersions.contains(entry.getVersion())) {
            usingVersions.add(entry.getVersion());
        }
        // When every candidate version is taken, the count is zero and an empty array is returned
        // without scanning the bundles.
        count = checkVersions.size() - usingVersions.size();
        unusingItems = new ArrayList<Bundle>(count);
        if (count != 0) {
            for (Bundle checkItem : checkBundles) {
                if (!usingVersions.contains(checkItem.getVersion())) {
                    unusingItems.add(checkItem);
                }
            }
        }
        return unusingItems.toArray(new Bundle[0]);
    }

    /**
     * {@inheritDoc}
     */
    public void update(String code, String version) throws PluginException, IOException {
        // Unlike install(String, String), only a null version means the highest version; an empty
        // string is passed on to getPlugin as a version.
        Plugin selectPlugin = null;
        if (version == null) {
            // 一番新しのプラグインを選択する
            Plugin[] tempPlugins = this.getPluginsByName(code);
            for (Plugin plugin : tempPlugins) {
                if ((selectPlugin == null) || (plugin.getVersion().compareTo(selectPlugin.getVersion()) > 0)) {
                    selectPlugin = plugin;
                }
            }
        } else {
            // An explicit version may come from either the installed or the available list.
            selectPlugin = this.getPlugin(code, version, false);
        }
        if (selectPlugin == null) {
            throw new PluginException("Plugin File not Exist.", PluginException.UNSPECIFIED);
        }
        // 対象のプラグインを更新
        this.update(selectPlugin);
    }

    /**
     * {@inheritDoc}
     */
    public void update(Plugin plugin) throws PluginException {
        PluginException ret = null;
        Plugin oldPlugin = null;

        // 引数チェック
        if (plugin == null) {
            // A null plugin is reported as CALL_ERROR, whereas install(Plugin) ignores null.
            throw new PluginException("Augument Error", PluginException.CALL_ERROR);
        }
        // プラグイン新旧確認
        oldPlugin = this.getPlugin(plugin.getId(), null, true);
        if (oldPlugin == null) {
            // 初回の場合はインストール処理へまわす
            this.install(plugin);
            return;
        } else if (oldPlugin.getVersion().compareTo(plugin.getVersion()) > 0) {
            // 渡されたプラグインの方が古い場合は何もせず処理を終了する
            return;
        }

        // An older candidate returns silently, while an equal version passes the check above and
        // is processed again as an update.
        this.logger.info("Update plugin: " + plugin.getId());
        this.logger.info("Update version " + oldPlugin.getVersion().getFormattedVersion() + " to "
            + plugin.getVersion().getFormattedVersion());

        // 依存関係のチェック
        if (!checkInstalledRequired(plugin)) {
            // インストールされていない場合
            throw new PluginException("There isn't depended Plugin/Bundle", PluginException.DEPENDENT_ERROR);
        }

        // 作業ディレクトリの確保
        File pluginMainDir = deployFiles(plugin);

        // As in install, a remote or unextractable plugin gives no working directory and fails as
        // PARSE_ERROR. Unlike install, missing required plugins are not fetched before this point;
        // update fails instead.
        if (pluginMainDir == null) {
            throw new PluginException("Cannot decompress plugin zip files.", PluginException.PARSE_ERROR);
        }

        // New bundles are put in place before any old ones are removed, so a failure here leaves
        // the previous plugin's bundles installed.
        String status = "success";
        try {
            // すべてのバンドルをインストールする
            this.installAllContentBundles(plugin, pluginMainDir);
        } catch (IOException e) {
            status = "failed";
            ret = new PluginException("Bundle File IO Error.", PluginException.IO_ERROR, e);
        } catch (BundleException e) {
            status = "failed";
            ret = new PluginException("OSGi Install Error.", PluginException.OSGI_ERROR, e);
        }

        if (status.equals("failed")) {
            throw ret;
        }

        // 旧バンドルのアンインストール
        ret = null;
        // Old entries whose ids are not in the new plugin are uninstalled; a PluginException stops
        // the update before any files are moved.
        try {
            this.uninstallOldContentBundles(plugin, oldPlugin);
        } catch (PluginException e) {
            status = "failed";
            ret = e;
        }
        if (ret != null) {
            throw ret;
        }
        // 成功時は、ファイルをワークディレクトリより移動させる
        boolean result = this.copyToInstalled(plugin, pluginMainDir);
        // The working directory is deleted and the installed list rebuilt only when every file
        // moved; otherwise the cached list still describes the old version.
        this.logger.info("copyToInstalled result: " + result);
        if (result) {
            // ディレクトリを削除
            FileUtil.deleteFiles(pluginMainDir);
            // インストール済みプラグインのリストを作成し直す
            this.getInstalledPlugins(true);
        }

    }

    /**
     * アップデート時に旧いバンドルをアンインストールする。
     *
     * @param plugin 更新後のプラグイン
     * @param oldPlugin 更新前のプラグイン
     */
    private void uninstallOldContentBundles(Plugin plugin, Plugin oldPlugin) throws PluginException {

        // Old and new entries are matched by id only; ids kept in the new plugin were already
        // reused, updated or installed beside by installBundle, so only dropped ids are removed.
        PluginEntry[] entries = plugin.getBundles();
        PluginEntry[] oldEntries = oldPlugin.getBundles();

        for (PluginEntry oldEntry : oldEntries) {
            boolean found = false;
            for (PluginEntry entry : entries) {
                if (oldEntry.getId().equals(entry.getId())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // Entries without a bundle reference are skipped, as are bundles another plugin
                // still needs. uninstallBundle repeats the second check.
                if (oldEntry.getBundle() != null && !this.hasOtherDependedPlugins(oldEntry.getBundle(), oldPlugin)) {
                    this.uninstallBundle(oldPlugin, oldEntry.getBundle());
                }
            }
        }
    }

    /**
     * あるバンドルを利用しているプラグインが自分自身しかいないかを判定するメソッド。</br>
     * プラグインに2つのエントリーが同じバンドルを利用する（バージョンは異なる）場合、</br>
     * バージョンでは区別はされているが、バンドルが1つしかない場合は、バージョン違いと判定できなくもないため、自分は無視させたい</br>
     * 現在の状態を、１つしかないバンドルと他のプラグインが参照しているかチェックする。
     *
     * @param bundle 調べるバンドル。
     * @param plugin このバンドルを利用しているプラグイン
     * @return 自分自身以外に利用しているプラグインが存在するか否か。
     */
    private boolean hasOtherDependedPlugins(Bundle bundle, Plugin plugin) {
        // A null bundle counts as having no other users.
        if (bundle == null) {
            return false;
        }
        // Gets the plugins registered for this bundle name and every installed version of it, so
        // the answer depends on which version each other plugin picks.
        PluginInfo[] plugins = this.getDependencyList(bundle.getSymbolicName());
        Bundle[] usedBundles = this.bundleManager.getBundlesByName(bundle.getSymbolicName());

        // 自分自身は処理の対象外にするための準備
        ArrayList<PluginInfo> tmpList = new ArrayList<PluginInfo>(Arrays.asList(plugins));
        if (plugin != null) {
            // Removes the first record with the caller's plugin id, whatever its version, and then
            // breaks, which keeps the for-each loop from running on a list it has just changed.
            for (PluginInfo info : tmpList) {
                if (info.getId().equals(plugin.getId())) {
                    // 削除する
                    tmpList.remove(info);
                    break;
                }
            }
        }
        plugins = tmpList.toArray(new PluginInfo[0]);
        // 自分以外の他のプラグインからの参照のあるバンドルを取り出す
        for (Bundle usedBundle : this.getUnused(null, usedBundles, plugins)) {
            if (bundle.getVersion().equals(usedBundle.getVersion())) {
                return false;
            }
        }
        // With no other users, every version is unused and the loop above returns false before
        // this line.
        return true;
    }


    /**
     * {@inheritDoc}
     */
    public void uninstall(String code, String version, boolean clearFlag) throws PluginException {
        Plugin targetPlugin = null;
        // Only installed plugins are looked up, and a null version matches any version; an unknown
        // plugin returns without an error.
        if ((targetPlugin = this.getPlugin(code, version, true)) == null) {
            return; // 該当プラグインが無い場合は何もせず終了する。
        }
        this.uninstall(targetPlugin, clearFlag);
    }

    /**
     * {@inheritDoc}
     */
    public void uninstall(Plugin targetPlugin, boolean clearFlag) throws PluginException {
        // The installed record is looked up again by id and formatted version, so its entries
        // carry the bundle references set by getInstalledPlugins.
        targetPlugin = this.getPlugin(targetPlugin.getId(), targetPlugin.getVersion().getFormattedVersion(), true);
        if (targetPlugin == null) {
            throw new PluginException("There isn't installed Plugin.", PluginException.UNSPECIFIED);
        }
        File targetDir = null;
        String status = "success";
        boolean result = true;
        final PluginEntry[] entries = targetPlugin.getBundles();
        PluginException tempEx = null;
        try {
            for (PluginEntry entry : entries) {
                // Entries never matched to a framework bundle have nothing to uninstall.
                if (entry.getBundle() == null) {
                    continue;
                }
                // The first failing entry stops the loop; bundles already removed stay removed and
                // the directory is kept.
                this.uninstallBundle(targetPlugin, entry.getBundle());
                this.logger.debug("Uninstall Succeeded: " + entry.getId());
            }
        } catch (PluginException e) {
            status = "failed";
            result = false;
            tempEx = e;
        }

        // プラグインによるバンドルのアンインストール完了

        // ディレクトリの削除
        if (status != null) {
            if (status.equals("success")) {
                this.logger.debug("Delete Dir: " + targetPlugin.getPath());
                // The plugin's directory is deleted only after every bundle step succeeded; the
                // installed list is reloaded only if the deletion also succeeded.
                result &= FileUtil.deleteFiles(new File(targetPlugin.getPath()));
                // テンポラリーディレクトリにゴミが残っている場合は削除
                if (targetDir != null) {
                    this.logger.debug("Delete Temp Dir: " + targetDir.getAbsolutePath());
                    FileUtil.deleteFiles(targetDir);
                }
                if (result) {
                    // インストールリストの更新
                    this.getInstalledPlugins(true);
                } else {
                    throw new PluginException("Uninstall Error(File Delete).", PluginException.IO_ERROR);
                }
            } else {
                // Rethrows the exception from the failed bundle step, so its error code reaches
                // the caller unchanged.
                throw tempEx;
            }
        } else {
            throw new PluginException("Uninstall Error.", PluginException.NATIVEPROCESS_ERROR);
        }
        return;
    }

    /**
     * {@inheritDoc}
     */
    public Plugin getPlugin(String code, String version) {
        return this.getPlugin(code, version, false);
    }

    /**
     * {@inheritDoc}
     */
    public Plugin getPlugin(String code, String version, boolean installedOnly) {
        // A null or empty code gives null, which is not treated as a lookup error.
        if (code == null || code.isEmpty()) {
            return null;
        }
        Version versionBuf;
        if (version != null) {
            versionBuf = new Version(version);
        } else {
            // Version.emptyVersion serves as the "any version" marker and is compared by identity
            // below, so only a null version matches every version.
            versionBuf = Version.emptyVersion;
        }
        // Installed plugins take precedence, so an installed and an available plugin with the same
        // id and version resolve to the installed object.
        for (Plugin plugin : this.installedPlugins) {
            if (plugin.getId().equals(code)
                && (versionBuf == Version.emptyVersion || plugin.getVersion().equals(versionBuf))) {
                return plugin;
            }
        }
        if (!installedOnly) {
            // The available list must already be loaded by getPlugins when installedOnly is false.
            for (Plugin plugin : this.plugins) {
                if (plugin.getId().equals(code)
                    && (versionBuf == Version.emptyVersion || plugin.getVersion().equals(versionBuf))) {
                    return plugin;
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Plugin[] getPluginsByName(String code) throws PluginException, IOException {
        // Combines the cached installed list with a freshly reloaded available list, so an
        // installed plugin can appear twice: once as installed and once as its available entry.
        Plugin[] aryPlugins = this.getInstalledPlugins();
        Plugin[] uninstalledPlugins = this.getPlugins();
        ArrayList<Plugin> tmplist = new ArrayList<Plugin>();

        tmplist.addAll(Arrays.asList(aryPlugins));
        tmplist.addAll(Arrays.asList(uninstalledPlugins));
        ArrayList<Plugin> matchedPlugins = new ArrayList<Plugin>();
        for (Plugin plugin : tmplist) {
            if (plugin.getId().equals(code)) {
                matchedPlugins.add(plugin);
            }
        }
        return matchedPlugins.toArray(new Plugin[0]);
    }

    /*
     * ある一つのプラグインが有効になっているかチェックする。
     */

    /**
     * {@inheritDoc}
     */
    public int getState(Plugin plugin) {
        // Only entries that are installed and marked to start are checked; a plugin with none of
        // them is ACTIVE, and an installed entry without a bundle makes it STOP.
        boolean active = true;
        for (PluginEntry entry : plugin.getBundles()) {
            if (entry.isInstalled() && entry.doStart()) {
                Bundle tmpBundle = entry.getBundle();
                if (tmpBundle != null) {
                    active &= (tmpBundle.getState() == Bundle.ACTIVE);
                } else {
                    // Bundleがおかしい場合
                    active = false;
                }
            }
        }
        return (active ? Plugin.ACTIVE : Plugin.STOP);
    }

    /**
     * {@inheritDoc}
     */
    public void refresh() {
        // Passes the call to the bundle manager; this class keeps no state of its own to refresh.
        this.bundleManager.refresh();
    }

    /*
     * ディレクトリからバンドルのインストールファイルを取得するメソッド。 同じ名称のファイルが存在した場合は、どれか１つを返却する。 フレームワーク本体は bundles ディレクトリに存在し、プラグインはベースディレクトリの直下に存在するので、両方に対応している。
     */
    private File getBundleJarFile(File targetDir, PluginEntry entry) {
        File targetFile = null;

        // A "bundles" subfolder is used when it exists, otherwise the base directory, so both
        // folder layouts can be searched.
        File checkDir = new File(targetDir, "bundles");
        if (!checkDir.isDirectory()) {
            checkDir = targetDir;
        }
        // For entry foo, both foo.jar and foo_1.2.0.jar match; when several files match, the first
        // in listFiles order, which has no fixed order, is used.
        File[] targetFiles = checkDir.listFiles(new BundleNameFilter(entry.getId()));

        // 対象のファイルがあるか
        if (targetFiles.length > 0) {
            // フィルタリングしたファイルが存在する場合は、リスト先頭
            targetFile = targetFiles[0];
            this.logger.debug(entry.getId() + " file exists.");

        } else {
            this.logger.info(entry.getId() + " file not exists.");
        }
        return targetFile;
    }

    /*
     * バンドルの依存関係の表に値を追加するメソッド
     */

    private void addDependency(String bundleName, Plugin plugin, Version bundleVersion, String versionRange) {
        // Creates the set for a bundle name on first use and puts it back into the map every time,
        // so the map always holds the set that was just updated.
        Set<PluginInfo> usingInfoSet = null;

        if ((usingInfoSet = this.dependency.get(bundleName)) == null) {
            usingInfoSet = Collections.synchronizedSet(new HashSet<PluginInfo>());
        }

        // PluginInfo equality is by plugin id and version only, so a second entry from the same
        // plugin with another bundle version leaves the first record in the set.
        usingInfoSet.add(new PluginInfo(plugin.getId(), plugin.getVersion(), bundleVersion, versionRange));

        this.dependency.put(bundleName, usingInfoSet);
    }

    /*
     *  依存関係の表から削除するメソッド
     */

    private void removeDependency(String bundleName, Plugin plugin) {
        // Removes one record matching the plugin's id and version and drops the key once its set
        // is empty, so getDependencyList then returns an empty array.
        Set<PluginInfo> usingInfoSet = null;

        if ((usingInfoSet = this.dependency.get(bundleName)) == null) {
            return;
        }

        for (PluginInfo info : usingInfoSet) {
            if (info.getId().equals(plugin.getId()) && info.getVersion().equals(plugin.getVersion())) {
                // The loop breaks right after the removal, so iteration does not continue over the
                // set it has just changed.
                usingInfoSet.remove(info);
                break;
            }
        }

        if (usingInfoSet.isEmpty()) {
            this.dependency.remove(bundleName);
        }
    }

    /*
     *  あるBundleを利用しているプラグインの情報を取得するメソッド
     */

    private PluginInfo[] getDependencyList(String bundleName) {
        // Returns a copy of the user records for a bundle name, or an empty array if none are
        // registered, so callers never have to handle null.
        PluginInfo[] plugins;

        if (this.dependency.get(bundleName) != null) {
            plugins = this.dependency.get(bundleName).toArray(new PluginInfo[0]);
        } else {
            plugins = new PluginInfo[0];
        }
        return plugins;
    }

    /*
     * 指定されたパスのバンドルをインストールするメソッドです。
     */
    /**
     * {@inheritDoc}
     */
    public void installBundles(Plugin plugin) throws IOException, BundleException {
        // Uses the plugin's path directly as the bundle directory; nothing is moved and the
        // installed list is not reloaded, but the plugin is started and marked complete.
        this.installAllContentBundles(plugin, new File(plugin.getPath()));
        plugin.start();
        plugin.setComplete(true);
    }

    /**
     * プラグインに含まれる全てのバンドルをアンインストールするメソッド。<br/>
     * 他の方法でインストールされているバンドルはチェックの対象外。
     *
     * @param plugin プラグイン
     * @throws PluginException アンインストール時にエラーが発生した場合。
     */
    public void uninstallBundles(Plugin plugin) throws PluginException {
        // Tries every entry even after a failure and rethrows the last PluginException. The plugin
        // is marked incomplete only when all entries succeed.
        Bundle tmpBundle = null;
        PluginEntry[] entries = plugin.getBundles();
        PluginException enclosedException = null;
        for (PluginEntry entry : entries) {
            try {
                // すでにインストールされているかチェック
                if ((tmpBundle = entry.getBundle()) == null) {
                    // Entries without a bundle reference are skipped.
                    continue;
                }
                this.uninstallBundle(plugin, entry.getBundle());
            } catch (PluginException e) {
                enclosedException = e;
            }
        }
        if (enclosedException != null) {
            throw enclosedException;
        }
        plugin.setComplete(false);
        return;
    }


    /**
     * Reverses the natural order so sorting puts the highest first; it is used both for Version
     * lists and for Bundle arrays, relying on Bundle's own compareTo.
     */
    private class VersionDSCComparator implements Comparator<Comparable> {
        /**
         * {@inheritDoc}
         */
        public int compare(Comparable ver1, Comparable ver2) {
            return ver2.compareTo(ver1);
        }

    }

    private class BundleNameFilter implements FileFilter {
        private final String name;

        public BundleNameFilter(String name) {
            this.name = name;
        }

        public boolean accept(File pathname) {
            String targetName = pathname.getName();
            // Accepts "<name>.jar" or any name starting with "<name>_"; foo matches foo.jar and
            // foo_1.0.jar but not foobar.jar.
            return targetName.equals(name + ".jar") || targetName.startsWith(name + "_");
        }
    }

    /**
     * One plugin's use of a bundle: the plugin's id and version, the bundle version the entry asks
     * for, and the range rule used to test other versions.
     */
    private class PluginInfo {
        private final String id;
        private final Version version;
        private final Version bundleVersion;
        private String versionRange;

        public PluginInfo(String id, Version version, Version bundleVersion, String versionRange) {
            this.id = id;
            this.version = version;
            this.bundleVersion = bundleVersion;
            // A null or empty range falls back to "greaterorequal", so Version.contains always
            // receives a rule name.
            if (versionRange == null || versionRange.length() == 0) {
                this.versionRange = "greaterorequal";
            } else {
                this.versionRange = versionRange;
            }
        }

        /**
         * @return id
         */
        public String getId() {
            return this.id;
        }

        /**
         * @return version
         */
        public Version getVersion() {
            return this.version;
        }

        /**
         * @return bundleVersion
         */
        public Version getBundleVersion() {
            return this.bundleVersion;
        }

        /**
         * @param bundleVersion
         * @return contains
         */
        public boolean contains(Version bundleVersion) {
            // Tests a candidate against the requested bundle version using this record's range
            // rule; getUnused uses it to pick each dependent's version.
            return this.bundleVersion.contains(bundleVersion, this.versionRange);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality ignores bundle version and range, so one plugin version has at most one
            // record per bundle name in a set.
            return (obj != null && obj instanceof PluginInfo
                && getId().equals(((PluginInfo) obj).getId())
                && getVersion().equals(((PluginInfo) obj).getVersion())) ? true : false;
        }

        @Override
        public int hashCode() {
            // The hash uses the same id and version as equals, keeping records consistent inside
            // the HashSet that addDependency builds.
            return getId().hashCode() + getVersion().hashCode();
        }
    }

}
