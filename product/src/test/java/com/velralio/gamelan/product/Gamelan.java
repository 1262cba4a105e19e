/*
 * Each instance copies the built tree named by the gamelan.dir system property into a new
 * temporary folder. Tests seed files in the copy and launch gamelan.sh with APPDATA and
 * ALLUSERSPROFILE pointed inside it; close() stops the process and deletes the copy. Readiness is
 * judged over HTTP: start waits until a GET on the usage-log write path answers 400. Static
 * helpers cover HTTP calls, port checks, H2 connections and polling, while installProbe and
 * probe() form a file channel to a test bundle running in the product.
 */
package com.velralio.gamelan.product;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * テスト用: 組み立てたインストールツリー (product/target/gamelan) の複製を gamelan.sh で起動する。
 */
class Gamelan implements AutoCloseable {

	static final String CORE = "com.velralio.gamelan.core";

	/**
	 * home is the copy's root; appData is the folder passed as APPDATA, under which userData
	 * builds paths.
	 */
	final Path home;
	final Path appData;
	private Process process;

	/** インストールツリーを一時フォルダに複製する */
	Gamelan() throws IOException {
		home = Files.createTempDirectory("gamelan");
		Path tree = Paths.get(System.getProperty("gamelan.dir"));
		try (Stream<Path> files = Files.walk(tree)) {
			// Files.walk yields a folder before its contents, so each target folder exists before
			// its files are copied in.
			for (Path source : (Iterable<Path>) files::iterator) {
				Path target = home.resolve(tree.relativize(source).toString());
				if (Files.isDirectory(source)) {
					Files.createDirectories(target);
				} else {
					// COPY_ATTRIBUTES copies file attributes such as the modification time along
					// with the content.
					Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
		appData = home.resolve("appdata");
	}

	Path data(String pluginId) {
		return home.resolve("data").resolve(pluginId);
	}

	Path userData(Path appData, String pluginId) {
		return appData.resolve("Ricoh/DesktopAgent").resolve(pluginId);
	}

	/** 設定ファイルに 1 行追記する */
	void append(Path file, String line) throws IOException {
		Files.createDirectories(file.getParent());
		// Bytes are ISO-8859-1, the encoding Properties.load reads; characters outside it become
		// '?'.
		Files.write(file, (line + "\n").getBytes(StandardCharsets.ISO_8859_1),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}

	/** 起動して HTTP API が応答するまで待つ */
	Gamelan start() throws Exception {
		return start(58080);
	}

	Gamelan start(int httpPort) throws Exception {
		process = launch(appData);
		// status returns -1 until the HTTP server accepts connections, and a 400 on an empty GET
		// to this path is taken to mean the product is ready.
		waitUntil(() -> status("GET", httpPort, "/core/log/UsageLog/write", "") == 400, 60);
		return this;
	}

	/** gamelan.sh を指定した APPDATA で起動する */
	Process launch(Path appData) throws IOException {
		ProcessBuilder builder = new ProcessBuilder("sh", home.resolve("gamelan.sh").toString());
		builder.environment().put("APPDATA", appData.toString());
		builder.environment().put("ALLUSERSPROFILE", home.resolve("allusers").toString());
		builder.redirectErrorStream(true);
		// Output and errors go to one console log per launch, named by nanoTime so a relaunch does
		// not overwrite the earlier log.
		builder.redirectOutput(home.resolve("console-" + System.nanoTime() + ".log").toFile());
		return builder.start();
	}

	void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			// destroy asks for a normal end and waits up to 30 s; destroyForcibly then kills
			// anything still running, and waitFor returns once it has ended.
			process.waitFor(30, TimeUnit.SECONDS);
			process.destroyForcibly().waitFor();
			// Clearing process lets stop be called again and makes isRunning false.
			process = null;
		}
	}

	boolean isRunning() {
		return process != null && process.isAlive();
	}

	@Override
	public void close() throws Exception {
		stop();
		delete(home);
	}

	/** フォルダを中身ごと消す */
	static void delete(Path dir) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order deletes children before their parents, so each folder is empty when
			// its turn comes; File.delete reports failure only by returning false.
			files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** プラグインを外したツリーにする (起動時に通知を出すプラグインを除く) */
	Gamelan without(String pluginId) throws IOException {
		delete(home.resolve("installed").resolve(pluginId));
		return this;
	}

	/** HTTP 要求を送り、応答コードを返す (接続できなければ -1) */
	static int status(String method, int port, String path, String form) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
			con.setRequestMethod(method);
			// A body is written only for a non-empty form; writing it also makes the request carry
			// output.
			if (!form.isEmpty()) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Error codes such as 400 are returned as numbers, and only I/O failures become -1.
			return con.getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}

	static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** H2 の TCP サーバ上のデータベースに接続する */
	static Connection database(int port, String pluginId, String name) throws SQLException {
		return DriverManager.getConnection("jdbc:h2:tcp://localhost:" + port + "/" + pluginId + "/db/data/" + name,
				com.velralio.gamelan.core.database.internal.Activator.DB_ID,
				com.velralio.gamelan.core.database.internal.Activator.DB_PASS);
	}

	static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		// The condition is checked before the deadline, so an already-true condition returns at
		// once; otherwise it polls every 250 ms and fails with "timed out" once the deadline has
		// passed.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(250);
		}
	}

	/** Equinox の構成ログ (エラーと未解決のバンドル) */
	String frameworkLog() throws IOException {
		StringBuilder text = new StringBuilder();
		for (File file : home.resolve("configuration").toFile().listFiles((dir, name) -> name.endsWith(".log"))) {
			text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		return text.toString();
	}

	/**
	 * テスト用バンドルを作り、config.ini の先頭に開始レベル 7 (プラグインのインストール後) で加える。
	 * バンドルは activator のパッケージのクラスからなり、imports を Import-Package とする。
	 */
	void installProbe(Class<? extends org.osgi.framework.BundleActivator> activator, String imports) throws Exception {
		java.util.jar.Manifest manifest = new java.util.jar.Manifest();
		java.util.jar.Attributes main = manifest.getMainAttributes();
		main.putValue("Manifest-Version", "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "probe");
		main.putValue("Bundle-Activator", activator.getName());
		main.putValue("Import-Package", "org.osgi.framework,org.osgi.util.tracker," + imports);
		// Only files directly in the activator's package folder go into the jar, and their entry
		// names are relative to classes so the package path is kept.
		Path classes = Paths.get(activator.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path dir = classes.resolve(activator.getPackage().getName().replace('.', '/'));
		try (java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(Files.newOutputStream(home.resolve("plugins/probe.jar")), manifest);
				Stream<Path> files = Files.list(dir)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				jar.putNextEntry(new java.util.jar.JarEntry(classes.relativize(file).toString()));
				jar.write(Files.readAllBytes(file));
			}
		}
		Path config = home.resolve("configuration/config.ini");
		Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.ISO_8859_1)
				.replace("osgi.bundles=\\\n", "osgi.bundles=\\\n probe.jar@7:start,\\\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	/** テスト用バンドルが probe.txt に書いた key=value */
	java.util.Properties probe() {
		java.util.Properties properties = new java.util.Properties();
		try {
			// An unreadable or missing probe.txt gives empty properties, so callers can keep
			// polling.
			properties.load(new java.io.StringReader(new String(Files.readAllBytes(home.resolve("probe.txt")), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			// まだ書かれていない
		}
		return properties;
	}
}
