package com.velralio.gamelan.core.update;

import java.io.IOException;
import java.net.MalformedURLException;

import org.osgi.framework.BundleException;

/**
 * プロダクトをアップデートするサービスを提供するインターフェイスを定義します.
 */
public interface ProductUpdateService {
    /**
     * アップデートを行います.
     * @throws MalformedURLException 文字列が不適切でURLを構成できない場合に発生します
     * @throws NetworkException ネットワーク異常が発生した場合に発生します
     * @throws ProcessExecuteException プロセスの実行が失敗した場合に発生します
     * @throws BundleException バンドル操作が失敗した場合に発生します
     * @throws IOException 入出力に失敗した場合に発生
     */
    void manualUpdate() throws MalformedURLException, NetworkException, ProcessExecuteException, BundleException,
                    IOException;

    /**
     * アップデートをチェックします.
     * @return アップデート候補のプロダクト一覧
     * @throws MalformedURLException 文字列が不適切でURLを構成できない場合に発生します
     * @throws IOException 入出力が失敗、あるいは割り込まれた場合に発生します
     */
    Product[] getUpdate() throws MalformedURLException, IOException;
}
