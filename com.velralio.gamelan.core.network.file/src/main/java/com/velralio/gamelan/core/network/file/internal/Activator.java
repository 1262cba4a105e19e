/*
 * Keeps one LoggerProvider in a static field shared by all instances, bound and unbound through
 * the setter pair, and hands out the plugin's default logger to classes such as NetworkFile.
 */
package com.velralio.gamelan.core.network.file.internal;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerProvider;

import java.io.IOException;

import org.osgi.framework.BundleContext;

/**
 * ネットワークファイルアクセス機能を追加するコアプラグイン
 * 
 */
public class Activator {
	
	private final static String PLUGIN_ID = "com.velralio.gamelan.core";

	private static LoggerProvider loggerProvider;
	
	/**
	 * 当プラグインを活性化します。
	 */
	public void activate(final BundleContext context) {
	}

	/**
	 * 当プラグインを非活性化します。
	 */
	public void deactivate(final BundleContext context) {
	}

	/**
	 * Gives null when no provider is bound or logger creation throws IOException.
	 */
	public static Logger getLogger() {
		if (loggerProvider != null) {
			try {
				return loggerProvider.getDefaultLogger(PLUGIN_ID);
			} catch (final IOException e) {
				return null;
			}
		} else {
			return null;
		}
		
	}
	
	public synchronized void setLoggerProvider(final LoggerProvider loggerProvider) {
		Activator.loggerProvider = loggerProvider;
	}

	/**
	 * Clears only when the provider being removed is the current one, so a newer binding survives.
	 */
	public synchronized void unsetLoggerProvider(final LoggerProvider loggerProvider) {
		if (loggerProvider.equals(Activator.loggerProvider)) {
			Activator.loggerProvider = null;
		}
	}
}
