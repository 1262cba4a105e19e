/*
 * Keeps tray icons in a HashMap keyed by name, filled through add(). Both getTrayIcon overloads
 * look up KEY_MAIN, so they return only the icon added under "main", or null if none was added.
 */
package com.velralio.gamelan.core.ui.tasktray.internal;

import com.velralio.gamelan.core.ui.tasktray.TrayIcon;
import com.velralio.gamelan.core.ui.tasktray.TrayIconManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation class of TrayIconManager interface.
 */
public class TrayIconManagerImpl implements TrayIconManager {
	public static final String KEY_MAIN = "main";
	private final Map<String, TrayIcon> trayIcons = new HashMap<String, TrayIcon>(); 
	
	@Override
	public TrayIcon getTrayIcon() {
		return getTrayIcon(KEY_MAIN);
	}

	@Override
	public TrayIcon getTrayIcon(String key) {
		// Always returns the main icon.
		return trayIcons.get(KEY_MAIN);
	}
	
	public void add(final String key, final TrayIcon trayIcon) {
		// Adding under a key that already exists replaces the earlier icon.
		trayIcons.put(key, trayIcon);
	}
}
