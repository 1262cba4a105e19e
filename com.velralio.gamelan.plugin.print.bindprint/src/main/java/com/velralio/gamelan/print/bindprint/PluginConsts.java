/*
 * Preference keys, each prefixed with the plugin id, and the string values stored under them for
 * print operation, eco check, per-printer and notification settings; AppAccessor splits the value
 * under the printer key on commas.
 */
package com.velralio.gamelan.print.bindprint;

public class PluginConsts {
	/**
	 * AppAccessor builds its printer key from its own copy of this literal, so the two must match
	 * for a value stored under PROPERTY_PRINTER to be read there.
	 */
	public static final String PLUGIN_ID = "com.velralio.gamelan.plugin.print.bindprint";

	/*印刷に関する情報*/
	public static final String PROPERTY_PRINT_OPERATION = PLUGIN_ID + ".print.operation";
	public static final String PROPERTY_PRINT_OPERATION_THEME = PLUGIN_ID + ".print.operation.theme";
	public static final String PROPERTY_PRINT_ECO_CHECK_COLOR_SELECTED = PLUGIN_ID + ".print.ecoCheck.colorSelected";
	public static final String PROPERTY_PRINT_ECO_CHECK_DUPLEX_SELECTED = PLUGIN_ID + ".print.ecoCheck.duplexSelected";
	public static final String PROPERTY_PRINT_ECO_CHECK_NUP_SELECTED = PLUGIN_ID + ".print.ecoCheck.nupSelected";

	/*プリンタ単位のプロパティ*/
	public static final String PROPERTY_PRINTER = PLUGIN_ID + ".printer";

	/*通知に関するプロパティ*/
	public static final String PROPERTY_NOTIFICATION_NOTIFY = PLUGIN_ID + ".notification.notify";
	public static final String PROPERTY_NOTIFICATION_NOTIFY_OPERATION = PLUGIN_ID + ".notification.notify.operation";

	/**チェックされている*/
	public static final String VALUE_GREEN = "green";
	/**印刷完了通知*/
	public static final String VALUE_POP = "pop";
	/*---印刷操作*/
	/**簡易印刷*/
	public static final String VALUE_SIMPLE = "simple";
	/*印刷操作oreco詳細表示*/
	/**常に表示*/
	public static final String VALUE_SHOW_DETAIL = "showDetail";
	/**非表示を選択可能*/
	public static final String VALUE_CHOOSE_SHOW_DETAIL = "chooseShowDetail";
	/**表示しない*/
	public static final String VALUE_NEVER_SHOW_DETAIL = "neverShowDetail";
	/*---カラー印刷&ecoモード*/
	/**自動のみ*/
	public static final String VALUE_EASY_PRINT = "easyPrint";
	/**自動とプレビューを選択可能*/
	public static final String VALUE_PRINT_PREVIEW = "printPreview";
	/**プレビューのみ*/
	public static final String VALUE_ONLY_ECO_CHECK = "onlyEcoCheck";

}
