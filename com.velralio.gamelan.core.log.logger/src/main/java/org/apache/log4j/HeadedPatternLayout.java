package org.apache.log4j;

/**
 * PatternLayoutにヘッダーを設定するための機能を追加したクラス
 *
 */
public class HeadedPatternLayout extends PatternLayout {

    /**
     * ヘッダー文字列
     */
    private String header;

    /**
     * デフォルトコンストラクタ
     */
    public HeadedPatternLayout() {
        super();
    }

    /**
     * 親Class呼び出し処理
     * 
     * @param pattern --- ログパターン
     */
    public HeadedPatternLayout(final String pattern) {
        super(pattern);
    }

    /**
     * ヘッダー取得処理
     * 
     * @return header --- ヘッダー
     */
    @Override
    public String getHeader() {
        // This is null until setHeader is called, and the header writers then skip writing. The
        // setter lets configuration supply the header text.
        return header;
    }

    /**
     * ヘッダー設定処理
     * 
     * @param header --- ヘッダー
     */
    public void setHeader(String header) {
        this.header = header;
    }
}
