package com.velralio.gamelan.print.printermonitor.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The Class Messages. Messages accessor.
 */
public class Messages {
	
	/** The Constant BUNDLE_NAME. */
	private static final String BUNDLE_NAME = "com.velralio.gamelan.print.printermonitor.internal.messages";
	
	/** The resource bundle. */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * Instantiates a new messages.
	 */
	private Messages() {
	}

	/**
	 * Gets the string.
	 *
	 * @param key
	 *            the key
	 * @return the string
	 */
	public static String getString(String key) {
		// A missing key never throws; the key comes back wrapped in '!' so the gap shows up in the
		// displayed text.
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Gets the string.
	 *
	 * @param key
	 *            the key
	 * @param args
	 *            the args
	 * @return the string
	 */
	public static String getString(String key, String... args) {
		String dst = getString(key);
		for (int i = 0; i < args.length; i++) {
			// Placeholders are replaced literally by position, e.g. "{0} of {1}" with ("2", "5")
			// gives "2 of 5"; no MessageFormat quoting or number formatting applies.
			dst = dst.replace("{" + i + "}", args[i]);
		}
		return dst;
	}
}
