/*
 * Caches SWT images and colors in static maps, so each image key or RGB value creates one native
 * resource and later calls get the same instance. Images load either from an absolute file path or
 * as a class loader resource, and colors are created on the current thread's Display. dispose
 * releases every cached image and color and empties both maps, so later calls create fresh
 * resources. System colors are handed out uncached and are never disposed here.
 */
package com.velralio.gamelan.core.ui.util;

import com.velralio.gamelan.core.ui.Activator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * UI関連リソースの静的管理クラス。
 * 使い終わったら{@link #dispose()}で破棄してください。
 *（プログラムの最後でいいです）。
 */
public class ResourceManager {

	/**
	 * 読み込まれた画像。
	 */
	private static Map<String, Image> images = new HashMap<String, Image>();

	/**
	 * 使用されたカラー。
	 */
	private static Map<RGB, Color> colors = new HashMap<RGB, Color>();

	/**
	 * 静的メソッドしか提供しないので、インスタンス化不可。
	 */
	private ResourceManager(){
		// インスタンス化禁止なので、実装無し。
	}

	/**
	 * クラスローダー無しで画像を構築します。<br>
	 * 独自プラグインのコードからの呼び出しの場合は、かわりにクラスローダーを与えるメソッドを使用してください。<br>
	 * 画像が一度呼び出されていた場合は、同じインスタンスが返されます。<br>
	 * @param path 画像ファイルまでのパス。
	 * @return 画像リソース。
	 */
	public static synchronized Image getImage(String path) {
		// A null loader makes relative paths resolve through this class's own class loader.
		return getImage(null, path);
	}

	/**
	 * クラスローダーを指定して画像を構築します。<br>
	 * 画像が一度呼び出されていた場合は、同じインスタンスが返されます。<br>
	 * @param loader クラスローダー。
	 * @param path 画像ファイルまでのパス。
	 * @return 画像リソース。
	 */
	public static synchronized Image getImage(ClassLoader loader, String path) {
		// セパレータは半角スラッシュ
		String normalizedPath = path.replace("\\", "/");
		// 絶対パスの場合は、クラスローダーは無関係
		File file = new File(normalizedPath);
		String key = null;
		if (file.isAbsolute()) {
			key = normalizedPath;
		} else {
			// For relative paths, the loader's string form is appended, so the same path under two
			// loaders is cached twice; for example "icons/a.png" with a null loader gets the key
			// "icons/a.pngnull".
			key = normalizedPath + loader;
		}
		Image image = images.get(key);
		if (image == null) {
			if (file.isAbsolute()) {
				// Absolute paths are read straight from the file system, and the loader is
				// ignored.
				image = new Image(getDisplay(), normalizedPath);
			} else {
				InputStream in;
				if (loader == null) {
					// クラスローダーが指定されなければ、このクラスのクラスローダーを使用する。
					in = ResourceManager.class.getClassLoader().getResourceAsStream(normalizedPath);
				} else {
					in = loader.getResourceAsStream(normalizedPath);
				}
				// try-with-resources closes the stream after the Image has been built, so the only
				// IOException caught here comes from close.
				try (in) {
					image = new Image(getDisplay(), in);
				} catch (IOException e) {
					// 読み込み済みなので、閉じるときの失敗は無視する。
				}
			}
			// Later calls with the same key return this instance without reading the file again.
			images.put(key, image);
		}
		return image;
	}

	/**
	 * システムカラーを取得します。
	 * @param systemColorId システムカラーID。
	 * @return システムカラー。
	 */
	public static synchronized Color getColor(int systemColorId) {
		// System colors belong to the Display, so they are neither cached nor disposed by dispose.
		return Display.getCurrent().getSystemColor(systemColorId);
	}

	/**
	 * 指定されたカラー情報からカラーを取得します。
	 * @param rgb RGBカラー情報。
	 * @return カラーインスタンス。
	 */
	public static synchronized Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null) {
			// Display.getCurrent only returns a display on the UI thread, so this method must be
			// called from that thread.
			Display display = Display.getCurrent();
			color = new Color(display, rgb);
			// RGB compares by its components, so equal values share one Color.
			colors.put(rgb, color);
		}
		return color;
	}

	/**
	 * 使用されているリソースをすべて解放します。
	 */
	public static void dispose() {
		disposeImages();
		disposeColors();
	}

	/**
	 * すべての画像を解放します。
	 */
	private static void disposeImages() {
		for (Image image : images.values()) {
			// The null check skips any null entries stored by getImage.
			if (image != null) {
				image.dispose();
			}
		}
		images.clear();
	}

	/**
	 * すべての色を解放します。
	 */
	private static void disposeColors() {
		for (Color color : colors.values()) {
			color.dispose();
		}
		colors.clear();
	}

	/**
	 * ディスプレイを取得します。
	 * @return ディスプレイ。
	 */
	private static Display getDisplay() {
		// Images are created on the tray icon's shell display, while colors use the current
		// thread's display.
		return Activator.getTrayIcon().getShell().getDisplay();
	}
}
