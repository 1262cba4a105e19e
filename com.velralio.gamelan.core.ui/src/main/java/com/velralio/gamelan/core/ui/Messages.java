/*
 * Looks up localized strings in a resource bundle that is loaded once when the class initializes.
 * A missing key returns the key wrapped in '!'. Positional placeholders {0}, {1} and so on are
 * filled by plain text replacement.
 */
package com.velralio.gamelan.core.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.velralio.gamelan.core.ui.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A char plus a String concatenates, so a missing key "x" yields "!x!".
			return '!' + key + '!';
		}
	}

	public static String getString(String key, String... values) {
		String value = getString(key);
		// Each {i} is replaced literally and in order, with no MessageFormat quoting. For example,
		// "Hi {0}" with "A" gives "Hi A".
		for (int i = 0; i < values.length; ++i) {
			value = value.replace("{" + i + "}", values[i]);
		}
		return value;
	}
}
