package com.velralio.gamelan.product;

import static com.velralio.gamelan.product.Gamelan.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/**
 * プラグイン管理 (011 OsgiUpdater → 008): installed/ とドロップイン install/install/ のプラグインを起動時に導入・開始し、
 * install/uninstall/&lt;id&gt;.properties のプラグインを削除する。
 */
class PluginManagerIT {

	/** 開始されると起動フォルダの started.txt に自分のシンボリック名と版を書くバンドルのアクティベータ */
	private static final String ACTIVATOR = "package probe; import java.nio.file.*;"
			+ "public class Activator implements org.osgi.framework.BundleActivator {"
			+ " public void start(org.osgi.framework.BundleContext c) throws Exception {"
			+ "  Files.writeString(Paths.get(\"started.txt\"), c.getBundle().getSymbolicName() + ' ' + c.getBundle().getVersion() + '\\n',"
			+ "   StandardOpenOption.CREATE, StandardOpenOption.APPEND); }"
			+ " public void stop(org.osgi.framework.BundleContext c) {} }";

	/** 試験用クラス (probe パッケージ) をインストールツリーのバンドルに対してコンパイルする */
	static Path compile(Gamelan gamelan, String... sources) throws IOException {
		// Classes go under the installation home. Every source declares package probe, so javac
		// puts them in dir/probe, which is the directory returned.
		Path dir = Files.createTempDirectory(gamelan.home, "probe");
		// Four fixed arguments (-d, the output directory, -cp, the classpath) come before one path
		// per source.
		String[] args = new String[sources.length + 4];
		args[0] = "-d";
		args[1] = dir.toString();
		args[2] = "-cp";
		// The classpath is every entry of plugins/, so sources compile against the installed
		// bundles. The listing stream is closed because it holds the directory open.
		try (java.util.stream.Stream<Path> jars = Files.list(gamelan.home.resolve("plugins"))) {
			args[3] = jars.map(Path::toString).collect(Collectors.joining(File.pathSeparator));
		}
		for (int i = 0; i < sources.length; i++) {
			// javac needs each file named after its public class. The greedy leading .* picks the
			// last "public class" in the source, so each source should hold only one.
			String name = sources[i].replaceFirst("(?s).*public class (\\w+).*", "$1");
			Path file = dir.resolve(name + ".java");
			Files.writeString(file, sources[i]);
			args[i + 4] = file.toString();
		}
		// The exit code is 0 only when every source compiled. Null streams use the standard
		// console.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
		return dir.resolve("probe");
	}

	/** probe のクラスを持ち、activator を開始時に呼ぶバンドル jar を作る */
	static void bundle(Path jar, Path classes, String symbolicName, String version, String activator) throws IOException {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", symbolicName);
		main.putValue("Bundle-Version", version);
		// The activator is always looked up in package probe.
		main.putValue("Bundle-Activator", "probe." + activator);
		// DynamicImport-Package lets the activator reach org.osgi.framework and any other package
		// without an Import-Package list.
		main.putValue("DynamicImport-Package", "*");
		// JarOutputStream does not create parent directories.
		Files.createDirectories(jar.getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
				java.util.stream.Stream<Path> files = Files.list(classes)) {
			// Only the top-level files of classes are packed, each under probe/. Subdirectories
			// are not walked.
			for (Path file : (Iterable<Path>) files::iterator) {
				out.putNextEntry(new JarEntry("probe/" + file.getFileName()));
				out.write(Files.readAllBytes(file));
			}
		}
	}

	/** feature.xml: 同じ版のバンドル probe.&lt;id&gt; を開始するプラグイン &lt;id&gt; (requires: 追加の要素) */
	static String feature(String id, String version, String requires) {
		// id, version and requires are pasted in unescaped, so quotes or markup in them would
		// break the XML. The bundle probe.<id> always gets the feature's own version.
		return "<?xml version=\"1.0\"?><feature id=\"" + id + "\" version=\"" + version + "\" label=\"" + id + "\">"
				+ requires + "<plugin id=\"probe." + id + "\" version=\"" + version + "\"/></feature>";
	}

	/** インストール済みの形: installed/&lt;id&gt;/ に feature.xml とバンドル jar */
	static void installed(Gamelan gamelan, Path classes, String id, String activator) throws IOException {
		Path dir = gamelan.home.resolve("installed").resolve(id);
		// Installed plugins are always version 1.0.0, with no version in the jar name.
		bundle(dir.resolve("probe." + id + ".jar"), classes, "probe." + id, "1.0.0", activator);
		Files.writeString(dir.resolve("feature.xml"), feature(id, "1.0.0", ""));
	}

	/** ドロップインの形: install/install/&lt;id&gt;/ に feature.xml を入れた &lt;id&gt;.jar とバンドル jar */
	static void dropIn(Gamelan gamelan, Path classes, String id, String version, String requires) throws IOException {
		Path dir = gamelan.home.resolve("install/install").resolve(id);
		// The dropped-in jar name carries _<version>. The test expects that same name under
		// installed/ after install.
		bundle(dir.resolve("probe." + id + "_" + version + ".jar"), classes, "probe." + id, version, "Activator");
		// feature.xml sits at the root of <id>.jar, not loose in the folder.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve(id + ".jar")))) {
			out.putNextEntry(new JarEntry("feature.xml"));
			out.write(feature(id, version, requires).getBytes(StandardCharsets.UTF_8));
		}
	}

	static List<String> lines(Path file) throws IOException {
		// A missing file reads as no lines, so polling before the first activator write does not
		// fail.
		return Files.isRegularFile(file) ? Files.readAllLines(file) : Arrays.asList();
	}

	@Test
	void installsUpdatesStartsRefusesAndUninstallsPlugins() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			Path classes = compile(gamelan, ACTIVATOR);
			// "updated" is installed at 1.0.0 and dropped in at 1.1.0. "removed" is installed and
			// then listed for uninstall.
			installed(gamelan, classes, "updated", "Activator");
			installed(gamelan, classes, "removed", "Activator");
			dropIn(gamelan, classes, "updated", "1.1.0", "");
			dropIn(gamelan, classes, "added", "1.0.0", "");
			// "refused" imports a bundle that does not exist, so it must fail to install and stay
			// in install/install.
			dropIn(gamelan, classes, "refused", "1.0.0", "<requires><import plugin=\"no.such.bundle\"/></requires>");
			Path uninstall = gamelan.home.resolve("install/uninstall/removed.properties");
			Files.createDirectories(uninstall.getParent());
			// The uninstall file is empty; its presence alone must trigger removal.
			Files.createFile(uninstall);
			gamelan.start();

			Path started = gamelan.home.resolve("started.txt");
			Gamelan.waitUntil(() -> {
				try {
					return lines(started).size() >= 2;
				} catch (IOException e) {
					return false;
				}
			}, 60);
			// One more second lets a late third start (refused, removed or the old 1.0.0) show up
			// before checking that there are exactly two.
			Thread.sleep(1000);
			// Start order is not fixed, hence the sort. updated must have started at 1.1.0.
			assertEquals(Arrays.asList("probe.added 1.0.0", "probe.updated 1.1.0"), lines(started).stream().sorted().collect(Collectors.toList()));
			assertTrue(Files.isRegularFile(gamelan.home.resolve("installed/added/probe.added_1.0.0.jar")));
			assertTrue(Files.readString(gamelan.home.resolve("installed/updated/feature.xml")).contains("version=\"1.1.0\""));
			assertTrue(Files.isRegularFile(gamelan.home.resolve("installed/updated/probe.updated_1.1.0.jar")));
			assertFalse(Files.exists(gamelan.home.resolve("install/install/added")));
			assertFalse(Files.exists(gamelan.home.resolve("install/install/updated")));
			assertFalse(Files.exists(gamelan.home.resolve("installed/removed")));
			assertFalse(Files.exists(uninstall));
			assertTrue(Files.isDirectory(gamelan.home.resolve("install/install/refused")));
			String log = Files.readString(gamelan.home.resolve("logs/" + CORE + "/" + CORE + ".update.log"));
			assertTrue(log.contains("install error: refused") && log.contains("PluginException"), log);
			assertFalse(gamelan.frameworkLog().contains("!ENTRY"), gamelan.frameworkLog());
		}
	}

	/** トレイの終了と同じく、テスト用バンドルにトレイの Shell を閉じさせ、プログラムが終わるまで待つ */
	private static void exit(Gamelan gamelan) throws Exception {
		BindPrintIT.probe(gamelan, "exit");
		Gamelan.waitUntil(() -> !gamelan.isRunning(), 60);
	}

	@Test
	void pluginExtensionsStayAfterADropInAndCleanRestarts() throws Exception {
		try (Gamelan gamelan = BindPrintIT.prepare()) {
			gamelan.start();
			exit(gamelan); // 拡張レジストリのキャッシュが残る
			dropIn(gamelan, compile(gamelan, ACTIVATOR), "added", "1.0.0", ""); // 印刷プラグインより前に並ぶ
			gamelan.start();
			exit(gamelan);
			gamelan.start();
			// A 200 from the print API after two more restarts shows that the print plugin's
			// extensions survived the drop-in and the cached registry.
			Gamelan.waitUntil(() -> Gamelan.status("POST", 58080, "/print/logreport/PrintLog/write",
					"UserName=u&PaperCount=1&PageCount=1&Copies=1&Color=0&Duplex=0&Nup=1") == 200, 30);
		}
	}
}
