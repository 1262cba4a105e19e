/*
 * Holds the platform services given to the plugin, and starts its logging and its spooler service.
 * The set and unset methods store the location, logger-provider and preference services in static
 * fields, and static getters expose them to other classes such as the printer editor and the
 * spooler implementation. activate turns on the Logger with the stored provider and registers a
 * new SpoolerUtilityServiceImpl under the SpoolerUtilityService interface. deactivate shuts the
 * Logger down. start and stop are empty, so the setters must run before activate.
 */
package com.velralio.gamelan.print.util;

import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.print.util.spooler.SpoolerUtilityService;
import com.velralio.gamelan.print.util.spooler.internal.SpoolerUtilityServiceImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * プラグインのアクティベータークラスです。<br/>
 *
 * 本プラグインのサービスを登録します。<br/>
 */
public class Activator implements BundleActivator {

    /**
     * プラグインID
     */
    public static final String PLUGIN_ID = "com.velralio.gamelan.plugin.print.common"; //$NON-NLS-1$

    /**
     * Location service, read by the spooler implementation's static initializer to find its native
     * library.
     */
    private static LocationService locationService = null;

    /**
     * ロガープロバイダです。
     */
    private static LoggerProvider loggerProvider = null;

    /**
     * プリファレンスサービスです。
     */
    private static PreferenceService preferenceService = null;

    /**
    * {@inheritDoc}
    */
    @Override
    public void start(BundleContext context) throws Exception {
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void stop(BundleContext context) throws Exception {
    }

    /**
     * 本プラグインを有効化します。
     *
     * @param context バンドルコンテキスト
     */
    public synchronized void activate(BundleContext context) {

        // Writes to the console before Logger.activate runs, because no logger exists yet.
        // Logger.activate dereferences loggerProvider, so setLoggerProvider must have run first.
        Logger.console(getClass(), "activate", "");

        // ロガー初期化
        Logger.activate(loggerProvider, PLUGIN_ID);
        Logger.getLogger().info("activate", "");

        // サービスの登録
        SpoolerUtilityServiceImpl spoolerUtilityService = new SpoolerUtilityServiceImpl();
        // Creating the implementation first initializes its class, which reads
        // getLocationService(), so the location service must already be set. The service is
        // registered with no properties.
        context.registerService(SpoolerUtilityService.class, spoolerUtilityService, null);

    }

    /**
     * 本プラグインを無効化します。
     *
     * @param context バンドルコンテキスト
     */
    public synchronized void deactivate(BundleContext context) {

        // Both messages go out before Logger.deactivate, because after it getLogger() returns
        // null.
        Logger.console(getClass(), "deactivate", "");
        Logger.getLogger().info("deactivate", "");

        // ロガー廃止
        Logger.deactivate();

    }

    /**
     * ロケーションサービスを返します。
     *
     * @return ロケーションサービス
     */
    public static LocationService getLocationService() {
        // Returns null until setLocationService runs, and again after unsetLocationService.
        return locationService;
    }

    /**
     * ロガープロバイダを返します。
     *
     * @return ロガープロバイダ
     */
    public static LoggerProvider getLoggerProvider() {
        return loggerProvider;
    }

    /**
     * プリファレンスサービスを返します。
     *
     * @return プリファレンスサービス
     */
    public static PreferenceService getPreferenceService() {
        return preferenceService;
    }

    /**
     * ロケーションサービスを設定します。
     *
     * @param locationService ロケーションサービス
     */
    public void setLocationService(LocationService locationService) {
        Activator.locationService = locationService;
    }

    /**
     * ロケーションサービスを解除します。
     *
     * @param locationService ロケーションサービス
     */
    public void unsetLocationService(LocationService locationService) {
        // Ignores its argument and clears the field, whichever instance is passed.
        Activator.locationService = null;
    }

    /**
     * ロガープロバイダを設定します。
     *
     * @param loggerProvider ロガープロバイダ
     */
    public synchronized void setLoggerProvider(LoggerProvider loggerProvider) {
        Activator.loggerProvider = loggerProvider;
    }

    /**
     * ロガープロバイダを解除します。
     *
     * @param loggerProvider ロガープロバイダ
     */
    public synchronized void unsetLoggerProvider(LoggerProvider loggerProvider) {
        // After this, a later activate would fail inside Logger.activate unless a new provider is
        // set first.
        Activator.loggerProvider = null;
    }

    /**
     * プリファレンスサービスを設定します。
     *
     * @param preferenceService プリファレンスサービス
     */
    public synchronized void setPreferenceService(PreferenceService preferenceService) {
        Activator.preferenceService = preferenceService;
    }

    /**
     * プリファレンスサービスを解除します。
     *
     * @param preferenceService プリファレンスサービス
     */
    public synchronized void unsetPreferenceService(PreferenceService preferenceService) {
        Activator.preferenceService = null;
    }

}
