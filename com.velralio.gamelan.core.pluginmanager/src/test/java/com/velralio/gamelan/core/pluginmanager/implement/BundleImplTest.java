/*
 * Two bundles built separately from the same ID and symbolic name, with no version set, must hash
 * alike, be found by contains and compare as 0.
 */
package com.velralio.gamelan.core.pluginmanager.implement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * ID とシンボリック名だけで作ったバンドル (版はまだ無い) も比較・ハッシュ・集合に使えることを確かめる。
 */
class BundleImplTest {

	@Test
	void bundleWithoutVersionCanBeComparedAndHashed() {
		BundleImpl bundle = new BundleImpl(1, "a");
		Set<BundleImpl> set = new HashSet<>();
		assertTrue(set.add(bundle));
		// contains with a different instance passes only if equals and hashCode agree for bundles
		// with the same ID and name.
		assertTrue(set.contains(new BundleImpl(1, "a")));
		assertEquals(0, bundle.compareTo(new BundleImpl(1, "a")));
	}
}
