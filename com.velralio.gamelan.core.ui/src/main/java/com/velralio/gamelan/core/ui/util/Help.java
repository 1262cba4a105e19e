/*
 * Finds a help file under a plugin's install directory and opens it with the system's associated
 * application while a busy indicator shows on the given shell's display. show resolves the path
 * first, trying the current language and then "en", and passes it to Desktop.open only if a file
 * was found; if neither exists, nothing opens and no message appears.
 */
package com.velralio.gamelan.core.ui.util;

import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.util.LanguageString;

import java.io.File;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

/**
 * ヘルプの表示機能を提供するクラス。
 */
public class Help {

	/**
	 * ヘルプを表示します。
	 * <p>このメソッドで使用するプラグインには、ヘルプファイルが 「<i>プラグインインストールディレクトリ</i>/help/<i>言語ID</i>/operation/int/<i>ヘルプファイル名</i>」にあることが必要です。言語IDは言語別ディレクトリ格納時に使用する2文字のIDです。言語IDのディレクトリにヘルプファイルが存在しない場合 は、「en」ディレクトリを使用します。ヘルプファイルが「en」ディレクトリにも無い場合は、何も表示しません。</p>
	 * <p>メソッド引数「{@code isPf}」がtrueの場合は「operation」の代わりに「pf_operation」となります。</p>
	 * <p>例えば日本語環境でプラグインインストールディレクトリが「plugins/com.velralio.gamelan.oprmf.plugin」の場合、プラグイン「com.velralio.gamelan.oprmf.plugin」のヘルプは次のディレクトリになります。
	 *   <pre>plugins/com.velralio.gamelan.oprmf.plugin/help/ja/operation/int/</pre>
	 * </p>
	 * @param shell ビジーインジケータを表示するウィンドウ。
	 * @param pluginId プラグインID
	 * @param isPf 「pf_operation」ディレクトリを使用する場合はtrue、「operation」ディレクトリを使用する場合はfalse。
	 * @param helpFileName ヘルプファイル名。「opr_01.html」「system_01.html」など。
	*/
	public static void show(final Shell shell, final String pluginId, final boolean isPf, final String helpFileName) {
		// The path is resolved before the busy indicator starts, so the file existence checks in
		// getHelpFilePath run without it.
		final String helpFilePath = getHelpFilePath(pluginId, isPf, helpFileName);
		BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
			@Override
			public void run() {
				// A null path means neither the current-language file nor the "en" file exists, so
				// the help request is silently ignored.
				if (helpFilePath != null) {
					Desktop.open(helpFilePath);
				}
			}
		});
	}

	/**
	 * ヘルプファイルのパスを取得する。
	 * @param pluginId プラグインID。
	 * @param isPf 「pf_operation」ディレクトリを使用する場合はtrue、「operation」ディレクトリを使用する場合はfalse。
	 * @param helpFileName ヘルプファイル名。
	 * @return ヘルプファイルのパス。ファイルが見つからない場合はnull。
	 */
	private static String getHelpFilePath(String pluginId, boolean isPf, String helpFileName) {
		String helpFilePath = null;

		String pluginInstallPath = Activator.getLocationService().getPluginsPath(pluginId);

		String operationDir = null;
		if (isPf) {
			operationDir = "pf_operation";
		} else {
			operationDir = "operation";
		}
		// For example, with isPf false, language "ja" and helpFileName "opr_01.html", this gives
		// <install>/help/ja/operation/int/opr_01.html.
		helpFilePath = pluginInstallPath + "/help/" + LanguageString.getLanguage() + "/" + operationDir + "/int/" + helpFileName;

		// 現在の言語のファイルが無ければ「en」を探し、それも無ければヘルプは存在しない。
		if (!(new File(helpFilePath)).exists()) {
			// Falls back to the same subpath under "en", keeping the chosen operation directory.
			helpFilePath = pluginInstallPath + "/help/en/" + operationDir + "/int/" + helpFileName;
			if (!(new File(helpFilePath)).exists()) {
				// Null tells show that there is no help to open.
				helpFilePath = null;
			}
		}

		return helpFilePath;
	}
}
