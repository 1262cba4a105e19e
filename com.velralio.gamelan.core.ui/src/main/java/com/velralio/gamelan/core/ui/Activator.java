/*
 * Bundle activator and shared service holder for the core UI. start launches a thread that runs
 * the tray icon, waits until that icon has a shell, and then registers a tray-icon manager and the
 * preference dialog launcher as OSGi services. Synchronized set/unset methods store services in
 * static fields, and the rest of the UI reads those fields through static getters. activate hands
 * the stored logger provider to Logger. Every getter returns null until its setter has run, and
 * again after the matching unset.
 */
package com.velralio.gamelan.core.ui;

import com.velralio.gamelan.core.http.setting.HttpSettingManager;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.pluginmanager.PluginManager;
import com.velralio.gamelan.core.ui.preference.PreferenceDialogLauncher;
import com.velralio.gamelan.core.ui.preference.internal.PreferenceDialogLauncherImpl;
import com.velralio.gamelan.core.ui.tasktray.TrayIcon;
import com.velralio.gamelan.core.ui.tasktray.TrayIconManager;
import com.velralio.gamelan.core.ui.tasktray.internal.TrayIconImpl;
import com.velralio.gamelan.core.ui.tasktray.internal.TrayIconManagerImpl;
import com.velralio.gamelan.core.update.ProductUpdateService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/** プラグインのID */
	public static String PLUGIN_ID = "com.velralio.gamelan.core";

	/** 管理者モード. コマンドラインVM引数"-Dcom.ricoh.gamelan.adminMode=true"で指定時true */
	public static boolean ADMIN_MODE = Boolean.getBoolean("com.velralio.gamelan.adminMode");

	/**
	 * Set by start and returned by getContext. It stays null if start returned early on the
	 * duplicate-launch check.
	 */
	private static BundleContext context;
	
	public static BundleContext getContext() {
		return context;
	}

	/** タスクトレイアイコン表示のためのUIスレッド */
	private Thread uiThread = null;

	/** ロケーションサービス */
	private static LocationService locationService = null;

	/** 環境設定サービス */
	private static PreferenceService preferenceService = null;

	/**　自製タスクトレイアイコン */
	public static TrayIconImpl trayIcon = null;

	/** 更新サービス */
	private static ProductUpdateService updater = null;

	/** プラグイン管理 */
	private static PluginManager pluginManager = null;

	/** ロガー提供者 */
	private static LoggerProvider loggerProvider = null;

	/** HTTP接続マネージャ */
	private static HttpSettingManager httpSettingManager = null;

	public void start(BundleContext context) throws Exception {
		/* 二重起動をチェック */
		if (Boolean.getBoolean(Property.PROPERTY_DUPLICATED)) {
			// When the duplicate-launch system property is "true", nothing below runs. The
			// context, tray icon and services all stay unset.
			return;
		}
		Logger.console(this.getClass(), "start", "");
		Activator.context = context;
		// The tray icon is a Runnable driven by its own thread. registerTrayIcon polls that icon,
		// so it must be called after this thread starts.
		trayIcon = new TrayIconImpl();
		uiThread = new Thread(trayIcon);
		uiThread.start();
		/* 自製タスクトレイアイコン表示 */
		registerTrayIcon();
		/* 環境設定ダイアログランチャ */
		getContext().registerService(PreferenceDialogLauncher.class, PreferenceDialogLauncherImpl.getInstance(),
				null);
	}

	/**
	 * Blocks the starting thread, checking every 100 ms until the tray icon reports a shell. There
	 * is no time limit, and an interrupt is ignored so polling continues.
	 */
	private void registerTrayIcon() {
		/* shell生成待ち */
		while (trayIcon.getShell() == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		TrayIconManagerImpl trayIconManager = new TrayIconManagerImpl();
		// The icon is added under the key "main" before the manager is published, so anyone who
		// gets the service already finds it.
		trayIconManager.add("main", trayIcon); //$NON-NLS-1$
		getContext().registerService(TrayIconManager.class, trayIconManager, null);
	}

	/**
	 * Logs and clears the stored UI thread reference; nothing else is released in this method.
	 */
	public void stop(BundleContext context) throws Exception {
		Logger.console(this.getClass(), "stop", "");
		uiThread = null;
	}

	/**
	 * Passes the stored logger provider to Logger, so setLoggerProvider must have run first;
	 * Logger.activate calls methods on the provider it receives.
	 */
	public synchronized void activate(BundleContext context) {
		Logger.console(this.getClass(), "activate", "");
		// ロガー注入
		Logger.activate(loggerProvider);
		Logger.getLogger().info("activate", "");
	}

	/**
	 * The info line is written before Logger.deactivate clears the logger, so these two calls must
	 * stay in this order.
	 */
	public synchronized void deactivate(BundleContext context) {
		Logger.console(this.getClass(), "deactivate", "");
		Logger.getLogger().info("deactivate", "");
		Logger.deactivate();
	}

	public synchronized void setLocationService(LocationService service) {
		Activator.locationService = service;
	}

	/**
	 * Each unset clears its field only when the field still holds the same instance. An unset for
	 * a service that was already replaced keeps the newer one.
	 */
	public synchronized void unsetLocationService(LocationService service) {
		if (Activator.locationService == service)
			Activator.locationService = null;
	}

	public synchronized void setPreferenceService(PreferenceService service) {
		Activator.preferenceService = service;
	}

	public synchronized void unsetPreferenceService(PreferenceService service) {
		if (Activator.preferenceService == service)
			Activator.preferenceService = null;
	}

	public synchronized void setPluginManager(PluginManager service) {
		Activator.pluginManager  = service;
	}

	public synchronized void unsetPluginManager(PluginManager service) {
		if (Activator.pluginManager == service)
			Activator.pluginManager = null;
	}

	public synchronized void setUpdater(ProductUpdateService updater) {
		Activator.updater = updater;
	}

	public synchronized void unsetUpdater(ProductUpdateService updater) {
		if (Activator.updater == updater)
			Activator.updater = null;
	}

	public synchronized void setLoggerProvider(LoggerProvider loggerProvider) {
		Activator.loggerProvider = loggerProvider;
	}

	public synchronized void unsetLoggerProvider(LoggerProvider loggerProvider) {
		if (Activator.loggerProvider == loggerProvider)
			Activator.loggerProvider = null;
	}

	public synchronized void setHttpSettingManager(HttpSettingManager httpSettingManager) {
		Activator.httpSettingManager = httpSettingManager;
	}

	public synchronized void unsetHttpSettingManager(HttpSettingManager httpSettingManager) {
		if (Activator.httpSettingManager == httpSettingManager)
			Activator.httpSettingManager = null;
	}

	/**
	 * The static getters read the fields without synchronization and return null whenever the
	 * service is unbound.
	 */
	public static LocationService getLocationService() {
		return Activator.locationService;
	}

	public static PreferenceService getPreferenceService() {
		return Activator.preferenceService;
	}

	public static PluginManager getPluginManager() {
		return Activator.pluginManager;
	}

	public static ProductUpdateService getUpdater() {
		return Activator.updater;
	}

	public static HttpSettingManager getHttpSettingManager() {
		return Activator.httpSettingManager;
	}

	/**
	 * Returns the icon created in start, or null before start or after its early return.
	 */
	public static TrayIcon getTrayIcon() {
		return trayIcon;
	}

}
