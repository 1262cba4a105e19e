package com.velralio.gamelan.core.util.xml;

import java.io.File;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlWriter {
    /**
     * オブジェクトを XML ファイルに書き出します. 親フォルダが無ければ作成します。
     *
     * @param source 書き出すオブジェクト（simple-xml の注釈付き）
     * @param filename 出力する XML ファイルのパス
     * @return 書き出せた場合は true、書き出せなかった場合は false
     */
    public boolean writeToFile(Object source, String filename) {
        Serializer serializer = new Persister();

        try {
            // Made absolute so that a bare name like "Rule.xml" still has a parent folder;
            // otherwise getParentFile would return null.
            File file = new File(filename).getAbsoluteFile();
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // If the folders cannot be created, write throws and the method returns false.
                parent.mkdirs();
            }
            serializer.write(source, file);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
