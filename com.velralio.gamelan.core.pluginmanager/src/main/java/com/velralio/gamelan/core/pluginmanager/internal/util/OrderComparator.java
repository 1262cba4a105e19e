/*
 * Sorts plug-in entries by ascending order value and puts those with a negative order first,
 * treating them as equal to each other.
 */
package com.velralio.gamelan.core.pluginmanager.internal.util;

import com.velralio.gamelan.core.pluginmanager.PluginEntry;

import java.util.Comparator;

/**
 * Plug-in comparator order.
 *
 */
public class OrderComparator implements Comparator<PluginEntry> {

	/**
	 *{@inheritDoc}
	 */
	@Override
	public int compare(PluginEntry o1, PluginEntry o2) {
		int order1 = o1.getOrder();
		int order2 = o2.getOrder();
		if (order1 < 0) {
			if (order2 < 0) {
				return 0;
			} else {
				return -1;
			}
		} else {  // order1 >= 0
			// Both non-negative: 3 against 5 gives -2. A negative o2 gives a positive result, e.g.
			// 2 against -1 gives 3.
			return (order1-order2);
		}
	}
}
