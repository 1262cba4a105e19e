package com.velralio.gamelan.print.bindprint.ui;

import com.velralio.gamelan.print.bindprint.Activator;
import com.velralio.gamelan.print.bindprint.SpoolerUtils;
import com.velralio.gamelan.print.bindprint.rule.RuleAccessor;

import java.util.Map;

public class PrintRuleWriter {

    public String writeRuleFile() {

        // データフォルダのパスを取得
        String dataPath = Activator.getLocationService().getDataPath("USER_DATA",
                "com.velralio.gamelan.plugin.print.bindprint");

        // ルールファイルを管理するRuleAccessorを初期化
        RuleAccessor ruleAccessor = new RuleAccessor(dataPath);

        // 設定を読み込む
        Map<String, String> preference = Activator.getPreferenceService()
                .getPreference("com.velralio.gamelan.plugin.print.bindprint");

        // 送信先プリンタを設定
        ruleAccessor.setPrinterNames(
                SpoolerUtils.getAvailablePrinters(getPrinterNames(preference)));

        // 印刷時の動作とテーマを設定
        ruleAccessor.setPrintOperation(preference.get("com.velralio.gamelan.plugin.print.bindprint.print.operation"));
        ruleAccessor.setBackgroundImage(
                preference.get("com.velralio.gamelan.plugin.print.bindprint.print.operation.theme"));

        // エコチェック実行設定を設定
        ruleAccessor.setEcoCheckSettings(
                Boolean.parseBoolean(
                        preference.get("com.velralio.gamelan.plugin.print.bindprint.print.ecoCheck.colorSelected")),
                Boolean.parseBoolean(
                        preference.get("com.velralio.gamelan.plugin.print.bindprint.print.ecoCheck.duplexSelected")),
                Boolean.parseBoolean(
                        preference.get("com.velralio.gamelan.plugin.print.bindprint.print.ecoCheck.nupSelected")));

        // 印刷経過の通知設定を設定
        ruleAccessor.setTrackingJob(Boolean.parseBoolean(
                preference.get("com.velralio.gamelan.plugin.print.bindprint.notification.notify")));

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

        String printers = preference.get("com.velralio.gamelan.plugin.print.bindprint.printer");
        if (printers == null) {
            return new String[0];
        } else {
            return printers.split(",");
        }
    }

}
