/*
 * On bundle start, takes an exclusive file lock in the user data directory, then tries to bind the
 * port named by the org.osgi.service.http.port system property to tell whether another instance is
 * already running. If the port is taken, it marks the process as duplicated, shows a dialog
 * listing installed product names (only when this process got the lock), releases the lock, shuts
 * down the framework and exits the JVM. Otherwise it registers one LocationServiceImpl and a
 * PreferenceServiceImpl wired to that same instance as OSGi services. The lock and channel fields
 * stay held until stop releases them.
 */
package com.velralio.gamelan.core.platform.internal;

import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.platform.Property;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * OSGi アクティベータ
 * 
 */
public class Activator implements BundleActivator {
	/** BundleContext */
	private static BundleContext context = null;
	/** ロックしているファイル名 */
	private String lockName = "";
	/** ロックしているファイルチャネル */
	private FileChannel fChannel = null;
	/** ロックチャネル */
	private FileLock fLock = null;

	/**
	 * BundleContext を取得する
	 */
	public static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// Set before any other step, including the early-exit path, so getContext works for as
		// long as this bundle is starting.
		Activator.context = context;
		// This one instance supplies the lock path and the products directory, and is the one
		// later registered, so all of them share the same resolved paths.
		LocationService locationService = new LocationServiceImpl();
		// ロックしてみる
		boolean isLocked = lock(locationService);
		// 自身のアプリケーションソケットがあるか調査
		if(isDuplicated()) {
			System.setProperty(Property.PROPERTY_DUPLICATED, "true");
			// The dialog appears only when this process holds the file lock; without the lock the
			// process still exits, but silently.
			if(isLocked) {
				// 起動しているアプリケーション名を通知する
				Display display = new Display();
				Shell parent = new Shell(display);
				List<String> productNameList = getProductNames(locationService);
				StringBuilder message = new StringBuilder();
				// The message key's {0} placeholder is replaced by the platform name through
				// Messages.getString(key, args).
				message.append(
						Messages.getString("message.launchDuplicate",
								PlatformConsts.PLATFORM_NAME))
						.append("\r\n\r\n");
				for (String productName : productNameList) {
					message.append(" - ").append(productName).append("\r\n");
				}
				// openInformation blocks until the user closes the dialog, so shutdown and exit
				// wait for it.
				MessageDialog.openInformation(parent, PlatformConsts.PLATFORM_NAME,
						message.toString());
				display.dispose();
			}
			// プロセスを終了する
			releaseLock();
			// Any shutdown error is only printed; the finally block runs System.exit(0) in every
			// case, so the JVM ends with status 0 even if shutdown throws.
			try {
				EclipseStarter.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				System.exit(0);
			}
			return;
		}
		// OSGi サービス登録
		context.registerService(LocationService.class, locationService,
				null);
		// The location service is set before registration because every path lookup in the
		// preference service dereferences it.
		PreferenceServiceImpl preferenceService = new PreferenceServiceImpl();
		preferenceService.setLocationService(locationService);
		context.registerService(PreferenceService.class, preferenceService,
				null);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// ロック解放
		releaseLock();
	}

	/**
	 * ロックをかける
	 * 
	 * @param locationService ロケーションサービス
	 * @return true:ロックできた場合
	 */
	private boolean lock(LocationService locationService) {
		// The lock file is USER_DATA base + separator + plugin id + separator + "lock";
		// getDataPath creates the parent directories, so FileOutputStream can create the file.
		lockName = locationService.getDataPath("USER_DATA",
				PlatformConsts.PLUGIN_ID) + File.separator + "lock";
		File lockFile = new File(lockName);
		try {
			// The channel is kept in a field rather than closed here, because closing a
			// FileChannel releases any lock taken through it.
			fChannel = new FileOutputStream(lockFile).getChannel();
			// ロックを試みる
			fLock = fChannel.tryLock();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			// Returning from finally makes the result depend only on fLock: tryLock gives null
			// when another process holds the lock, and the caught exceptions leave fLock null, so
			// both cases yield false.
			return (fLock == null) ? false : true;
		}
	}

	/**
	 * ロックを解放する
	 */
	private void releaseLock() {
		// Called on the duplicate-exit path and from stop; the lock is released before its channel
		// is closed, each is null-checked because lock may have failed, and IO errors are ignored.
		try {
			if (fLock != null) {
				fLock.release();
			}
			if (fChannel != null) {
				fChannel.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * 自身が既に動いているかどうか
	 * 
	 * @return true:既に起動している場合
	 */
	private boolean isDuplicated() {
		int port = Integer.getInteger("org.osgi.service.http.port");
		ServerSocket socket = null;
		try {
			// BindException means the port is already in use and is taken as another running
			// instance; any other exception counts as not duplicated. The socket is closed in
			// finally right away, so a successful probe leaves the port free.
			socket = new ServerSocket(port);
		} catch (BindException e) {
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	/**
	 * 起動しているアプリケーション名を設定ファイルから取得する
	 * 
	 * @param locationService ロケーションサービス
	 * @return アプリケーション名リスト
	 */
	private List<String> getProductNames(LocationService locationService) {
		List<String> productNameList = new ArrayList<String>();
		// Each subdirectory of install path/products is read as a product holding a Setup.ini, and
		// its ProductName entry becomes one list item.
		String productsPath = locationService.getInstallPath() + "/products";
		File path = new File(productsPath);
		// If products is missing or not a directory, the list stays empty and the dialog shows
		// only its header line.
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			for (File file : files) {
				File setup = new File(file, "Setup.ini");
				Product product = new Product(setup);
				productNameList.add(product.getProperties().get("ProductName"));
			}
		}
		return productNameList;
	}

}
