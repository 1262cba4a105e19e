package com.velralio.gamelan.print.util.spooler;

/**
 * In SpoolerUtilityServiceImpl the String getters return null when the native call gives no
 * result, and getPrinterNames returns an empty array rather than null.
 */
public interface SpoolerUtilityService {

    /**
     * 印刷可能なプリンター名リストを取得します。
     *
     * @return プリンター名リスト
     */
    public String[] getPrinterNames();

    /**
     * プリンター名からIPアドレスを取得します。
     *
     * @param printerName プリンター名
     * @return IPアドレス
     */
    public String getHostAddress(String printerName);

    /**
     * ジョブの終了状態を追跡し、終了時にコールバックを呼び出します。
     *
     * @param printerName プリンター名
     * @param jobId ジョブID
     * @param callback コールバック
     */
    public void trackJobStatus(String printerName, int jobId, EndJobCallback callback);

    /**
     * プリンターのジョブ数を取得します。
     *
     * @param printerName プリンター名
     * @return ジョブ数、取得できない場合は-1
     */
    public int getJobCount(String printerName);

    /**
     * プリンターのポート名を取得します。
     *
     * @param printerName プリンター名
     * @return ポート名
     */
    public String getPortName(String printerName);

    /**
     * プリンターのドライバタイプを取得します。
     *
     * @param printerName プリンター名
     * @return ドライバタイプ
     */
    public String getDriverType(String printerName);

}
