package org.apache.log4j;

import com.velralio.gamelan.core.log.logger.log4j.util.HeaderWriter;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.helpers.CustomCountingQuietWriter;

/**
 * ヘッダー書き込みに対応したローテートファイルアペンダー
 *
 */
public class CustomRollingFileAppender extends RollingFileAppender {

    /**
     * デフォルトコンストラクタ
     */
    public CustomRollingFileAppender() {
    }
    
    /**
     * 親コンストラクタ呼び出し
     * 
     * @param layout --- レイアウト設定
     * @param filename --- ログファイル名
     * 
     * @throws IOException
     * 
     */
    public CustomRollingFileAppender(Layout layout, String filename) throws IOException {
        super(layout, filename);
    }

    /**
     * 親コンストラクタ呼び出し
     * 
     * @param layout --- レイアウト設定
     * @param filename --- ログファイル名
     * @param append --- 追記モード設定
     * 
     * @throws IOException
     * 
     */
    public CustomRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
        super(layout, filename, append);
    }

    /**
     * Writes the header text.
     */
    protected void writeHeader() {
        if(layout != null) {
            // After a rollover the new file starts empty and gets the header. A reopened non-empty
            // file does not.
            HeaderWriter.writeHeader(getFile(),layout.getHeader(),qw);
        }
    }
    
    /**
     *  Prepares writers that count the number of bytes written.
     *
     */
    protected void setQWForFiles(Writer writer) {
        String encoding;
        if ((encoding = this.getEncoding()) == null) {
            encoding = System.getProperty("file.encoding");
        }
        // Size-based rollover reads the byte count from qw, so qw must stay a counting writer.
        // When no encoding is set, the platform default is passed on.
        qw = new CustomCountingQuietWriter(writer, errorHandler, encoding);
    }
}
