/*
 * Runs an external rule-based application for the configured printers. initialize reads the
 * comma-separated printer list from preferences and shows a tray balloon when a configured printer
 * is missing from the spooler or none is present. It then starts monitoring the printers that are
 * present and gathers the paths, log levels and port that start and restart pass to the executable
 * as switch-value pairs. close calls PipeClient.close, destroys the process when that returns
 * false, and waits for it to exit.
 */
package com.velralio.gamelan.print.bindprint;

import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.ui.preference.PreferenceDialogLauncher;
import com.velralio.gamelan.core.ui.tasktray.MessageSelectionEvent;
import com.velralio.gamelan.core.ui.tasktray.MessageSelectionListener;
import com.velralio.gamelan.core.ui.tasktray.MessageSelectionResult;
import com.velralio.gamelan.core.ui.tasktray.Status;
import com.velralio.gamelan.core.ui.tasktray.TrayIcon;
import com.velralio.gamelan.core.ui.tasktray.TrayIconManager;
import com.velralio.gamelan.print.bindprint.pipe.PipeClient;
import com.velralio.gamelan.print.bindprint.ui.Messages;
import com.velralio.gamelan.print.bindprint.ui.PrintRuleWriter;
import com.velralio.gamelan.print.bindprint.ui.PrinterPreferencePage;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class AppAccessor {
	private static final String PLUGIN_ID = "com.velralio.gamelan.plugin.print.bindprint";

	private static final String APP_NAME = "RuleBasedApp";
	private static final String APP_EXT = ".exe";

	private final LocationService locationService = Activator.getLocationService();
	private final PreferenceService preferenceService = Activator.getPreferenceService();

	private final TrayIconManager trayIconManager = Activator.getTrayIconManager();
	private final TrayIcon trayIcon = trayIconManager.getTrayIcon();

	private PrinterMonitorManager printerMonitorManager = null;

	// 进程
	private Process process = null;

	/**
	 * Filled by initialize and read by start and restart; if the rule file cannot be written,
	 * initialize returns early and the fields from resourcePath onward stay null.
	 */
	String ruleFilePath = null;
	String systemDataPath = null;
	String userDataPath = null;
	String resourcePath = null;
	String exePath = null;
	String logPath = null;
	String logLevelMin = null;
	String logLevelMax = null;
	String portNumber = null;

	public void initialize() {
		Logger.getLogger().info("initialize", "");
		boolean hasError = false;

		String preferencePrinters[] = getPrinterNames(preferenceService.getPreference(PLUGIN_ID));

		// Example: configured "A,B" with only A known to the spooler gives unavailable [B] and
		// available [A], so the balloon is shown and only A is monitored; an empty configuration
		// gives neither, and the empty available list alone shows the balloon.
		String[] unavailablePrinters = SpoolerUtils.getUnavailablePrinters(preferencePrinters);
		if (unavailablePrinters.length > 0) {
			Logger.getLogger().error("initialize", "Unavailable printers exist.");
			hasError = true;
		}

		String[] availablePrinters = SpoolerUtils.getAvailablePrinters(preferencePrinters);
		if (availablePrinters.length == 0) {
			Logger.getLogger().error("initialize", "Printer unavailable.");
			hasError = true;
		}

		if (hasError) {
			showBalloon();
		}

		// Monitor
		printerMonitorManager = new PrinterMonitorManager();
		// Monitoring starts even after an error, covering only the printers the spooler knows.
		printerMonitorManager.start(availablePrinters);

		// location
		systemDataPath = locationService.getDataPath("SYSTEM_DATA", PLUGIN_ID);
		userDataPath = locationService.getDataPath("USER_DATA", PLUGIN_ID);
		PrintRuleWriter writer = new PrintRuleWriter();
		ruleFilePath = writer.writeRuleFile();
		if (ruleFilePath == null) {
			Logger.getLogger().error("initialize", "Failed to create rule file.");
			return;
		}
		Logger.getLogger().info("initialize", "Rule File Path: " + ruleFilePath);

		resourcePath = locationService.getPluginsPath(PLUGIN_ID);
		// The plugin directory holds the executable and is also the working directory of the
		// process.
		exePath = resourcePath + "/" + APP_NAME + APP_EXT;

		logPath = locationService.getLogPath(PLUGIN_ID);

		logLevelMin = "DEBUG";
		logLevelMax = "ERROR";

		portNumber = System.getProperty("org.osgi.service.http.port");
	}

	public void start() throws Exception {
		Logger.getLogger().info("start", "");
		ProcessBuilder pb = new ProcessBuilder(exePath, "/I", PLUGIN_ID, "/R", ruleFilePath, "/S",
				systemDataPath, "/U", userDataPath, "/L", logPath, "/N", logLevelMin, "/X", logLevelMax, "/P",
				portNumber, "/D", Messages.getString("productName"));
		pb.directory(new File(resourcePath));

		// Exe Start
		try {
			// On IOException the failure is only logged and process keeps its previous value,
			// which is null on a first start.
			process = pb.start();

		} catch (IOException e) {
			Logger.getLogger().error("start", "", e);
		}

	}

	public void restart() throws Exception {
		Logger.getLogger().info("restart", "");
		// The previous process is stopped and waited for before the relaunch, whose arguments
		// differ from start only by the extra /A 1 pair.
		close();

		ProcessBuilder pb = new ProcessBuilder(exePath, "/I", PLUGIN_ID, "/R", ruleFilePath, "/S",
				systemDataPath, "/U", userDataPath, "/L", logPath, "/N", logLevelMin, "/X", logLevelMax, "/P",
				portNumber, "/D", Messages.getString("productName"), "/A", "1");
		pb.directory(new File(resourcePath));
		// Exe Start
		try {
			process = pb.start();

		} catch (IOException e) {
			Logger.getLogger().error("restart", "IOException has occurred.", e);
		}

	}

	public void close() {
		Logger.getLogger().info("close", "");
		if (process != null) {

			// 正常停止不了时硬停止
			if (!new PipeClient().close()) {
				Logger.getLogger().error("close", "Pipe Close Error.");

				destroy();
			}
			try {
				// Blocks until the process exits; if interrupted, process stays set and the
				// destroy below ends it.
				process.waitFor();
				process = null;
			} catch (InterruptedException e) {
				Logger.getLogger().error("close", "InterruptedException has occurred.", e);
			}
		}

		// Does nothing after a successful wait, since process is then null.
		destroy();
	}

	public void destroy() {
		// 停止应用程序
		if (process != null) {
			process.destroy();
		}
	}

	public PrinterMonitorManager getPrinterMonitorManager() {
		return printerMonitorManager;
	}

	private void showBalloon() {
		String message = Messages.getString("PrinterPreferencePage.message.printerNotDetected");
		String clickToCheckPrinter = Messages.getString("message.clickToCheckPrinter");

		trayIcon.showBalloon(message, clickToCheckPrinter, Status.ERROR, true, new MessageSelectionListener() {

			public MessageSelectionResult eventSelected(MessageSelectionEvent event) {
				// The launcher is looked up when the balloon is clicked, so whichever one is set
				// at that moment is used.
				getPreferenceDialogLauncher().launch(PrinterPreferencePage.class.getName());
				return new MessageSelectionResult();
			}

		});
	}

	/**
	 * 指定されたプロパティからプリンタ名のリストを取得します。.
	 *
	 * @param prop 設定情報のプロパティ
	 * @return リストから取得したプリンタの配列
	 */
	private String[] getPrinterNames(Map<String, String> prop) {

		String printerList = prop.get(PLUGIN_ID + ".printer");
		if (printerList == null) {
			return new String[] {};
		}

		// Names are not trimmed, so "A, B" yields "A" and " B", and the second one matches only a
		// spooler name with the same leading space.
		return printerList.split(",");
	}

	private PreferenceDialogLauncher getPreferenceDialogLauncher() {
		return Activator.getPreferenceDialogLauncher();
	}

}
