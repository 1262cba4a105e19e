/*
 * Looks up UI strings in a resource bundle loaded once when the class is initialized, and returns
 * "!key!" for missing keys. A second overload replaces positional placeholders such as {0} and {1}
 * with the given arguments.
 */
package com.velralio.gamelan.print.bindprint.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 文字列管理クラス
 *
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.velralio.gamelan.print.bindprint.ui.messages";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
        // デフォルトコンストラクタ禁止
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key gives, for example, "!title!" instead of an exception, so the gap
            // shows up in the UI.
            return '!' + key + '!';
        }
    }

    /**
     * リソースバンドルに格納されたメッセージにパラメーターを埋め込みます
     * @param key メッセージキー
     * @param args パラメーター
     * @return パラメータ埋め込み後のメッセージ
     */
    public static String getString(String key, String... args) {
        String baseString = getString(key);
        for (int i = 0; i < args.length; i++) {
            // This is plain text replacement, not MessageFormat: "{0}-{1}" with "a","b" becomes
            // "a-b". Placeholders without a matching argument stay as written, and a null argument
            // throws a NullPointerException.
            baseString = baseString.replace("{" + i + "}", args[i]);
        }
        return baseString;
    }

}
