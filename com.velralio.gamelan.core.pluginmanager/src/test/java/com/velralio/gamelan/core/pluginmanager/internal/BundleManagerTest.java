/*
 * Gives BundleManager a fake context that lists two versions of one symbolic name. It then sends
 * one UPDATED event per bundle, each carrying a newer version under the same ID. The fakes are
 * dynamic proxies that answer by method name only, so the manager sees just IDs, the name x,
 * versions and the INSTALLED state.
 */
package com.velralio.gamelan.core.pluginmanager.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Version;

/**
 * 同じシンボリック名の版が二つ入っているとき、片方の更新イベントでその版だけが新しい版に入れ替わることを確かめる。
 */
class BundleManagerTest {

	/**
	 * Every call on the proxy returns answer applied to the method name, and the arguments are
	 * ignored. A method the answer does not know gets null, which throws NullPointerException if
	 * its return type is primitive.
	 */
	private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> answer.apply(m.getName())));
	}

	private static Bundle bundle(long id, String version) {
		// Every fake bundle uses the symbolic name x, so the installed versions differ only by ID
		// and version.
		return proxy(Bundle.class, name -> name.equals("getBundleId") ? (Object) id : name.equals("getSymbolicName") ? "x"
				: name.equals("getVersion") ? new Version(version) : name.equals("getState") ? (Object) Bundle.INSTALLED : null);
	}

	@Test
	void updateReplacesOnlyTheUpdatedVersion() {
		Bundle[] bundles = {bundle(1, "1.0.0"), bundle(2, "2.0.0")};
		// The context answers only getBundles, which returns the two starting versions, 1.0.0 with
		// ID 1 and 2.0.0 with ID 2.
		BundleManager manager = BundleManager.getBundleManager(proxy(BundleContext.class, name -> name.equals("getBundles") ? bundles : null));
		for (Bundle updated : new Bundle[] {bundle(1, "1.5.0"), bundle(2, "2.5.0")}) {
			// Each event carries a newer version under an existing ID. Since the name is shared,
			// only the ID ties the event to one of the two installed versions.
			manager.bundleChanged(new BundleEvent(BundleEvent.UPDATED, updated));
		}
		assertTrue(manager.hasBundle("x", "1.5.0") && manager.hasBundle("x", "2.5.0"));
		// Neither original version may remain after both updates.
		assertFalse(manager.hasBundle("x", "1.0.0") || manager.hasBundle("x", "2.0.0"));
	}
}
