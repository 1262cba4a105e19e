/*
 * Looks up strings in this package's messages bundle and returns the key wrapped in exclamation
 * marks when it is missing. An overload also substitutes numbered {n} markers with the given
 * values.
 */
package com.velralio.gamelan.print.logreport;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * messages.propertiesから文字列を取得するためのクラス
 */
public class Messages {

    /** プロパティーファイル名（package(必ず直下)名を含む） */
    private static final String BUNDLE_NAME = "com.velralio.gamelan.print.logreport.messages";

    /** ResourceBundleオブジェクト */
    private static final ResourceBundle RESOURCE_BUNDLE = 
                                        ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * コンストラクタ
     */
    private Messages() {
    }

    /**
     * ResourceBundleのオブジェクトから文字列を取得します。
     * 
     * @param key
     *            プロパティーファイルに設定されている文字列のキー
     * @return プロパティーファイルに設定されている値、設定されていない場合は エラーメッセージ
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields a visible marker instead of an exception, for example
            // !window.title!.
            return '!' + key + '!';
        }
    }
    
    /**
     * ResourceBundleのオブジェクトから文字列を取得します。パラメータ置換できます。
     * 
     * @param key
     *            プロパティーファイルに設定されている文字列のキー
     * @param params
     *            文字列の{0}～{n}を置き換える要素
     * @return プロパティーファイルに設定されている値、設定されていない場合は エラーメッセージ
     */
    public static String getString(String key, String... params) {
        String ms = getString(key);
        for (int i = 0; i < params.length; i++) {
            // This is plain text replacement, not MessageFormat: value "{0} of {1}" with params
            // "3" and "5" gives "3 of 5". Markers without a matching param stay as written.
            ms = ms.replace("{" + i + "}", params[i]);
        }
        
        return ms;
    }
}
