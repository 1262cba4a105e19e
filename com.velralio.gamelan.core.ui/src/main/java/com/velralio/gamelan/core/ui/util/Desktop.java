package com.velralio.gamelan.core.ui.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * {@code java.awt.Desktop} のラッパークラス。
 */
public class Desktop {

	/**
	 * ファイルを関連付けられたアプリケーションで実行します。引数のパスに指定するファイルはシステム上に存在しなければなりません。
	 * 起動時の {@link IOException} は捕捉してスタックトレースを出力します。
	 * @param path ファイルのパス。nullの場合は何もしません。
	 */
	public static void open(String path) {
		// A null path does nothing. Backslashes become slashes. The file must exist, because
		// java.awt.Desktop.open rejects a missing file with IllegalArgumentException.
		if (path != null) {
			// '\'は'/'に変換しておく。
			String uniformedPath = path.replace("\\", "/");

			java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
			try {
				desktop.open(new File(uniformedPath));
			} catch (IOException e) {
				// 起動エラーくらい無視していいかも。
				e.printStackTrace();
			}
		}
	}

	/**
	 * 引数のURIで参照されるURL、ファイルシステムをデフォルトのブラウザで開きます。
	 * {@link IOException} と {@link URISyntaxException} は捕捉してスタックトレースを出力します。
	 * @param uri URLまたはファイルシステムのURI。nullの場合は何もしません。
	 */
	public static void browse(String uri) {
		// A null URI does nothing.
		if (uri != null) {
			// '\'は'/'に変換しておく。
			String uniformedUri = uri.replace("\\", "/");

			java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
			try {
				// In this branch the string goes to xdg-open without being parsed, so a
				// URISyntaxException cannot occur.
				if (!desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
					// GTK が http を扱えない Linux では xdg-open で開く
					new ProcessBuilder("xdg-open", uniformedUri).start();
					return;
				}
				desktop.browse(new URI(uniformedUri));
			} catch (IOException e) {
				// 起動エラーくらい無視していいかも。
				e.printStackTrace();
			} catch (URISyntaxException e) {
				// 起動エラーくらい無視していいかも。
				e.printStackTrace();
			}
		}
	}
}
