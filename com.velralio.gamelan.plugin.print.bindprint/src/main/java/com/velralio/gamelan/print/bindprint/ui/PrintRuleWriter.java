/*
 * Reads this plugin's stored preferences and turns them into the rule and option XML files through
 * a RuleAccessor rooted in the user data folder. It returns the path of Rule.xml, or null if that
 * file could not be written. Both preference pages call writeRuleFile() after a successful OK.
 */
package com.velralio.gamelan.print.bindprint.ui;

import com.velralio.gamelan.print.bindprint.Activator;
import com.velralio.gamelan.print.bindprint.PluginConsts;
import com.velralio.gamelan.print.bindprint.SpoolerUtils;
import com.velralio.gamelan.print.bindprint.rule.RuleAccessor;

import java.util.Map;

public class PrintRuleWriter {

    /**
     * setPrintOperation is called before write(), which builds the rules from the stored
     * operation. Missing boolean preferences parse as false, because Boolean.parseBoolean(null)
     * returns false. Print log output is always turned on.
     */
    public String writeRuleFile() {

        // データフォルダのパスを取得
        String dataPath = Activator.getLocationService().getDataPath("USER_DATA",
                PluginConsts.PLUGIN_ID);

        // ルールファイルを管理するRuleAccessorを初期化
        RuleAccessor ruleAccessor = new RuleAccessor(dataPath);

        // 設定を読み込む
        Map<String, String> preference = Activator.getPreferenceService()
                .getPreference(PluginConsts.PLUGIN_ID);

        // 送信先プリンタを設定
        ruleAccessor.setPrinterNames(
                SpoolerUtils.getAvailablePrinters(getPrinterNames(preference)));

        // 印刷時の動作とテーマを設定
        ruleAccessor.setPrintOperation(preference.get(PluginConsts.PROPERTY_PRINT_OPERATION));
        // A missing theme preference arrives here as null and is passed on unchanged.
        ruleAccessor.setBackgroundImage(
                preference.get(PluginConsts.PROPERTY_PRINT_OPERATION_THEME));

        // エコチェック実行設定を設定
        ruleAccessor.setEcoCheckSettings(
                Boolean.parseBoolean(
                        preference.get(PluginConsts.PROPERTY_PRINT_ECO_CHECK_COLOR_SELECTED)),
                Boolean.parseBoolean(
                        preference.get(PluginConsts.PROPERTY_PRINT_ECO_CHECK_DUPLEX_SELECTED)),
                Boolean.parseBoolean(
                        preference.get(PluginConsts.PROPERTY_PRINT_ECO_CHECK_NUP_SELECTED)));

        // 印刷経過の通知設定を設定
        ruleAccessor.setTrackingJob(Boolean.parseBoolean(
                preference.get(PluginConsts.PROPERTY_NOTIFICATION_NOTIFY)));

        // 印刷ログの出力設定を設定
        ruleAccessor.setOutputPrintLog(true);

        // ルールファイルを出力
        return ruleAccessor.write();
    }

    /**
     * 保存先プリンタの文字列を解析し、プリンタ名一覧を返す
     *
     * @param preference 設定値（プリンタ名をカンマ区切りで接続した文字列を含む）
     * @return プリンタの文字列をカンマ区切りで解析したもの
     */
    private String[] getPrinterNames(Map<String, String> preference) {
        // プリンタ名のキーで指定された文字列をカンマで分割する

        String printers = preference.get(PluginConsts.PROPERTY_PRINTER);
        // When the printer preference was never stored, an empty array is returned, and
        // RuleAccessor.setPrinterNames ignores empty arrays.
        if (printers == null) {
            return new String[0];
        } else {
            // "A,B" gives {"A","B"}. Spaces are not trimmed, so "A, B" gives {"A"," B"}. Trailing
            // empty parts are dropped, so "A,," gives {"A"}, while "" gives one empty string.
            return printers.split(",");
        }
    }

}
