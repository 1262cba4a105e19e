/*
 * Opens the message center with one error and one info message, gathers the fonts of the two
 * labels whose text is title, closes the center, and checks that both fonts are disposed. When no
 * tray icon exists, the test creates its own Display, an empty preference service and a minimal
 * tray, and tears all of them down afterwards.
 */
package com.velralio.gamelan.core.ui.tasktray.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.tasktray.Status;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * メッセージセンター: 行ごとにタイトルの太字フォントを作り、ダイアログを閉じるとそれを破棄する。
 * GTK は 1 プロセスに Display 1 つなので、トレイの Display があればその上で、無ければ自前の Display と
 * 空の設定で開く。
 */
class MessageCenterTest {

	@Test
	void closingDisposesTheTitleFonts() {
		boolean own = Activator.trayIcon == null;
		Display display = own ? new Display() : Activator.trayIcon.getShell().getDisplay();
		// A dynamic proxy whose handler answers every call with an empty map.
		PreferenceService empty = (PreferenceService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PreferenceService.class }, (proxy, method, args) -> Map.of());
		if (own) {
			new Activator().setPreferenceService(empty);
		}
		List<Font> fonts = new ArrayList<>();
		try {
			display.syncExec(() -> {
				Shell parent = new Shell(display);
				// The overrides return the test shell and turn tool tip and image updates into
				// no-ops.
				TrayIconImpl tray = new TrayIconImpl() {
					@Override
					public Shell getShell() {
						return parent;
					}

					@Override
					public void setToolTipText(String text) {
					}

					@Override
					public void setImage(Image image) {
					}
				};
				if (own) {
					Activator.trayIcon = tray;
				}
				InformationManager messages = new InformationManager();
				for (Status status : new Status[] { Status.ERROR, Status.INFO }) {
					Information information = new Information();
					information.setStatus(status);
					information.setTitle("title");
					information.setMessage("message");
					messages.add(information);
				}
				MessageCenter center = new MessageCenter(parent, null, tray, messages);
				// A non-blocking open returns at once, so the fonts can be collected while the
				// dialog is shown and checked again after close().
				center.setBlockOnOpen(false);
				center.open();
				titleFonts(center.getShell(), fonts);
				center.close();
				parent.dispose();
			});
		} finally {
			// Only what this test created is torn down; a tray icon that existed before is left as
			// it was.
			if (own) {
				ResourceManager.dispose();
				Activator.trayIcon = null;
				new Activator().unsetPreferenceService(empty);
				display.dispose();
			}
		}
		assertEquals(2, fonts.size());
		for (Font font : fonts) {
			assertTrue(font.isDisposed());
		}
	}

	/**
	 * Walks the control tree depth-first and collects the font of every label whose text is title.
	 */
	private static void titleFonts(Control control, List<Font> fonts) {
		if (control instanceof Label && "title".equals(((Label) control).getText())) {
			fonts.add(control.getFont());
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				titleFonts(child, fonts);
			}
		}
	}
}
