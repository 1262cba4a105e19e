/*
 * Opens a MessageCenter popup for the given tray icon and message manager on the default Display's
 * UI thread, with a hidden parent shell made just for it. Dialog blocks in open() until it closes,
 * so the runnable closes that shell afterwards.
 */
package com.velralio.gamelan.core.ui.tasktray.internal;

import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.tasktray.TrayIcon;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MessageCenterLauncher {
    public void launch(final Point initialLocation, final TrayIcon trayIcon,
            final InformationManager informationManager) {
        Logger.getLogger().info("launch", "");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Display d = Display.getDefault();
                Shell parentShell = new Shell(d);
                try {
                    MessageCenter dialog = new MessageCenter(
                            parentShell, initialLocation, trayIcon,
                            informationManager);
                    dialog.open();
                } catch (Exception e) {
                    Logger.getLogger().error("run", "Exception has occurred.", e);
                }

                if (!parentShell.isDisposed()) {
                    parentShell.close();
                }
            }
        };

        // GTK は 1 プロセスに Display 1 つ: トレイの Display で開く
        Display.getDefault().asyncExec(r);
    }
}
