/*
 * Copies a single file into a directory and deletes a directory tree. I/O failures are reported by
 * printing the stack trace and returning a boolean instead of throwing.
 */
package com.velralio.gamelan.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * ファイル操作のユーティリティクラス.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * ファイルを指定ディレクトリへ同じ名前でコピーします. 同名のファイルがあれば上書きします。
     *
     * @param srcFile コピー元ファイル
     * @param destDir コピー先ディレクトリ（無ければ作成する）
     * @return コピーに成功した場合 true
     */
    public static boolean copyFile(File srcFile, File destDir) {
        try {
            // Creates the destination directory with any missing parents; a directory that already
            // exists is accepted.
            Files.createDirectories(destDir.toPath());
            Files.copy(srcFile.toPath(), new File(destDir, srcFile.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * ディレクトリを中身ごと削除します.
     *
     * @param dir 削除するディレクトリ
     * @return 削除後にディレクトリが存在しない場合 true
     */
    public static boolean removeDir(File dir) {
        if (!dir.exists()) {
            return true;
        }
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Reverse order puts every child before its parent, for example dir/a/b.txt, then
            // dir/a, then dir, so each directory is empty when it is deleted. Failed deletes are
            // ignored here and caught by the final exists check.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return !dir.exists();
    }
}
