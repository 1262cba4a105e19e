/*
 * Looks up message text by key in a properties resource bundle and fills in numbered placeholders.
 * A missing key gives a marked string instead of an exception.
 */
package com.velralio.gamelan.print.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messageクラスです。<br/>
 *
 * 指定したkeyで、プロパティファイルに記載されたメッセージを返します。<br/>
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.velralio.gamelan.print.util.messages"; //$NON-NLS-1$

    /**
     * Loaded once, when the class is initialized. If the bundle is missing, getBundle throws and
     * the class cannot be used.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * コンストラクタです。
     */
    private Messages() {
    }

    /**
     * 指定したkeyのメッセージを返します。
     *
     * @param key プロパティファイルのキー
     * @return メッセージ
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back wrapped in exclamation marks, for example key foo gives
            // "!foo!".
            return '!' + key + '!';
        }
    }

    /**
     * 指定したkeyのメッセージを返します。
     *
     * @param key プロパティファイルのキー
     * @param insertWords 埋込文字
     * @return メッセージ
     */
    public static String getString(String key, String... insertWords) {
        String msg = getString(key);
        for (int i = 0; i < insertWords.length; i++) {
            // Replaces literal "{i}" text, not MessageFormat syntax, and every copy of it. For
            // example "{0} on {1}" with ("A", "B") gives "A on B". Placeholders with no matching
            // argument are left as they are.
            msg = msg.replace("{" + i + "}", insertWords[i]);
        }
        return msg;
    }
}
