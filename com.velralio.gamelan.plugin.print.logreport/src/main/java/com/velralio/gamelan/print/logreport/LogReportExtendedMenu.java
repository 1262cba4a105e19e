/*
 * Adds a tray menu entry whose title comes from Messages and whose icon is loaded through this
 * plugin's class loader. Selecting the entry queues work on the UI thread. That work reads the
 * current user's print statistics through LogReportAccumulator and opens a ReportWindow on a
 * parent shell that is not opened here. A database error shows a warning dialog and stops before
 * the usage log entry and the window. All of this depends on the services that Activator holds
 * statically.
 */
package com.velralio.gamelan.print.logreport;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.ui.tasktray.ExtendedMenu;
import com.velralio.gamelan.core.ui.util.ResourceManager;
import com.velralio.gamelan.print.logreport.data.LogReportAccumulator;
import com.velralio.gamelan.print.logreport.data.LogReportData;
import com.velralio.gamelan.print.logreport.gui.ReportWindow;

import java.io.IOException;
import java.sql.SQLException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * タスクトレイメニュー拡張クラス
 * 
 */
public class LogReportExtendedMenu implements ExtendedMenu {
    /**
     * 拡張メニュー名称を返却する。
     * 
     * @return メニュー名称
     */
    @Override
    public String getTitle() {
        return Messages.getString("popupmenu.title");
    }

    /**
     * 拡張メニューアイコンを返却する。
     * 
     * @return イメージリソース
     */
    @Override
    public Image getImage() {
        // Passing this class's loader makes the image lookup use this plugin's own resources.
        return ResourceManager.getImage(this.getClass().getClassLoader(), "images\\Menu_Log.png");
    }

    /**
     * 拡張メニュー選択時のリスナーを返却する。
     * 
     * @return リスナー
     * 
     * トレイの Display 上でレポートウィンドウを表示する。
     */
    @Override
    public Listener getListener() {
        return new Listener() {

            @Override
            public void handleEvent(final Event event) {

                // asyncExec runs the body later on the display's UI thread, so handleEvent returns
                // at once and all widget work happens on that thread.
                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        
                        Logger logger = null;
                        LoggerProvider loggerProvider = Activator.getLoggerProvider();
                        // Falls back to getLogger when the default logger cannot be opened; the
                        // logger is only used if loading the data fails.
                        try {
                            logger = loggerProvider.getDefaultLogger(Activator.PLUGIN_ID);
                        } catch (IOException e) {
                            logger = loggerProvider.getLogger(Activator.PLUGIN_ID);
                        }
                        
                        Display disp = Display.getDefault();
                        // This shell only parents the warning dialog and the report window, and it
                        // is closed afterwards.
                        final Shell shell = new Shell(disp, SWT.TITLE);
                        LogReportAccumulator acc = new LogReportAccumulator(
                                Activator.getDBManager());
                        LogReportData data = new LogReportData();
                        
                        try {
                            // Runs all twelve period aggregates and the recent-job query on one
                            // connection.
                            data = acc.getLogReportData();
                        } catch (SQLException e) {
                            // Fail
                            MessageDialog.openWarning(shell,
                                    Messages.getString("window.title"),
                                    Messages.getString("message.dberror"));
                            // openWarning is modal, so logging and closing the shell happen after
                            // the user dismisses the dialog.
                            logger.error("getLogReportData Failed.", e);
                            shell.close();
                            return;
                        }
                        
                        // レポートウィンドウを表示
                        // UsageLog出力 open Window を出力
                        loggerProvider.getUsageLogger().write(
                                Activator.PLUGIN_ID, "PrintLogReport", null);
                        
                        // When open returns, the parent shell is closed unless it is already
                        // disposed.
                        new ReportWindow(shell, data,
                                Activator.getLocationService()).open();

                        if (!shell.isDisposed()) {
                            shell.close();
                        }
                    }
                });
            }
        };
    }
}
