/*
 * Looks up an OSGi service by class name through the bundle context that Activator exposes. It
 * returns null instead of failing when there is no context yet or no registration.
 */
package com.velralio.gamelan.core.platform;

import com.velralio.gamelan.core.platform.internal.Activator;

import org.osgi.framework.BundleContext;

/**
 * OSGi サービス取得クラス
 * 
 */
public class ServiceReference {

	/**
	 * 登録済みの OSGi サービスを取得
	 * 
	 * @param clazz
	 *            サービスのクラス
	 * @return サービス（バンドル未起動または未登録の場合は null）
	 */
	public static Object getService(Class<?> clazz) {
		BundleContext context = Activator.getContext();
		if (context == null) {
			return null;
		}
		// The lookup uses the fully qualified class name, so the service must be registered under
		// exactly that name.
		org.osgi.framework.ServiceReference<?> reference = context
				.getServiceReference(clazz.getName());
		if (reference == null) {
			return null;
		}
		return context.getService(reference);
	}
}
