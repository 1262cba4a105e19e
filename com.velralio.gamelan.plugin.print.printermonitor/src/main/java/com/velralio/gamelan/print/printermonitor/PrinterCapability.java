package com.velralio.gamelan.print.printermonitor;

/**
 * The Class PrinterCapability. Represents capability of a printer.
 */
public class PrinterCapability {

	/** The color unknown. */
	final static public int COLOR_UNKNOWN = -1;

	/** The mono. */
	final static public int MONO = 1;
	
	/** The mono color. */
	final static public int MONO_COLOR = 2;
	
	/** The color. */
	final static public int COLOR = 4;

	/** The manual feed input. */
	final static public int MANUAL_FEED_INPUT = 1000;
	
	/** The envelope feed input. */
	final static public int ENVELOPE_FEED_INPUT = 1003;
	
	/** The duplex. */
	final static public int DUPLEX = 2000;
	
	/** The thick paper. */
	final static public int THICK_PAPER = 2001;
	
	/** The electric sort. */
	final static public int ELECTRIC_SORT = 2002;
	
	/** The replot printing. */
	final static public int REPLOT_PRINTING = 2003;
	
	/** The secure printing. */
	final static public int SECURE_PRINTING = 2004;
	
	/** The job spooler printing. */
	final static public int JOB_SPOOLER_PRINTING = 2005;
	
	/** The sort output. */
	final static public int SORT_OUTPUT = 3000;
	
	/** The stack output. */
	final static public int STACK_OUTPUT = 3001;
	
	/** The staple output. */
	final static public int STAPLE_OUTPUT = 3003;
	
	/** The punch output. */
	final static public int PUNCH_OUTPUT = 3004;
	
	/** The folding output. */
	final static public int FOLDING_OUTPUT = 3005;
	
	/** The doggy tail output. */
	final static public int DOGGY_TAIL_OUTPUT = 3006;
	
	/** The staple center. */
	final static public int STAPLE_CENTER = 3008;
	
	/** The paper inserter output. */
	final static public int PAPER_INSERTER_OUTPUT = 3009;
	
	/** The copy server. */
	final static public int COPY_SERVER = 5000;
	
	/** The operation panel lock. */
	final static public int OPERATION_PANEL_LOCK = 5006;
	
	/** The document box. */
	final static public int DOCUMENT_BOX = 5007;

	/** The color. */
	private Integer color = COLOR_UNKNOWN;

	/** The options. */
	private Integer[] options = null;

	/**
	 * Gets the color.
	 *
	 * @return the color
	 */
	public Integer getColor() {
		// Returns COLOR_UNKNOWN (-1) until setColor is called, or null if null was set.
		return color;
	}

	/**
	 * Sets the color.
	 *
	 * @param color
	 *            the new color
	 */
	public void setColor(Integer color) {
		// Any Integer is stored, including null and values other than MONO, MONO_COLOR or COLOR.
		this.color = color;
	}

	/**
	 * Gets the options.
	 *
	 * @return the options
	 */
	public Integer[] getOptions() {
		// Returns null, not an empty array, until setOptions is called. The stored array itself is
		// returned, so writes to it change this capability.
		return options;
	}

	/**
	 * Sets the options.
	 *
	 * @param options
	 *            the new options
	 */
	public void setOptions(Integer[] options) {
		// Keeps the caller's array reference, so later changes by the caller show through
		// getOptions; null is accepted.
		this.options = options;
	}

}
