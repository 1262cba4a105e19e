/*
 * Deletes a whole directory tree when given to Files.walkFileTree. Files are removed as they are
 * visited and each directory after its contents, so every directory is empty when it is deleted.
 */
package com.velralio.gamelan.core.setting.distribution;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Visitor that deletes the files and then the directories it walks.
 *
 */
public class FileRemover extends SimpleFileVisitor<Path> {

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		// Files.delete throws if the file cannot be removed, and that exception ends the walk.
		Files.delete(file);
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
		if (exc != null) {
			// An error raised while walking the directory's entries is rethrown, so the walk stops
			// instead of deleting a directory that may still hold files.
			throw exc;
		}
		Files.delete(dir);
		return FileVisitResult.CONTINUE;
	}
}
