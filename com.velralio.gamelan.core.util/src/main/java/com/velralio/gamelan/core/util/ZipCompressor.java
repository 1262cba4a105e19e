/*
 * Writes a single file or a whole directory tree into one ZIP archive: archive walks the tree
 * through addChildren, and addFile copies each file's bytes. Entry names are relative paths joined
 * by "/", and the directory's own name is left out, so its contents sit at the archive root.
 */
package com.velralio.gamelan.core.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ファイルまたはディレクトリを ZIP ファイルに圧縮するクラス.
 */
public class ZipCompressor {

    private final File source;

    /**
     * 圧縮対象を指定して生成します.
     *
     * @param source 圧縮するファイル、またはディレクトリ（中身を ZIP のルートに置く）
     */
    public ZipCompressor(File source) {
        this.source = source;
    }

    /**
     * 圧縮対象を ZIP ファイルに書き出します.
     *
     * @param destZip 出力する ZIP ファイルのパス
     * @throws IOException 圧縮対象が無い場合、または読み書きに失敗した場合
     */
    public void archive(String destZip) throws IOException {
        // Checked before the output stream opens, so a missing source leaves no ZIP file behind.
        if (!source.exists()) {
            throw new FileNotFoundException(source.getPath());
        }
        // Made absolute so that addChildren can skip the output file when it lies inside the
        // source directory, even if destZip was given as a relative path.
        File dest = new File(destZip).getAbsoluteFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dest))) {
            if (source.isDirectory()) {
                addChildren(zip, source, "", dest);
            } else {
                addFile(zip, source, source.getName());
            }
        }
    }

    private void addChildren(ZipOutputStream zip, File dir, String prefix, File dest) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("Cannot list " + dir);
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                // An entry ending in "/" records the directory, so empty directories are kept in
                // the archive.
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                addChildren(zip, child, name + "/", dest);
            } else if (!child.getAbsoluteFile().equals(dest)) {
                // 出力先の ZIP ファイル自身は含めない
                addFile(zip, child, name);
            }
        }
    }

    private void addFile(ZipOutputStream zip, File file, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }
}
