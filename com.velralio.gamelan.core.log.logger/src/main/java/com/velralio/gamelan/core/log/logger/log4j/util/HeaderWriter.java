package com.velralio.gamelan.core.log.logger.log4j.util;

import java.io.File;

import org.apache.log4j.helpers.QuietWriter;

/**
 * ヘッダー書き込み用ユーティリティ
 *
 */
public class HeaderWriter {

    /**
     * ヘッダー書き込み メソッド
     *
     * @param file --- ファイル名
     * @param header --- ヘッダー
     * @param writer --- QuietWriter
     *
     */
    public static void writeHeader(String file, String header, QuietWriter writer) {
        // ファイルが存在しないか空であればheaderを書き込み
        File targetFile = new File(file);
        // A missing file also reports length 0. A non-empty file, a null or empty header, or a
        // null writer means nothing is written.
        if (targetFile.length() == 0 && header != null && header.length() != 0 && writer != null) {
            writer.write(header);
            writer.write(System.getProperty("line.separator"));
        }
    }
}
