/*
 * Reads a product's metadata from a folder, which is either a remote NetworkFile folder or a local
 * File folder, and exposes it through getters. Each constructor stores one of the two folders and
 * calls setProperties. That method parses Setup.ini for the identity, version, plugin and
 * base-product fields. For a local folder it then parses Result.ini for the install flags and
 * date, and it finally loads the localized summary and description text. The summary, description
 * and install data come only from the local folder, so a product built from a remote folder keeps
 * them at their defaults. Callers attach children afterwards with addChild.
 */
package com.velralio.gamelan.core.update;

import com.velralio.gamelan.core.network.file.NetworkFile;
import com.velralio.gamelan.core.update.internal.LogManager;
import com.velralio.gamelan.core.update.internal.ProductProperties;
import com.velralio.gamelan.core.util.LanguageString;
import com.velralio.gamelan.core.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * プロダクトを表すクラスを定義します.
 */

public class Product {

    /**
     * Settings file looked up directly inside the product folder; when it is absent, is stays null
     * and the identity fields keep their null defaults.
     */
    private static final String INI_FILENAME = "Setup.ini";

    /**
     * Keys looked up in Setup.ini, one for each identity or base-product field assigned in
     * setProperties.
     */
    private static final String GUID_TITLE = "ProductGuid";
    private static final String NAME_TITLE = "ProductName";
    private static final String VERSION_TITLE = "ProductVersion";
    private static final String BASEPRODUCT_NAME = "BaseProductName";
    private static final String BASEPRODUCT_GUID = "BaseProductGuid";
    private static final String ARCHITECTURE = "OSArchitecture";

    /**
     * Install-result file, read only when the product has a local folder.
     */
    private static final String RESULT_INI_FILE = "Result.ini";

    /**
     * Used as TRUE.equals(value), so a null property gives false instead of throwing; the match is
     * exact, so "True" or "yes" also give false.
     */
    private static final Object TRUE = "true";

    private String id = null;

    private String name = null;

    private Version version = null;

    /**
     * Overwritten by loadSummery on every construction and left empty when no readable text file
     * is found in the local folder.
     */
    private String summery = "";

    private String description = "";

    private NetworkFile remoteDir = null;

    private File localDir = null;

    private String[] plugins;

    /**
     * The install flags and date start as false, false and empty, and only values read from
     * Result.ini change them.
     */
    private boolean customInstall = false;
    private boolean silentInstall = false;
    private String installDate = "";

    /**
     * Created on the first addChild call, so it stays null for products without children.
     */
    private List<Product> children;

    /**
     * GUID of the product this one belongs to; ProductManager.getInstalled uses it to attach this
     * product to its parent.
     */
    private String baseProductId = null;

    private String baseProductName = null;
    
    private String architecture = null;

    /**
     * コンストラクタ
     * @param dir プロダクトフォルダのリモートパス
     * @throws IOException InputStreamを取得できない場合に発生します.
     */
    public Product(NetworkFile dir) throws IOException {
        // Only remoteDir is set here, so setProperties reads Setup.ini remotely and skips
        // Result.ini and the local text files.
        this.remoteDir = dir;
        setProperties();
    }

    /**
     * コンストラクタ
     * @param dir プロダクトフォルダのローカルパス
     * @throws IOException InputStreamを取得できない場合に発生します.
     */
    public Product(File dir) throws IOException {
        this.localDir = dir;
        setProperties();
    }

    /**
     * プロダクトプロパティをリモートまたはローカルディレクトリから読み込み、Productフィールドに設定します.
     * @throws IOException InputStreamを取得できない場合に発生します.
     */
    private void setProperties() throws IOException {
        InputStream is = null;

        // The remote folder is checked first and the local folder only when there is no remote
        // one.
        if (remoteDir != null) {
            NetworkFile ini = new NetworkFile(remoteDir, INI_FILENAME);
            if (ini.isFile()) {
                is = ini.getInputStream();
            }
        } else if (localDir != null) {
            File ini = new File(localDir, INI_FILENAME);
            if (ini.isFile()) {
                is = new FileInputStream(ini);
            }
        }
        if (is != null) {
            ProductProperties iniProperties = new ProductProperties();
            try {
                iniProperties.load(is);
                is.close();
            } catch (IOException e) {
                throw e;
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            // The fields are assigned only after the whole stream has been loaded and closed, so a
            // load failure leaves every identity field at its default.
            this.id = iniProperties.getProperty(GUID_TITLE);
            this.name = iniProperties.getProperty(NAME_TITLE);
            this.version = new Version(iniProperties.getProperty(VERSION_TITLE));
            this.plugins = iniProperties.getPlugins();
            this.baseProductId = iniProperties.getProperty(BASEPRODUCT_GUID);
            this.baseProductName = iniProperties.getProperty(BASEPRODUCT_NAME);
            this.architecture = iniProperties.getProperty(ARCHITECTURE);
        }

        // Result.ini sits beside Setup.ini in the local folder; a missing file leaves the install
        // defaults untouched.
        if (this.localDir != null) {
            is = null;
            File result = new File(this.localDir, RESULT_INI_FILE);
            if (result.isFile()) {
                is = new FileInputStream(result);
            }
            if (is != null) {
                ProductProperties resultProperties = new ProductProperties();
                try {
                    resultProperties.load(is);
                    is.close();
                } catch (IOException e) {
                    throw e;
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                // Each flag becomes true only for the exact string "true", and the date is kept
                // only when it is non-empty.
                this.setCustomInstall(resultProperties.getProperty("CustomInstall"));
                this.setSilentInstall(resultProperties.getProperty("SilentInstall"));
                this.setInstallDate(resultProperties.getProperty("InstallDate"));
            }
        }

        // Text loading runs for every product, but without a local folder loadText returns "", so
        // both fields end up empty.
        loadSummery();
        loadDescription();
    }

    /**
     * product フィールド customInstall の値を返します.
     * @return customInstall
     */
    public boolean isCustomInstall() {
        return this.customInstall;
    }

    /**
     * product フィールド silentInstall の値を返します.
     * @return silentInstall
     */
    public boolean isSilentInstall() {
        return this.silentInstall;
    }

    /**
     * installDate フィールド　の値を返します.
     * @return installDate のフィールド　値
     */
    public String getInstallDate() {
        return this.installDate;
    }

    /**
     * プロダクトの「カスタムインストール」プロパティを設定します.
     * @param isCustomInstall プロダクトの「カスタムインストール」プロパティ
     */
    private void setCustomInstall(String isCustomInstall) {
        if (TRUE.equals(isCustomInstall)) {
            this.customInstall = true;
        } else {
            this.customInstall = false;
        }
    }

    /**
     * プロダクトの「サイレントインストール」プロパティを設定します.
     * @param isSilentInstall プロダクトの「サイレントインストール」プロパティ
     */
    private void setSilentInstall(String isSilentInstall) {
        if (TRUE.equals(isSilentInstall)) {
            this.silentInstall = true;
        } else {
            this.silentInstall = false;
        }
    }

    /**
     * インストール日付を設定します. 空の場合は設定しません.
     * @param installDate インストール日付
     */
    private void setInstallDate(String installDate) {
        // A null or empty date keeps the previous value, which is "" by default.
        if ((installDate != null) && (installDate.length() != 0)) {
            this.installDate = installDate;
        }
    }

    /**
     * プロダクトGUIDを返します.
     * @return プロダクトGUID
     */
    public String getId() {
        return this.id;
    }

    /**
     * プロダクト名を返します.
     * @return プロダクト名
     */
    public String getName() {
        return this.name;
    }

    /**
     * プロダクトバージョンを返します.
     * @return プロダクトバージョン
     */
    public Version getVersion() {
        return this.version;
    }

    /**
     * プロダクト概要を返します.
     * @return プロダクト概要
     */
    public String getSummery() {
        return this.summery;
    }

    /**
     * プロダクト詳細を返します.
     * @return プロダクト詳細
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * ローカルディレクトリを返します.
     * @return ローカルディレクトリ
     */
    public File getLocalDir() {
        return this.localDir;
    }

    /**
     * プロダクトに含まれるプラグインを返します.
     * @return プロダクトに含まれるプラグイン
     */
    public String[] getPlugins() {
        return this.plugins;
    }

    /**
     * ローカルディレクトリを設定します.
     * @param localDir ローカルディレクトリ
     */
    public void setLocalDir(File localDir) {
        this.localDir = localDir;
    }

    /**
     * リモートディレクトリを返します.
     * @return リモートディレクトリ
     */
    public NetworkFile getRemoteDir() {
        return this.remoteDir;
    }

    /**
     * 自身が含まれるプロダクトのIDを返します.
     * @return 自身が含まれるプロダクトのID
     */
    public String getBaseProductId() {
        return this.baseProductId;
    }

    /**
     * 自身が含まれるプロダクトの名称を返します.
     * @return 自身が含まれるプロダクトの名称
     */
    public String getBaseProductName() {
        return this.baseProductName;
    }

    /**
     * 動作OSのアーキテクチャを返します。
     * @return 動作OSのアーキテクチャ
     */
    public String getOSArchitecture() {
        return this.architecture;
    }

    /**
     * 引数プロダクトとのバージョン比較を行います.
     * @param another 比較対象プロダクト
     * <p> 引数のプロダクトとのプロダクトGUIDが同じの場合のみバージョン比較を行います
     */
    public int compareTo(Product another) {
        // Different GUIDs return 0, the same as equal versions, so callers must compare ids
        // themselves to tell the two cases apart; a positive result means this version is higher.
        if (this.id.equals(another.getId())) {
            return this.version.compareTo(another.getVersion());
        } else {
            return 0;
        }
    }

    /**
     * テキストファイルを読み込み、その内容を返します.
     * @param fileName テキストのファイル名
     * @return テキストファイルの内容
     */
    private String loadText(String fileName) {

        // Reads the file line by line as UTF-8 and joins the lines with CRLF, adding one after the
        // last line too, so a file holding "a\nb" yields "a\r\nb\r\n". Any read failure is logged
        // and turns into an empty string rather than an exception.
        BufferedReader reader = null;

        if (localDir != null) {
            File path = new File(localDir, fileName);
            if (path.isFile()) {
                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                        builder.append("\r\n");
                    }

                    return builder.toString();
                } catch (UnsupportedEncodingException e) {
                    LogManager.getLogger().error("loadText", "UnsupportedEncodingException has occurred.", e);
                    return "";
                } catch (IOException e) {
                    LogManager.getLogger().error("loadText", "IOException has occurred.", e);
                    return "";
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            LogManager.getLogger().error("loadText", "Failed to close reader.", e);
                        }
                    }
                }
            }
        }

        // Reached when there is no local folder or the named entry is not a regular file.
        return "";
    }

    /**
     * プロダクトのプロパティ概要を読み取り、フィールドに設定します.
     */
    private void loadSummery() {

        // For a language code L, Summery_L.txt is tried first and Summery.txt is the fallback when
        // that file does not exist.
        String locale = LanguageString.getLanguage();
        String name = "Summery_" + locale + ".txt";
        File file = new File(this.localDir, name);

        // exists() is also true for a directory; in that case loadText returns "" and the fallback
        // file is not tried.
        if (file.exists()) {
            this.summery = loadText(name);
        } else {
            this.summery = loadText("Summery.txt");
        }
    }

    /**
     * プロダクトのプロパティ詳細を読み取り、フィールドに設定します.
     */
    private void loadDescription() {

        // Uses the same lookup as loadSummery, with the Description_ prefix and Description.txt as
        // the fallback.
        String locale = LanguageString.getLanguage();
        String name = "Description_" + locale + ".txt";
        File file = new File(this.localDir, name);

        if (file.exists()) {
            this.description = loadText(name);
        } else {
            this.description = loadText("Description.txt");
        }
    }

    /**
     * 各プロダクトの子プロダクトを追加します.
     * @param product 子プロダクト
     */
    public void addChild(Product product) {
        // The list is created lazily and duplicates are not checked, so adding the same product
        // twice lists it twice.
        if (this.children == null) {
            this.children = new ArrayList<>();
        }
        this.children.add(product);
    }

    /**
     * 各プロダクトの子プロダクトを返します.
     * @return 子プロダクト
     */
    public Product[] getChildren() {
        // Returns null rather than an empty array when there are no children, so callers must
        // check for null.
        if ((this.children == null) || (this.children.size() == 0)) {
            return null;
        }
        // The array is a new one filled from the list, so changing its elements does not alter the
        // stored children.
        return this.children.toArray(new Product[this.children.size()]);
    }
}
