/*
 * Finds products to update by comparing installed products under a local products folder with
 * candidate products in a remote folder. checkUpdate calls getInstalled and getProductsOnRemote,
 * then pairs products by GUID and keeps each remote product whose version is higher than the
 * installed one. getProductsOnRemote keeps only the newest remote product for each GUID through
 * addProduct. getInstalled links installed products to their base products through addChild.
 */
package com.velralio.gamelan.core.update;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.network.file.NetworkFile;
import com.velralio.gamelan.core.update.internal.LogManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * アップデート対象のプロダクトを検知するクラスを定義します.
 */
public class ProductManager {

    /**
     * Subfolder of the install path that holds one folder per installed product.
     */
    public static final String PRODUCT_DIR = "products";

    /**
     * リモートプロダクトとインストール済みプロダクトを比較し、バージョンが上のプロダクトを返します.
     * @param localDir プロダクトがインストールされているパス
     * @param remoteDir リモートプロダクトが含まれるパス
     * @param user プロダクトの格納先のユーザ名
     * @param password プロダクトの格納先のパスワード
     * @param busLog ロガー
     * @return リモートプロダクトのリスト
     * @throws MalformedURLException 文字列が不適切でURLを構成できない場合に発生します
     * @throws IOException 入出力が失敗、あるいは割り込まれた場合に発生
     */
    public static Product[] checkUpdate(String localDir, String remoteDir, String user, String password,
                                        Logger busLog) throws MalformedURLException, IOException {

        ArrayList<Product> updatedProducts = new ArrayList<Product>();
        Product[] local = ProductManager.getInstalled(localDir);
        busLog.debug("Installed Product Num: " + local.length);
        Product[] remote = getProductsOnRemote(remoteDir, user, password);
        busLog.debug("Remote Product Num: " + remote.length);
        // Local ids are unique after getInstalled and remote ids after getProductsOnRemote, so no
        // remote product is added twice. For example, installed A 1.0 with remote A 1.2 adds A
        // 1.2, while remote A 1.0 adds nothing.
        for (Product localProduct : local) {
            for (Product remoteProduct : remote) {
                // Logged for every local and remote pair, so the info output grows as the
                // installed count times the remote count.
                busLog.info("Remote Product ID: " + remoteProduct.getId());
                if (remoteProduct.getId().equals(localProduct.getId())) {
                    busLog.info("Remote Version: " + remoteProduct.getVersion().getFormattedVersion()
                                    + " Local Version: " + localProduct.getVersion().getFormattedVersion()
                    );
                }
                if ((remoteProduct.getId().equals(localProduct.getId()))
                                && (remoteProduct.compareTo(localProduct) > 0)) {
                    updatedProducts.add(remoteProduct);
                    break;
                }
            }
        }
        return updatedProducts.toArray(new Product[0]);
    }

    /**
     * プロダクトの検索を行い、プロダクトを返します.
     * @param remoteDir プロダクトを呼び出すリモートディレクトリ
     * @param user プロダクトの格納先のユーザ名
     * @param password プロダクトの格納先のパスワード
     * @return リモートのプロダクトファイル
     * @throws MalformedURLException 文字列が不適切でURLを構成できない場合に発生します
     * @throws IOException 入出力が失敗、あるいは割り込まれた場合に発生します
     * <p> 同じIDのプロダクトが複数ある場合はバージョンの高いプロダクトを返します
     */
    public static Product[] getProductsOnRemote(String remoteDir, String user, String password)
                    throws MalformedURLException, IOException {

        ArrayList<Product> products = new ArrayList<Product>(0);

        // A null or empty path is rejected before any network access.
        if ((remoteDir == null) || (remoteDir.length() == 0)) {
            throw new MalformedURLException("Server Path is Empty.");
        }

        // A trailing backslash is added so the path names a folder, e.g. "\\host\share" becomes
        // "\\host\share\".
        if (!remoteDir.endsWith("\\")) {
            remoteDir += "\\";
        }

        try {
            NetworkFile sourceDir = new NetworkFile(remoteDir, user, password);
            for (NetworkFile file : sourceDir.listFiles()) {
                // Every listed entry is tried as a product, and entries without Setup.ini are
                // dropped because their GUID is null. Unlike getInstalled, a read failure aborts
                // the whole search.
                Product remoteProduct = new Product(file);
                if ((remoteProduct.getId() != null) && (remoteProduct.getId().length() != 0)) {
                    addProduct(products, remoteProduct);
                }
            }
        } catch (MalformedURLException e) {
            // Both handlers only log and rethrow, so callers still receive the original exception.
            LogManager.getLogger().error("Illegal Server Path.", e);
            throw e;
        } catch (IOException e) {
            LogManager.getLogger().error("Cannot get Remote Product Files.", e);
            throw e;
        }
        return products.toArray(new Product[0]);
    }

    /**
     * リストにプロダクトを追加します. 同じIDで新しいバージョンの場合のみ置き換えます.
     * @param productList プロダクトのリスト
     * @param product 追加するプロダクト
     */
    private static void addProduct(ArrayList<Product> productList, Product product) {
        // Keeps at most one product per GUID: a strictly newer version replaces the stored one,
        // and an equal or older version is ignored. For example, with A 1.0 stored, adding A 1.2
        // swaps it in, and adding A 1.0 again does nothing. The replacement goes to the end of the
        // list, so the order changes.
        Product removalProduct = null;
        for (Product pl : productList) {
            if (pl.getId().equals(product.getId())) {
                if (product.getVersion().compareTo(pl.getVersion()) > 0) {
                    removalProduct = pl;
                    break;
                }

                return;
            }
        }

        if (removalProduct != null) {
            productList.remove(removalProduct);
        }
        productList.add(product);
    }

    /**
     * インストールされているプロダクトを検索します.
     * @param localDir 対象ディレクトリのローカルパス
     * @return 対象ディレクトリのプロダクト
     */
    public static Product[] getInstalled(String localDir) {

        Map<String, Product> localProducts = new HashMap<String, Product>(0);

        // Products are looked up under localDir/products; if that is not a directory, the result
        // is an empty array.
        String targetPath = localDir + File.separator + ProductManager.PRODUCT_DIR;
        File target = new File(targetPath);
        if (target.isDirectory()) {
            for (File file : target.listFiles()) {
                LogManager.getLogger().debug("product file: " + file.getAbsolutePath());
                // A folder that cannot be read is logged and skipped, so one broken product does
                // not stop the scan.
                try {
                    Product localProduct = new Product(file);
                    if ((localProduct.getId() != null) && (localProduct.getId().length() != 0)) {
                        // Keyed by GUID, so a later folder with the same GUID replaces an earlier
                        // one, depending on listing order.
                        localProducts.put(localProduct.getId(), localProduct);
                    }
                } catch (IOException e) {
                    LogManager.getLogger().error(file.getName() + " is not valid Product.", e);
                }
            }
        }

        // Linking runs after all folders are loaded, so a parent read after its child is still
        // found; a child whose base product is not installed stays unlinked.
        for (Product child : localProducts.values()) {
            String baseId = child.getBaseProductId();
            if ((baseId != null) && (!baseId.isEmpty())) {
                Product parent = localProducts.get(baseId);
                if (parent != null) {
                    parent.addChild(child);
                }
            }
        }

        // Parents and children are returned together in one flat array, in HashMap iteration
        // order.
        return localProducts.values().toArray(new Product[localProducts.size()]);
    }
}
