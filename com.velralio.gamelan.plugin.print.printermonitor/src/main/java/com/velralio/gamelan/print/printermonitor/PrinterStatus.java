package com.velralio.gamelan.print.printermonitor;

import com.velralio.gamelan.print.printermonitor.internal.Messages;

import java.util.Locale;

/**
 * The Class PrinterStatus. Represents status of a printer.
 */
public class PrinterStatus {

	/** The non support. */
	public static final int NON_SUPPORT = 0;

	/** The no response. */
	public static final int NO_RESPONSE = NON_SUPPORT + 1;

	/** The no toner. */
	public static final int NO_TONER = NO_RESPONSE + 1;

	/** The paper jam. */
	public static final int PAPER_JAM = NO_TONER + 1;

	/** The no paper. */
	public static final int NO_PAPER = PAPER_JAM + 1;

	/** The cover open. */
	public static final int COVER_OPEN = NO_PAPER + 1;

	/** The other error. */
	public static final int OTHER_ERROR = COVER_OPEN + 1;

	/** The offline. */
	public static final int OFFLINE = OTHER_ERROR + 1;

	/** The warm up. */
	public static final int WARM_UP = OFFLINE + 1;

	/** The printing. */
	public static final int PRINTING = WARM_UP + 1;

	/** The low toner. */
	public static final int LOW_TONER = PRINTING + 1;

	/** The low paper. */
	public static final int LOW_PAPER = LOW_TONER + 1;

	/** The warning. */
	public static final int WARNING = LOW_PAPER + 1;

	/** The energy save mode. */
	public static final int ENERGY_SAVE_MODE = WARNING + 1;

	/** The ready. */
	public static final int READY = ENERGY_SAVE_MODE + 1;

	/** The unknown. */
	public static final int UNKNOWN = READY + 1;

	/** The status. */
	private int status;

	/** The message key. */
	private String messageKey;

	/** The icon path. */
	private String iconPath;

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public int getStatus() {
		// A status that was never set reads as 0, which equals NON_SUPPORT.
		return status;
	}

	/**
	 * Sets the status.
	 *
	 * @param status
	 *            the new status
	 */
	public void setStatus(int status) {
		// No range check: values outside NON_SUPPORT..UNKNOWN (0..15, each constant one above the
		// previous) are stored as given.
		this.status = status;
	}

	/**
	 * Gets the icon path.
	 *
	 * @return the icon path
	 */
	public String getIconPath() {
		return iconPath;
	}

	/**
	 * Sets the icon path.
	 *
	 * @param iconPath
	 *            the new icon path
	 */
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public String getMessage() {
		// Uses the JVM default locale at the time of the call.
		return getMessage(Locale.getDefault());
	}

	/**
	 * Gets the message.
	 *
	 * @param locale
	 *            the locale
	 * @return the message
	 */
	public String getMessage(Locale locale) {
		// The text comes from the key passed to setMessageKey; the key is null until that setter
		// is called.
		return Messages.getString(messageKey);
	}

	/**
	 * Sets the message key.
	 *
	 * @param messageKey
	 *            the new message key
	 */
	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}
}
