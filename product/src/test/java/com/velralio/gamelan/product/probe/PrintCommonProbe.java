/*
 * Test bundle activator that waits on a separate thread for the spooler service and writes what
 * its methods return to probe.txt in the install path. It also calls the network utility and
 * builds two printer editors on the UI thread. Each result is a key=value line, and "done" is
 * written last, after the UI work has finished.
 */
package com.velralio.gamelan.product.probe;

import com.velralio.gamelan.core.util.win32.net.NetworkUtils;
import com.velralio.gamelan.print.util.Activator;
import com.velralio.gamelan.print.util.preference.CommonPrinterEditor;
import com.velralio.gamelan.print.util.spooler.EndJobCallback;
import com.velralio.gamelan.print.util.spooler.SpoolerUtilityService;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * テスト用バンドル (PrintCommonIT が起動中のプログラムに入れる): 019 が登録した SpoolerUtilityService、
 * 013 NetworkUtils、019 CommonPrinterEditor を呼び、結果を key=value でインストール先の probe.txt に書く。
 */
public class PrintCommonProbe implements BundleActivator {

	private PrintWriter out;
	/**
	 * Holds the job callbacks so they stay referenced after trackJobStatus has been called.
	 */
	private final List<EndJobCallback> callbacks = new ArrayList<>();

	private synchronized void put(String key, Object value) {
		// Spaces in keys are escaped with a backslash so names like "Printer A" stay whole keys in
		// properties syntax.
		out.println(key.replace(" ", "\\ ") + "=" + value);
	}

	@Override
	public void start(BundleContext context) throws IOException {
		out = new PrintWriter(new FileWriter(System.getProperty("com.velralio.gamelan.installPath") + "/probe.txt"), true);
		ServiceTracker<SpoolerUtilityService, SpoolerUtilityService> tracker = new ServiceTracker<>(context, SpoolerUtilityService.class, null);
		tracker.open();
		new Thread(() -> {
			try {
				// waitForService returns null after 60000 ms without a service. run then fails,
				// and the failure is written as an error line.
				run(tracker.waitForService(60000));
			} catch (Exception e) {
				put("error", e);
			}
		}).start();
	}

	private void run(SpoolerUtilityService spooler) {
		String[] names = spooler.getPrinterNames();
		put("names", String.join(",", names));
		for (String name : new String[] { "Printer A", "USB Printer", "Unknown" }) {
			// One line per printer, "Unknown" included: host address, port name, driver type and
			// job count, separated by |.
			put(name, spooler.getHostAddress(name) + "|" + spooler.getPortName(name) + "|" + spooler.getDriverType(name)
					+ "|" + spooler.getJobCount(name));
		}
		for (int job : new int[] { 7, 99 }) {
			// Each callback writes ended.<job> with the end code and the page count when the
			// spooler reports the job finished.
			EndJobCallback callback = (code, pages) -> put("ended." + job, code + " " + pages);
			callbacks.add(callback);
			spooler.trackJobStatus("Printer A", job, callback);
		}
		put("localhost", NetworkUtils.getHostAddress("localhost"));
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell();
			// Row 0 is the "select printer" entry with an empty value. Each printer follows as a
			// label/value pair, so there are names.length + 1 rows.
			String[][] entries = new String[names.length + 1][];
			entries[0] = new String[] { CommonPrinterEditor.MESSAGE_SELECT_PRINTER, "" };
			for (int i = 0; i < names.length; i++) {
				entries[i + 1] = new String[] { names[i], names[i] };
			}
			for (String key : new String[] { "gone.printer", "kept.printer" }) {
				// Two editors with different preference keys, each initialised with the current
				// printer names. Each records its combo items and any visible warning text.
				CommonPrinterEditor editor = new CommonPrinterEditor(key, "Printer", entries, shell);
				editor.initialize(Activator.PLUGIN_ID, Arrays.asList(names));
				shell.open();
				put(key, String.join(",", editor.getCombo().getItems()) + "|"
						+ (editor.getControlDecoration().isVisible() ? editor.getControlDecoration().getDescriptionText() : ""));
			}
			shell.dispose();
		});
		// Written only after syncExec returns, so "done" means the editor results are already in
		// the file.
		put("done", true);
	}

	@Override
	public void stop(BundleContext context) {
	}
}
