package org.apache.log4j;

import com.velralio.gamelan.core.log.logger.log4j.util.HeaderWriter;

import java.io.IOException;

/**
 * ヘッダー書き込みに対応したファイルアペンダー
 *
 */
public class CustomFileAppender extends FileAppender {

    /**
     * デフォルトコンストラクタ
     * 
     */
    public CustomFileAppender() {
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
    public CustomFileAppender(Layout layout, String filename) throws IOException {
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
    public CustomFileAppender(Layout layout, String filename, boolean append) throws IOException {
        // With append false the file is truncated to length 0, so the header is written again.
        super(layout, filename, append);
    }
    
    /**
     * 親コンストラクタ呼び出し
     * 
     * @param layout --- レイアウト設定
     * @param filename --- ログファイル名
     * @param append --- 追記モード設定
     * @param bufferedIO --- バッファ設定可否
     * @param bufferSize --- バッファ設定値
     * 
     * @throws IOException
     * 
     */
    public CustomFileAppender(Layout layout, String filename, boolean append, boolean bufferedIO, int bufferSize) throws IOException
    {
        super(layout, filename, append, bufferedIO, bufferSize);
    }
    
    /**
     * Writes the header text.
     */
    protected void writeHeader() {
        // Unlike the inherited version, this writes the header only into an empty or absent file,
        // so reopening an existing log in append mode does not repeat it. A null layout writes
        // nothing.
        if(layout != null) {
            HeaderWriter.writeHeader(getFile(),layout.getHeader(),qw);
        }
    }
}
