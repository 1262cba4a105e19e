/*
 * Reports the language code of the JVM's default locale, read fresh on each call.
 */
package com.velralio.gamelan.core.util;

import java.util.Locale;

/**
 * 実行環境の言語を取得するクラス.
 */
public class LanguageString {

    private LanguageString() {
    }

    /**
     * 既定のロケールの言語コード（「ja」、「en」など）を返します. ファイル名の接尾辞に使います。
     *
     * @return 2文字の言語コード
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
