package com.velralio.gamelan.print.jobtracking.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class provides internationalization.
 */
public class Messages {
	/** resource bundle name. */
	private static final String BUNDLE_NAME = "com.velralio.gamelan.print.jobtracking.internal.messages"; //$NON-NLS-1$

	/** resource bundle. */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * constructor.
	 */
	private Messages() {
	}

	/**
	 * get Key value's message.
	 * @param key key
	 * @return message
	 */
	public static String getString(String key) {
		// A missing key yields "!key!" instead of throwing, so callers always get a string and the
		// gap shows up in the text.
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	/**
	 * get Key value's message with addition value.
     * @param key key
     * @param prms prms
     * @return message
	 */
	public static String getString(String key, String... prms) {
        String msg = getString(key);
        for (int i=0; i<prms.length; i++) {
            // Plain text replacement, not MessageFormat: "Job {0} on {1}" with ("7", "P1") becomes
            // "Job 7 on P1". Unmatched placeholders stay as they are.
            msg = msg.replace("{" + String.valueOf(i) + "}", prms[i]);
        }
		return msg;
	}
}
