/*
 * Checks InstalledLocation in two setups. Built with a null path, it must still report the
 * INSTALLED type, a location URI and a non-null plugin array. Built on a temporary folder holding
 * one jar, the single plugin found must carry that jar's file name and full path.
 */
package com.velralio.gamelan.core.pluginmanager.internal.pluginlocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velralio.gamelan.core.pluginmanager.Plugin;

/**
 * インストール済みの場所: パス無し (ファイル位置サービス無し) でも使え、jar のプラグインにもファイル名とパスが付くことを確かめる。
 */
class InstalledLocationTest {

	@Test
	void locationWithoutPathUsesTheDefaultFolder() throws Exception {
		InstalledLocation location = new InstalledLocation(null);
		assertEquals(PluginLocation.INSTALLED, location.getType());
		assertNotNull(location.getLocationURI());
		assertNotNull(location.getAllPlugins());
	}

	@Test
	void jarPluginGetsItsFileNameAndPath(@TempDir Path dir) throws Exception {
		Path jar = dir.resolve("p.jar");
		// try-with-resources closes the stream, which finishes the jar on disk before the location
		// scans the folder.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("feature.xml"));
			// The jar has a single entry, a feature descriptor with only an id and a version.
			out.write("<feature id=\"p\" version=\"1.0.0\"/>".getBytes(StandardCharsets.UTF_8));
		}
		Plugin[] plugins = new InstalledLocation(dir.toString()).getAllPlugins();
		assertEquals(1, plugins.length);
		assertEquals("p.jar", plugins[0].getFileName());
		// The expected path is the jar's full file-system path as Path.toString gives it.
		assertEquals(jar.toString(), plugins[0].getPath());
	}
}
