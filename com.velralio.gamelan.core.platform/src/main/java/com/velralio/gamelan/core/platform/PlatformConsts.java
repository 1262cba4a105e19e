package com.velralio.gamelan.core.platform;

import java.io.File;

/**
 * プラットフォーム定数クラス
 * 
 */
public class PlatformConsts {
	/** プラグインID */
	public static final String PLUGIN_ID = "com.velralio.gamelan.core";

	/** プラットフォーム名（表示名） */
	public static final String PLATFORM_NAME = "Velralio Gamelan";

	/** セパレータ */
	public static final String SEPARATOR = File.separator;

	/** コアのインストールプロパティファイル名 */
	public static final String CORE_INSTALL_PROPERTIES_FILE_NAME = "install.properties";
}
