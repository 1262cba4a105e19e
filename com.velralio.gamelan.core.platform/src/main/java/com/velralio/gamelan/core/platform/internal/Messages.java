/*
 * Looks up text in the messages resource bundle, loaded once when the class initializes, and fills
 * positional {n} placeholders with string arguments by plain text replacement.
 */
package com.velralio.gamelan.core.platform.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * メッセージ文字列保持クラス
 * 
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.velralio.gamelan.core.platform.internal.messages";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not throw; it returns the key between '!' marks, e.g.
			// "!message.x!", so the gap shows up in the displayed text.
			return '!' + key + '!';
		}
	}

	/**
	 * リテラル文字列を埋め込む
	 * 
	 * @param key
	 *            キー
	 * @param args
	 *            引数
	 * @return 文字列
	 */
	public static String getString(String key, String... args) {
		// 文字列取得
		String message = getString(key);
		
		// 引数が含まれている定型文章に引数の内容を埋め込む
		for (int index = 0; index < args.length; index++) {
			String argument = args[index];
			// Every occurrence of {index} is replaced, in argument order; text "{0} is running"
			// with argument "A" gives "A is running".
			message = message.replace("{" + index + "}", argument);
		}

		return message;
	}

	private Messages() {
	}
}
