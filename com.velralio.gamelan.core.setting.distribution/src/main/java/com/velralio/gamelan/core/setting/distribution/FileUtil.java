package com.velralio.gamelan.core.setting.distribution;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Utility for file operations.
 *
 */
public class FileUtil {
	/**
	 * Copy files.
	 * 
	 * @param src
	 * @param dest
	 * @throws IOException 
	 */
	public static void copyFiles(File src, File dest) throws IOException {
		// src must be an existing directory, since listFiles returns null otherwise; dest must
		// already exist.
		for (File file : src.listFiles()) {
			if (file.isFile()) {
				File destFile = new File(dest, file.getName());
				// A file of the same name already in dest is overwritten.
				Files.copy(file.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				File destDir = new File(dest, file.getName());
				if (!destDir.exists()) {
					destDir.mkdir();
				}
				copyFiles(file, destDir);
			}
		}
	}
	
	/**
	 * Delete directory & files in directory.
	 * 
	 * @param dir
	 * @throws IOException
	 */
	public static void deleteDir(File dir) throws IOException {
		Files.walkFileTree(dir.toPath(), new FileRemover());
	}
}
