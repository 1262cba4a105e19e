/*
 * Test support shared by the preference page tests. start builds the real services by hand, copies
 * an install tree into a temporary folder, creates an extension registry and runs the tray icon on
 * its own thread. That thread's Display then serves as the UI thread for every later call. Widget
 * access goes through ui, which runs on that thread with syncExec and rethrows failures. launch
 * and press post work asynchronously so the caller can poll for the next window with waitFor. The
 * static state is set up once per JVM, and each later start only closes leftover dialogs and
 * removes the user and forced settings files.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralio.gamelan.core.http.setting.internal.HttpSettingManagerImpl;
import com.velralio.gamelan.core.log.logger.bundle.LoggerBundleActivator;
import com.velralio.gamelan.core.log.logger.configuration.LoggerBundleConfig;
import com.velralio.gamelan.core.log.logger.implement.LoggerProviderImpl;
import com.velralio.gamelan.core.log.logger.util.LoggerLogger;
import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.internal.LocationServiceImpl;
import com.velralio.gamelan.core.platform.internal.PreferenceServiceImpl;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonBooleanFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonComboFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonRadioGroupFieldEditor;
import com.velralio.gamelan.core.ui.tasktray.internal.TrayIconImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * テスト用: 本物のサービス (core.platform の設定・ロケーション、core.log.logger のロガー、core.http.setting の HTTP 設定) を DS と同じように core.ui の
 * Activator に渡し、トレイアイコンの Display の上で設定ダイアログを開いて操作する。インストールツリーは
 * product/src/gamelan の複製、APPDATA は pom.xml が決める。
 */
class Dialogs {

	/**
	 * The core plugin ID, used both as the settings folder name and as the plugin whose values are
	 * read back.
	 */
	static final String CORE = PlatformConsts.PLUGIN_ID;
	/**
	 * The master token passed to createRegistry for the registry built in start.
	 */
	static final Object REGISTRY_TOKEN = new Object();

	/**
	 * The temporary copy of the install tree. It is set once by start and shared by all tests, for
	 * example to write the forced settings file.
	 */
	static Path install;
	/**
	 * The tray thread's Display. It stays null until the first start, and start checks it to do
	 * the one-time setup only once.
	 */
	static Display display;
	static IExtensionRegistry registry;
	/**
	 * The preference service given to the UI activator. Tests call resetPreference on it after
	 * changing settings files on disk.
	 */
	static PreferenceServiceImpl preferences;

	/** サービスとトレイを一度だけ用意し、ユーザー設定と強制設定を空にする */
	static synchronized void start() throws Exception {
		if (display == null) {
			install = Files.createTempDirectory("gamelan");
			// The source tree comes from the gamelan.tree system property.
			Path tree = Paths.get(System.getProperty("gamelan.tree"));
			try (Stream<Path> files = Files.walk(tree)) {
				// Files.walk yields each directory before its contents, so copying a directory
				// creates it before its files are copied in. The root relativizes to an empty path
				// and so maps onto install itself. REPLACE_EXISTING lets that already-created
				// empty folder be copied over.
				for (Path source : (Iterable<Path>) files::iterator) {
					Files.copy(source, install.resolve(tree.relativize(source).toString()),
							StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// The install path property is set to the copy before any of the services below are
			// created.
			System.setProperty("com.velralio.gamelan.installPath", install.toString());
			LocationServiceImpl location = new LocationServiceImpl();
			preferences = new PreferenceServiceImpl();
			preferences.setLocationService(location);
			LoggerBundleActivator logger = new LoggerBundleActivator();
			// getLocation and getPreference take the services as arguments and are called with
			// them as setters would be.
			logger.getLocation(location);
			logger.getPreference(preferences);
			LoggerBundleConfig.createInstance(CORE, preferences);
			// Sets up the logger's own log under the core log path that the location service
			// returns.
			LoggerLogger.setup("com.velralio.gamelan.core.log.logger", location.getLogPath(CORE));
			LoggerProviderImpl loggerProvider = new LoggerProviderImpl("com.velralio.gamelan.core.ui");
			com.velralio.gamelan.core.http.setting.internal.Activator http = new com.velralio.gamelan.core.http.setting.internal.Activator();
			http.setLocationService(location);
			http.setLoggerProvider(loggerProvider);
			Activator ui = new Activator();
			ui.setLocationService(location);
			ui.setPreferenceService(preferences);
			ui.setLoggerProvider(loggerProvider);
			ui.setHttpSettingManager(new HttpSettingManagerImpl());
			// activate is called with null only after every service has been set.
			ui.activate(null);
			// A new registry is made the default, so code asking RegistryFactory for the registry
			// gets this one. The display check keeps this from running twice.
			registry = RegistryFactory.createRegistry(null, REGISTRY_TOKEN, null);
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
			// Activator.start と同じくトレイアイコンを UI スレッドで動かす
			Activator.trayIcon = new TrayIconImpl();
			// The tray runs on its own thread, which creates the shell and its Display. All later
			// widget work has to run on that thread.
			new Thread(Activator.trayIcon).start();
			// Polls every 100 ms, with no limit, until the tray has created its shell.
			while (Activator.trayIcon.getShell() == null) {
				Thread.sleep(100);
			}
			display = Activator.trayIcon.getShell().getDisplay();
		}
		// 前のテストが残したダイアログを閉じる
		ui(() -> {
			for (Shell shell : display.getShells()) {
				// Only shells whose data is a JFace Window are closed, and they are closed through
				// that window.
				if (shell.getData() instanceof Window) {
					((Window) shell.getData()).close();
				}
			}
		});
		// Both files are deleted and the cache cleared, so the next reads see no user or forced
		// values.
		Files.deleteIfExists(userFile());
		Files.deleteIfExists(install.resolve("data").resolve(CORE).resolve("force-preferences.properties"));
		preferences.resetPreference();
	}

	static Path userFile() {
		// Builds the path from the APPDATA environment variable. If it is unset, Paths.get gets
		// null and throws NullPointerException.
		return Paths.get(System.getenv("APPDATA"), "Ricoh/DesktopAgent", CORE, "preferences.properties");
	}

	/** プロパティファイルを読む (ユーザー設定ならパスワードは暗号化のまま) */
	static Properties load(Path file) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			properties.load(in);
		}
		return properties;
	}

	/** 再起動したプログラムが読む値 (新しい設定サービスから) */
	static String readBack(String key) {
		// A new service with a new location service has no cache from earlier reads, so the value
		// comes from the files on disk.
		PreferenceServiceImpl restarted = new PreferenceServiceImpl();
		restarted.setLocationService(new LocationServiceImpl());
		// Passing null as the default makes this return null when no settings layer holds the key.
		return restarted.getValue(CORE, key, null);
	}

	/** UI スレッドで実行して結果を返す */
	static <T> T ui(Callable<T> body) {
		// One-element arrays carry the result and the failure out of the lambda, which cannot
		// assign local variables.
		Object[] result = new Object[1];
		RuntimeException[] failure = new RuntimeException[1];
		// syncExec returns only after the body has run on the UI thread, so both arrays are filled
		// by then.
		display.syncExec(() -> {
			try {
				result[0] = body.call();
			} catch (Exception e) {
				// Any exception from body, checked or not, is wrapped and then rethrown on the
				// calling thread once syncExec has returned.
				failure[0] = new RuntimeException(e);
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		// The cast is unchecked here, so a T that does not match what body returned fails only
		// where the caller uses the value.
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * The form for bodies with no result. It reuses the Callable form and returns null.
	 */
	static void ui(Runnable body) {
		ui(() -> {
			body.run();
			return null;
		});
	}

	/** ランチャーでダイアログを開き、指定したページが表示されるまで待つ */
	static CorePreferenceDialog launch(String pageId) throws InterruptedException {
		// Posted asynchronously so this thread stays free to poll for the dialog with waitFor.
		display.asyncExec(() -> PreferenceDialogLauncherImpl.getInstance().launch(pageId));
		return (CorePreferenceDialog) waitFor(CorePreferenceDialog.class);
	}

	/** その種類のウィンドウが開くまで待つ */
	static Window waitFor(Class<? extends Window> type) throws InterruptedException {
		// Polls at most 200 times at 100 ms, about 20 s, then fails with the window type's simple
		// name.
		for (int i = 0; i < 200; i++) {
			Window window = ui(() -> {
				for (Shell shell : display.getShells()) {
					// A window counts only once its shell is visible, not merely created.
					if (type.isInstance(shell.getData()) && shell.isVisible()) {
						return (Window) shell.getData();
					}
				}
				return null;
			});
			if (window != null) {
				return window;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static AbstractPreferencePage page(CorePreferenceDialog dialog) {
		// The selected page is cast to AbstractPreferencePage. A page of any other class makes ui
		// throw a RuntimeException wrapping the ClassCastException.
		return ui(() -> (AbstractPreferencePage) dialog.getSelectedPage());
	}

	static CommonFieldEditor editor(AbstractPreferencePage page, String key) {
		return ui(() -> {
			for (FieldEditor editor : page.getFieldEditors()) {
				// Matches the editor by its preference key. The first match is returned, and a key
				// with no editor fails the test.
				if (editor.getPreferenceName().equals(key)) {
					return (CommonFieldEditor) editor;
				}
			}
			throw new AssertionError("no editor " + key);
		});
	}

	/** 利用者の入力のようにエディタに値を入れる (ボタンとコンボには選択、入力欄にはキーを離したイベントも送る) */
	static void set(AbstractPreferencePage page, String key, String value) {
		CommonFieldEditor editor = editor(page, key);
		ui(() -> {
			// For radio groups, every button gets its selection set, true only for the target, and
			// a Selection event. The target then gets one more event, so listeners see the chosen
			// button last.
			if (editor instanceof CommonRadioGroupFieldEditor) {
				Button target = ((CommonRadioGroupFieldEditor) editor).getRadioButton(value);
				for (Button button : ((CommonRadioGroupFieldEditor) editor).getRadioButtons()) {
					button.setSelection(button == target);
					button.notifyListeners(SWT.Selection, new Event());
				}
				target.notifyListeners(SWT.Selection, new Event());
				return;
			}
			// Other editors take the value directly and then get the event their listeners watch:
			// Selection for checkboxes and combos, KeyUp for text fields.
			editor.setValue(value);
			if (editor instanceof CommonBooleanFieldEditor) {
				((CommonBooleanFieldEditor) editor).getButton().notifyListeners(SWT.Selection, new Event());
			} else if (editor instanceof CommonComboFieldEditor) {
				((CommonComboFieldEditor) editor).getCombo().notifyListeners(SWT.Selection, new Event());
			} else {
				// KeyUp goes to every Text on the page, not just the edited editor's field, so
				// every text listener on the page runs again.
				for (Text text : find((Composite) page.getControl(), Text.class)) {
					text.notifyListeners(SWT.KeyUp, new Event());
				}
			}
		});
	}

	/** ウィンドウの中の、その文字か ID (IDialogConstants) のボタンを押す (押した後に開くダイアログを待てるよう非同期に) */
	static void press(Window window, Object textOrId) {
		Button pressed = ui(() -> {
			for (Button button : find(window.getShell(), Button.class)) {
				// A button matches by its label or by the ID stored as its data, so either a label
				// string or an IDialogConstants integer can be passed.
				if (textOrId.equals(button.getText()) || textOrId.equals(button.getData())) {
					return button;
				}
			}
			throw new AssertionError("no button " + textOrId);
		});
		// Fails if the button is disabled, so a test cannot press a button a user could not.
		assertTrue(ui(() -> pressed.isEnabled()), "disabled: " + textOrId);
		// Passing null makes SWT create a fresh Event for the listeners.
		display.asyncExec(() -> pressed.notifyListeners(SWT.Selection, null));
	}

	/** 開いたメッセージダイアログの文を返して閉じる */
	static String message() throws InterruptedException {
		// Takes the first visible MessageDialog found, whichever message it shows.
		Window dialog = waitFor(org.eclipse.jface.dialogs.MessageDialog.class);
		return ui(() -> {
			StringBuilder text = new StringBuilder();
			// Joins the text of every label in the dialog in widget-tree order with no separator.
			// The result is compared with the whole expected message.
			for (Label label : find(dialog.getShell(), Label.class)) {
				text.append(label.getText());
			}
			dialog.close();
			return text.toString();
		});
	}

	/** ダイアログの入力欄に順に文字を入れる */
	static void type(Window window, String... texts) {
		ui(() -> {
			// Fields are filled in widget-tree order. More texts than fields throws
			// IndexOutOfBoundsException, and fewer texts leave the remaining fields unchanged.
			List<Text> fields = find(window.getShell(), Text.class);
			for (int i = 0; i < texts.length; i++) {
				fields.get(i).setText(texts[i]);
			}
		});
	}

	/**
	 * Depth-first search of the widget tree. A matching Composite is added and then searched as
	 * well, so each parent comes before its children in the list.
	 */
	static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	static void waitClosed(Window window) throws InterruptedException {
		// Polls at most 100 times at 100 ms, about 10 s, and returns without error if the shell
		// still exists after that.
		for (int i = 0; i < 100 && ui(() -> window.getShell() != null); i++) {
			Thread.sleep(100);
		}
	}

	static void close(Window window) {
		// Closes the window on the UI thread, as every widget call must be.
		ui(() -> window.close());
	}
}
