/*
 * Runs the SWT UI thread for the tray icon. run() creates the Display, a hidden shell and the tray
 * item, then loops on events until the shell is disposed; that disposal shuts down the OSGi
 * framework and exits the process on another thread. Left-click opens the message center and
 * right-click shows a PopupMenu. The public TrayIcon methods may be called from other threads:
 * they pass widget work to the UI thread with asyncExec, so they rely on run() having created the
 * shell. Balloons with ERROR, WARNING or INFO status are recorded in an InformationManager, which
 * drives the tooltip count and the icon image; clicking a balloon removes its entry.
 */
package com.velralio.gamelan.core.ui.tasktray.internal;

import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.tasktray.MessageSelectionEvent;
import com.velralio.gamelan.core.ui.tasktray.MessageSelectionListener;
import com.velralio.gamelan.core.ui.tasktray.Status;
import com.velralio.gamelan.core.ui.tasktray.TrayIcon;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

/**
 * task tray icon.
 */
public class TrayIconImpl implements Runnable, TrayIcon {
	/**
	 * Lets the anonymous listeners pass this instance on, since this inside them would be the
	 * listener itself.
	 */
	protected TrayIcon trayIcon = this;
	/**
	 * Created on the first right-click and reused, so its About dialog state persists between
	 * menus.
	 */
	private PopupMenu popupMenu = null;
	/**
	 * Never made visible; it parents menus, balloons and dialogs, and its disposal ends the event
	 * loop.
	 */
	private Shell shell = null;
	private TrayItem trayItem = null;
	
	/**
	 * Within this class it is changed only inside UI-thread runnables and listeners, so update()
	 * reads it on the same thread that changes it.
	 */
	private final InformationManager informationManager = new InformationManager();

	@Override
	public void run() {
		// Creating the Display here makes the thread running run() the UI thread, and all widget
		// access must happen on it.
		Display display = new Display();

		shell = new Shell(display);

		// Show the Tray icon.
		Tray tray = display.getSystemTray();
		trayItem = new TrayItem(tray, SWT.NONE);
		// Same text that update() sets when the manager holds no messages.
		trayItem.setToolTipText(Messages.getString("productName") + "\r\n" + Messages.getString("MessageCenter.noMessages"));
		trayItem.setImage(ResourceManager.getImage("images/Tsk_Nomal.png"));

		// Open the message center at the cursor when the icon is selected.
		trayItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				MessageCenterLauncher launcher = new MessageCenterLauncher();
				// The cursor location at the moment of the click is passed as the position for the
				// message center.
				launcher.launch(shell.getDisplay().getCursorLocation(), trayIcon, informationManager);
			}
		});

		// Catch MenuDetectEvent (Right click event) with listener.
		trayItem.addMenuDetectListener(new MenuDetectListener() {
			public void menuDetected(final MenuDetectEvent e) {
				if (popupMenu == null) {
					popupMenu = new PopupMenu(shell);
				}

				popupMenu.show();
			}
		});

		// reload icons
		JFaceResources.getImageRegistry().remove("dialog_message_error_image");
		JFaceResources.getImageRegistry().put("dialog_message_error_image", ResourceManager.getImage("images/M_Err_s.png"));
		JFaceResources.getImageRegistry().remove("dialog_messasge_info_image");
		JFaceResources.getImageRegistry().put("dialog_messasge_info_image", ResourceManager.getImage("images/M_Info_s.png"));
		JFaceResources.getImageRegistry().remove("dialog_messasge_warning_image");
		JFaceResources.getImageRegistry().put("dialog_messasge_warning_image", ResourceManager.getImage("images/M_Warn_s.png"));

		// Register shell dispose listener.
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				Logger.getLogger().info("Catch SWT.Dispose.");
				// Stop the OSGi framework when shell is disposed.

				// Stop the framework on another thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						stopFramework();
					}
				}).start();
			}
		});

		try {
			// Ends when the shell is disposed, for example after Exit in the popup menu closes it.
			while ((shell.isDisposed() == false)) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			// Catch exception and quit program.
			return;
		} finally {
			// Runs whether the loop ended normally or through an exception, releasing images
			// before the display that owns them.
			ResourceManager.dispose();
			display.dispose();
		}
	}

	/**
	 * Stop the OSGi framework. System.exit() is mandatory shutdown.
	 */
	private void stopFramework() {
		try {
			EclipseStarter.shutdown(); // Stop the framework.
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Placed in finally so the process ends even if the framework shutdown throws.
			System.exit(0);
		}
	}

	/**
	 * Return true if the task tray icon should show message.
	 * 
	 * @param status
	 *            message status
	 * @param messageCenterLevel
	 *            message center level
	 * @return true if the task tray icon should show message
	 */
	private boolean needShow(final Status status, final String messageCenterLevel) {
		// Example: at level WARNING, an INFO status gives false and ERROR gives true; a null or
		// unrecognized level reaches the last branch and shows everything.
		if (Property.VALUE_MESSAGE_CENTER_LEVEL_INFO.equals(messageCenterLevel)) {
			// Info : always show
			return true;
		} else if (Property.VALUE_MESSAGE_CENTER_LEVEL_WARNING.equals(messageCenterLevel)) {
			// Warning : show only if status is warning or error
			if ((status == Status.ERROR) || (status == Status.WARNING)) {
				return true;
			}
		} else if (Property.VALUE_MESSAGE_CENTER_LEVEL_ERROR.equals(messageCenterLevel)) {
			// Error : show only if status is error
			if (status == Status.ERROR) {
				return true;
			}
		} else {
			// Unknown level, always show
			return true;
		}

		return false;
	}
	
	private boolean registerMessage(final Status status) {
		// Only these three statuses are recorded in the message center; a balloon with any other
		// status, including null, is shown but not counted.
		return ((status == Status.ERROR) || (status == Status.WARNING) || (status == Status.INFO));
	}

	@Override
	public void showBalloon(final String title, final String body, final Status status, final boolean autoHide,
			final MessageSelectionListener messageSelectionListener) {
		Logger.getLogger().info("showBalloon", "");
		
		// An empty title is accepted because getText supplies a default, but an empty body is
		// rejected.
		if (title == null) {
			Logger.getLogger().info("showBalloon", "title cannot be null.");
			return;
		}
		if (body == null) {
			Logger.getLogger().info("showBalloon", "body cannot be null.");
			return;
		}
		if (body.isEmpty()) {
			Logger.getLogger().info("showBalloon", "body cannot be empty.");
			return;
		}
		

		// Get message center level
		PreferenceService ps = Activator.getPreferenceService();
		if (ps == null) {
			Logger.getLogger().error("showBalloon", "preferenceService cannot be null.");
			return;
		}
		// Defaults to the INFO level, so every balloon is shown when the preference is unset.
		String messageCenterLevel = ps.getValue(PlatformConsts.PLUGIN_ID, Property.PROPERTY_MESSAGE_CENTER_LEVEL,
				Property.VALUE_MESSAGE_CENTER_LEVEL_INFO);

		// Show error according to preference "message center level"
		if (!needShow(status, messageCenterLevel)) {
			Logger.getLogger().info("showBalloon", "Not needed to show.");
			return;
		}

		// Show the balloon.
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {

				// Only one balloon is kept per tray item: the previous one is disposed before its
				// replacement is attached.
				if (trayItem.getToolTip() != null) {
					trayItem.getToolTip().dispose();
				}
				final ToolTip tip = new ToolTip(shell, getStyle(status));
				String text = getText(title, status);
				tip.setText(text);
				tip.setMessage(body);
				tip.setAutoHide(autoHide);
				trayItem.setToolTip(tip);

				tip.setVisible(true);
				
				if (registerMessage(status) == true) {
					// Stored with the computed title, so a balloon given an empty title appears in
					// the message center under its default label.
					final Information info = new Information();
					info.setStatus(status);
					info.setMessage(body);
					info.setMessageSelectionListener(messageSelectionListener);
					info.setTitle(text);
					informationManager.add(info);
					// update() queues another runnable, so the tooltip and icon refresh runs after
					// this one finishes.
					update();
					tip.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(final SelectionEvent e) {
							// Clicking the balloon counts as handling the message, so it leaves
							// the count before the caller's listener is notified.
							informationManager.remove(info);
							update();
							if (messageSelectionListener != null) {
								messageSelectionListener.eventSelected(new MessageSelectionEvent());
							}
						}
					});
				} else {
					tip.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(final SelectionEvent e) {
							if (messageSelectionListener != null) {
								messageSelectionListener.eventSelected(new MessageSelectionEvent());
							}
						}
					});
				}
			}// run ends.
		});
	}// showBalloon ends.

	@Override
	public Shell getShell() {
		return this.shell;
	}

	@Override
	public void setToolTipText(final String text) {
		// A later update() replaces this text with the message-count tooltip.
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				trayItem.setToolTipText(text);
			}
		});
	}

	@Override
	public void setImage(final Image image) {
		// A null image is ignored and the current icon stays.
		if (null != image) {
			shell.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					trayItem.setImage(image);
				}
			});
		}
	}
	
	@Override
	public void update() {
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				
				if (!informationManager.has()) {
					trayItem.setToolTipText(
						Messages.getString("productName") + "\r\n" + Messages.getString("MessageCenter.noMessages"));
				} else {
					// Example: with two stored messages, the second line is the
					// "MessageCenter.messages" text formatted with "2".
					trayItem.setToolTipText(
							Messages.getString("productName") + "\r\n" + Messages.getString("MessageCenter.messages", Integer.toString(informationManager.getCount())));
				}
				
				updateImage();
			}
		});
	}

	/**
	 * Like the other setters, it must run after run() has created the shell, because it goes
	 * through the shell's display.
	 */
	public void setVisible(final boolean isVisible) {
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				trayItem.setVisible(isVisible);
			}
		});
	}

	public class StartLevelListener implements FrameworkListener {
		boolean done = false;

		public void frameworkEvent(FrameworkEvent event) {
			// done becomes true on the first STARTLEVEL_CHANGED event, whatever the new level is,
			// and never resets.
			if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
				done = true;
				Logger.getLogger().info("StartLevel changed to 0");
			}
		}

		public boolean done() {
			return done;
		}
	}

	private int getStyle(Status status) {
		int style;
		// Example: ERROR gives BALLOON | ICON_ERROR, and a null or other status gives a plain
		// BALLOON with no icon.
		if (Status.ERROR == status) {
			style = SWT.BALLOON | SWT.ICON_ERROR;
		} else if (Status.WARNING == status) {
			style = SWT.BALLOON | SWT.ICON_WARNING;
		} else if (Status.INFO == status) {
			style = SWT.BALLOON | SWT.ICON_INFORMATION;
		} else {
			style = SWT.BALLOON;
		}
		return style;
	}
	
	private String getText(final String title, final Status status) {
		String text;
		// title is non-null here because showBalloon returns early on null; an empty title maps
		// ERROR to "error", WARNING to "warning", and any other status to "information".
		if (title.isEmpty()) {
			if (Status.ERROR == status) {
				text = Messages.getString("error");
			} else if (Status.WARNING == status) {
				text = Messages.getString("warning");
			} else {
				text = Messages.getString("information");
			}
		} else {
			text = title;
		}
		return text;
	}
	
	private void updateImage() {
		// A null status from the manager falls back to the normal icon, as do statuses other than
		// the three listed.
		Status status = informationManager.getStatus();
		
		if (status == null) {
			trayItem.setImage(ResourceManager.getImage("images/Tsk_Nomal.png"));
		} else if (status == Status.ERROR) {
			trayItem.setImage(ResourceManager.getImage("images/Tsk_Err.png"));
		} else if (status == Status.WARNING) {
			trayItem.setImage(ResourceManager.getImage("images/Tsk_Warn.png"));
		} else if (status == Status.INFO) {
			trayItem.setImage(ResourceManager.getImage("images/Tsk_Info.png"));
		} else {
			trayItem.setImage(ResourceManager.getImage("images/Tsk_Nomal.png"));
		}
	}
}
