/*
 * Builds the tray icon's right-click menu from scratch on every show() call and disposes the
 * previous one. Items are added in a fixed order: plug-in menu items grouped by their extension id
 * (each group followed by a separator), Preferences, a separator, Version, another separator, and
 * Exit. The plug-in items come from the Eclipse extension registry through createExtendedMenuMap.
 * The About dialog is held in a field rather than in the menu, so it outlives menu rebuilds. Exit
 * asks for confirmation and then closes the parent shell.
 */
package com.velralio.gamelan.core.ui.tasktray.internal;

import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.about.AboutDialog;
import com.velralio.gamelan.core.ui.preference.internal.PreferenceDialogLauncherImpl;
import com.velralio.gamelan.core.ui.tasktray.ExtendedMenu;
import com.velralio.gamelan.core.ui.util.ResourceManager;
import com.velralio.gamelan.core.update.Product;
import com.velralio.gamelan.core.update.ProductManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Popup menu on task tray icon.
 */
public class PopupMenu {
	/**
	 * Owner of every menu built here and parent for the confirm and About dialogs.
	 */
	private Shell parentShell = null;
	/**
	 * Latest menu built, kept only so the next show() can dispose it before building a new one.
	 */
	private Menu menu = null;
	/**
	 * Kept across menu rebuilds so that choosing Version again brings the existing dialog to the
	 * front instead of opening a second one.
	 */
	private AboutDialog aboutDialog = null;

	/**
	 * Constructor.
	 * 
	 * @param parentShell
	 *            parent shell
	 */
	public PopupMenu(final Shell parentShell) {
		this.parentShell = parentShell;
	}

	/**
	 * Show the popup menu.
	 */
	public void show() {
		// Without this, each right-click would leave another undisposed menu attached to the
		// shell.
		if (menu != null) {
			menu.dispose();
		}
		menu = new Menu(parentShell, SWT.POP_UP);

		// Extended menu.
		addExtendedMenu(parentShell, menu);

		// MenuPreferences.
		addMenuPreferences(parentShell, menu);

		// Separator.
		addSeparator(parentShell, menu);

		// MenuVersion.
		addMenuVersion(parentShell, menu);

		// Separator.
		addSeparator(parentShell, menu);

		// MenuExit.
		addMenuExit(parentShell, menu);

		// Shown only after all items exist, so the menu never appears half-built.
		menu.setVisible(true);
	}

	/**
	 * Add Exit menu to given menu.
	 * 
	 * @param shell
	 *            parent shell
	 * @param menu
	 *            parent menu
	 */
	private void addMenuExit(Shell shell, Menu menu) {
		final MenuItem menuExit = new MenuItem(menu, SWT.PUSH);
		menuExit.setText(Messages.getString("PopupMenu.exit"));
		menuExit.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event event) {

				String productName = Messages.getString("productName");
				// The message ends with one " - name\r\n" line per installed product, so two
				// products add two listed lines below the question.
				String message = Messages.getString("PopupMenu.message.exit", productName) + "\r\n\r\n";
				String installPath = Activator.getLocationService().getInstallPath();
				for (Product p : ProductManager.getInstalled(installPath)) {
					message += " - " + p.getName() + "\r\n";
				}

				// openConfirm returns false on Cancel, in which case the application keeps
				// running.
				if (MessageDialog.openConfirm(shell, productName, message)) {
					// The shell's dispose listener (TrayIconImpl) stops the framework.
					shell.close();
				}
			}
		});
		// Checked when the menu is built rather than when the item is clicked; because show()
		// rebuilds the menu each time, the state is read fresh on every right-click.
		if (PreferenceDialogLauncherImpl.getInstance().isLaunched()) {
			menuExit.setEnabled(false);
		}
	}

	/**
	 * Add extended menu to given menu.
	 * 
	 * @param shell
	 *            parent shell
	 * @param menu
	 *            parent menu
	 */
	private void addExtendedMenu(Shell shell, Menu menu) {
		// A HashMap, so the order of groups across ids is not fixed, while items inside a group
		// keep registry order.
		Map<String, List<ExtendedMenu>> extendedMenuMap = createExtendedMenuMap();
		// One separator follows each id group, even if every item in that group was skipped for a
		// null title.
		for (Entry<String, List<ExtendedMenu>> entry : extendedMenuMap.entrySet()) {
			for (ExtendedMenu extendedMenu : entry.getValue()) {
				// Created before the title is known, which is why a null title must dispose it
				// again.
				MenuItem extendedMenuItem = new MenuItem(menu, SWT.PUSH);
				try {
					String title = extendedMenu.getTitle();
					if (null == title) {
						extendedMenuItem.dispose();
						continue;
					}
					extendedMenuItem.setText(title);
					Image image = extendedMenu.getImage();
					if (null != image) {
						extendedMenuItem.setImage(image);
					}
					Listener listener = extendedMenu.getListener();
					if (null != listener) {
						extendedMenuItem.addListener(SWT.Selection, listener);
					}
				} catch (Exception e) {
					Logger.getLogger().error("addExtendedMenu", "Exception has occurred.", e);
				}
			}

			// Separator.
			addSeparator(shell, menu);
		}
	}

	/**
	 * Add preference menu to given menu.
	 * 
	 * @param shell
	 *            parent shell
	 * @param menu
	 *            parent menu
	 */
	private void addMenuPreferences(Shell shell, Menu menu) {
		MenuItem menuPreferences = new MenuItem(menu, SWT.PUSH);
		menuPreferences.setText(Messages.getString("preferences"));
		menuPreferences.setImage(ResourceManager.getImage("images/Menu_Set.png")); // Preference.
		menuPreferences.addListener(SWT.Selection, new Listener() {

			public void handleEvent(final Event event) {
				synchronized (event) {
					PreferenceDialogLauncherImpl.getInstance().launch();
				}
			}
		});
	}

	/**
	 * Add version menu to given menu.
	 * 
	 * @param shell
	 *            parent shell
	 * @param menu
	 *            parent menu
	 */
	private void addMenuVersion(Shell shell, Menu menu) {
		MenuItem menuVersion = new MenuItem(menu, SWT.PUSH);
		menuVersion.setText(Messages.getString("PopupMenu.version"));
		menuVersion.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event event) {
				if ((aboutDialog != null) && (aboutDialog.getShell() != null)) {
					aboutDialog.getShell().forceActive();
				} else {
					aboutDialog = new AboutDialog(shell);
					aboutDialog.open();
				}
			}
		});
	}

	/**
	 * Add separator to given menu.
	 * 
	 * @param shell
	 *            parent shell
	 * @param menu
	 *            parent menu
	 */
	private void addSeparator(Shell shell, Menu menu) {
		// The shell argument is unused; a separator needs no text or listener.
		new MenuItem(menu, SWT.SEPARATOR);
	}

	/**
	 * Create the map that collects extended menus.
	 * 
	 * @return the map that registers included extended menus
	 */
	private Map<String, List<ExtendedMenu>> createExtendedMenuMap() {
		// Example: elements with ids a, b, a give {a=[m1, m3], b=[m2]}; an element without an id
		// is grouped under the null key, which HashMap allows.
		Map<String, List<ExtendedMenu>> extendedMenuMap = new HashMap<String, List<ExtendedMenu>>();
		final IExtensionRegistry reg = Platform.getExtensionRegistry();
		final String extensionPointId = "com.velralio.gamelan.core.ui.extension.ExtendedMenus";
		IConfigurationElement[] configElements = reg.getConfigurationElementsFor(extensionPointId);

		if (configElements != null) {
			for (IConfigurationElement element : configElements) {
				try {
					// Instantiates the class named in the element's "class" attribute; objects
					// that are not ExtendedMenu are silently ignored.
					Object ext = element.createExecutableExtension("class");
					if (ext instanceof ExtendedMenu) {
						ExtendedMenu extendedMenu = (ExtendedMenu) ext;
						String id = element.getAttribute("id");
						List<ExtendedMenu> extendedMenuList = null;
						if (extendedMenuMap.containsKey(id)) {
							extendedMenuList = extendedMenuMap.get(id);
						} else {
							extendedMenuList = new ArrayList<ExtendedMenu>();
						}
						extendedMenuList.add(extendedMenu);
						// Needed for a new list; for an existing id it puts back the same list.
						extendedMenuMap.put(id, extendedMenuList);
					}
				} catch (CoreException e) {
					// A failing contribution is skipped and the remaining elements are still
					// processed.
					e.printStackTrace();
				}
			}
		}
		return extendedMenuMap;
	}
}
