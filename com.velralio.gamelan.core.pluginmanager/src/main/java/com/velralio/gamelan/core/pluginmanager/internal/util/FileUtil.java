package com.velralio.gamelan.core.pluginmanager.internal.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class FileUtil {
	public static final String ZIP_SUFFIX = ".zip";
	public static final String JAR_SUFFIX = ".jar";

	/**
	 * decompress zip or jar file
	 * @param targetFile file for decompression
	 * @param baseDir expansion destination (null or not a directory: the directory containing the compressed file)
	 * @param withSub true -> extract into subdirectory named with file name of object
	 * @return expansion base directory (extract target directory). Return null When except zip file, and jar file specified.
	 * @exception IOException Error in reading writing of File,
	 * @exception ZipException Error when reading a file as zip, jar
	 */
	public static File decompress(File targetFile, File baseDir, boolean withSub) throws ZipException, IOException {

		File expandTo = null;

		// Only existing files ending in .zip or .jar, case-sensitive. Otherwise nothing is written
		// and null is returned.
		if (targetFile.isFile() && (targetFile.getName().endsWith(ZIP_SUFFIX) || targetFile.getName().endsWith(JAR_SUFFIX))) {

			final File target;
			if (baseDir != null && baseDir.isDirectory()) {
				target = baseDir;
			} else {
				target = targetFile.getParentFile();
			}

			final File expandBaseDir;
			if (withSub) {
				// Only the last extension is stripped: "a.b.zip" gives "a.b".
				String fileName = targetFile.getName().substring(0, targetFile.getName().lastIndexOf('.'));
				expandBaseDir = new File(target, fileName);
				// mkdir fails if the directory already exists. Extraction then proceeds into it
				// anyway.
				if (!expandBaseDir.mkdir()) {
					// didn't need to do any processing.
				}
			} else {
				expandBaseDir = target;
			}

			expandTo = expandBaseDir;
			ZipFile zipFile = null;
			BufferedInputStream bufferdInputStream = null;
			BufferedOutputStream bufferdOutputStream = null;

			try {
				zipFile = new ZipFile(targetFile);

				Enumeration<? extends ZipEntry> entries = zipFile.entries();

				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					// The added separator keeps a sibling such as "base2" from passing the prefix
					// check for "base". Entries before a rejected one have already been written.
					File fileObj = new File(expandBaseDir, entry.getName());
					// reject entries that would be written outside the extraction directory
					if (!fileObj.getCanonicalPath().startsWith(expandBaseDir.getCanonicalPath() + File.separator)) {
						throw new ZipException("Illegal entry: " + entry.getName());
					}
					if (entry.isDirectory()) {
						// create directory
						fileObj.mkdirs();
						continue;
					} else {
						if (!fileObj.getParentFile().exists()) {
							fileObj.getParentFile().mkdirs();
						}
						bufferdInputStream = new BufferedInputStream(zipFile.getInputStream(entry));
						bufferdOutputStream = new BufferedOutputStream(new FileOutputStream(fileObj));

						int len = -1;
						byte[] b = new byte[1024];

						while((len = bufferdInputStream.read(b)) != -1) {
							bufferdOutputStream.write(b, 0, len);
						}
						bufferdOutputStream.flush();
						// Each entry's streams are closed here. The finally block closes those of
						// an entry whose copy failed partway.
						bufferdOutputStream.close();
						bufferdInputStream.close();
					}
				}
			} finally {
				// Flush exception does not occur any often at the time of close()
				if (bufferdOutputStream != null) {
					bufferdOutputStream.close();
				}
				if (bufferdInputStream != null) {
					bufferdInputStream.close();
				}
				if (zipFile != null) {
					zipFile.close();
				}
			}
		}
		return expandTo;
	}

	/**
	 * An existing target of the same name is deleted first. If that fails, false is returned and
	 * src is left in place. renameTo is platform dependent and can return false, for example
	 * across file systems.
	 */
	public static boolean move(File src, String dstPath) {
		final File dst;
		final boolean ret;

		File dstDir = new File(dstPath);
		if (!dstDir.isDirectory()) {
			dstDir.mkdirs();
		}
		dst = new File(dstDir, src.getName());
		if (dst.exists()) {
			ret = deleteFiles(dst);
			if (!ret) {
				return ret;
			}
		}
		return src.renameTo(dst);
	}

	/**
	 * Deletes children before the directory itself. A null or missing file counts as success.
	 */
	public static boolean deleteFiles(File p_file) {

		boolean status = true;

		if (p_file != null && p_file.exists()) {
			if (p_file.isDirectory()) {
				File[] files = p_file.listFiles();

				if (files != null) {
					for (File file : files) {
						status = deleteFiles(file);
					}
				}
			}

			if (status) {
				status = p_file.delete();
			}

			return status;
		}

		return true;
	}
}
