/*
 * A process-wide singleton that opens one CorePreferenceDialog and brings it to the front on later
 * requests. launch checks the shared preferenceDialog field. If that dialog still has a shell, it
 * selects the requested page and activates the window on the dialog's display thread; otherwise
 * open queues creation on the current display. The dialog's PreferenceManager holds six built-in
 * root pages followed by pages from the extension point. An extension page is nested under another
 * extension page whose id equals its category, ordered among its siblings by priority.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.PreferenceDialogLauncher;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * {@link CorePreferenceDialog} を開くランチャー実装です.
 */
public class PreferenceDialogLauncherImpl implements PreferenceDialogLauncher {

    /**
     * Each contributed element is read for its class, id, name, category and priority attributes.
     */
    private static final String EXTENSION_POINT_NAME =
            "com.velralio.gamelan.core.ui.extension.PreferencePages";

    /** コアプラグインとしての唯一のインスタンス */
    private static PreferenceDialogLauncherImpl preferenceDialogLauncher =
            new PreferenceDialogLauncherImpl();

    /**
     * This holds the last dialog created and is not cleared here after it closes. isLaunched
     * therefore depends on the dialog's shell becoming null once the window is closed.
     */
    private CorePreferenceDialog preferenceDialog = null;

    private PreferenceDialogLauncherImpl() {}

    /**
     * インスタンスを取得します.
     * @return インスタンス
     */
    public static PreferenceDialogLauncherImpl getInstance() {
        return preferenceDialogLauncher;
    }

    public boolean isLaunched() {
        return (preferenceDialog != null && preferenceDialog.getShell() != null);
    }

    @Override
    public synchronized void launch() {
        // A null page id opens or activates the dialog without changing the selected page.
        launch(null);
    }

    @Override
    public synchronized void launch(final String pageId) {
        if (preferenceDialog != null && preferenceDialog.getShell() != null) {
            // Widget calls are queued to the dialog's display thread because SWT widgets may only
            // be touched from the thread that owns their display.
            preferenceDialog.getShell().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // A null page id keeps whatever page the open dialog is already showing.
                    if (pageId != null) {
                        // 設定ノードを指定します。
                        preferenceDialog.selectNode(pageId);
                    }
                    // 表示位置を最前面に持ってきます。
                    preferenceDialog.getShell().forceActive();
                }
            });
        } else {
            // No live dialog exists, either because none was ever created or because the last
            // one's shell is gone, so a new one is scheduled.
            open(pageId);
        }

    }

    private void open(final String pageId) {
        // 現在のDisplayで非同期に開く
        Display.getCurrent().asyncExec(new Runnable() {
            @Override
            public void run() {
                // 先に積まれた呼び出しで開いていれば、そのダイアログを前面に出す
                if (isLaunched()) {
                    // This covers two launches queued before either ran. The later one finds the
                    // dialog the earlier one created and goes down the activate path instead of
                    // opening a second dialog.
                    launch(pageId);
                    return;
                }
                // 親となるShellを作成
                Shell shell = new Shell();

                // If the preference service is not ready, only a notice is shown and
                // preferenceDialog keeps its previous value.
                if (Activator.getPreferenceService() == null) {
                    MessageDialog.openInformation(shell, //
                            Messages.getString("productName"), //$NON-NLS-1$
                            Messages.getString("PreferenceDialog.message.notReady")); //$NON-NLS-1$
                } else {
                    // PreferenceManager経由で、Shellに、Preference画面を開く
                    preferenceDialog = new CorePreferenceDialog(shell, createPreferenceManager());
                    if (pageId != null) {
                        // The node is selected before open so the dialog starts on the requested
                        // page.
                        preferenceDialog.setSelectedNode(pageId);
                    }
                    try {
                        preferenceDialog.open();
                    } catch (Exception e) {
                        // The failure is logged and not rethrown, so the temporary parent shell
                        // below is still closed.
                        Logger.getLogger().error("launch", "CorePreferenceDialog#open failed.", e);
                    }
                }

                // どのようなルートを経由しても必ず破棄しておく
                if (!shell.isDisposed()) {
                    // The hidden parent shell is disposed on every path, whether the dialog
                    // opened, failed or was never created.
                    shell.close();
                }
            }
        });
    }

    /**
     * PreferenceManagerを構築します.
     *
     * @return PreferenceManager
     */
    private PreferenceManager createPreferenceManager() {
        PreferenceManager pm = new PreferenceManager();

        // 共通
        pm.addToRoot(createAdminPreferenceNode());
        pm.addToRoot(createInstallPreferenceNode());
        pm.addToRoot(createAutoConfigurationPreferenceNode());
        pm.addToRoot(createNotificationPreferenceNode());
        pm.addToRoot(createUsageReportPreferenceNode());
        pm.addToRoot(createNetworkPreferencePage());

        // 拡張のノード情報を作成する
        Map<String, PreferenceNodeInfo> nodeInfoList = createExtensionNodeInfo();

        // nodeInfoList内の各ノードを子の有無に関係なく追加する。
        // nodeInfoList内の各ノードのカテゴリ(親)がnodeInfoList内に存在する場合は、追加せずに、親の子として保持する。
        for (Map.Entry<String, PreferenceNodeInfo> node : nodeInfoList.entrySet()) {
            // Keys are never null because createExtensionNodeInfo only stores entries with a
            // non-null id; the check is a guard.
            if (node.getKey() != null) {
                PreferenceNodeInfo nodeInfo = node.getValue();
                String category = nodeInfo.getCategory();
                // 対象のノードを取得
                PreferenceNode targetNode = nodeInfo.getNode();

                // A category matching another extension's id makes this node that page's child. A
                // null category, or one naming a built-in page or an unknown id, sends the node to
                // the root.
                if (nodeInfoList.containsKey(category)) {
                    // カテゴリ(親)のノード情報の子に追加する
                    PreferenceNodeInfo preferenceNodeInfo = nodeInfoList.get(category);
                    List<PreferenceNodeInfo> children = preferenceNodeInfo.getChildren();
                    if (children.size() == 0) {
                        children.add(nodeInfo);
                    } else {
                        // 優先順位に従って挿入する
                        for (int i = 0; i < children.size(); i++) {
                            if (children.get(i).getPriority() > nodeInfo.getPriority()) {
                                children.add(i, nodeInfo);
                                break;
                            } else if (i == children.size() - 1) {
                                children.add(nodeInfo);
                                break;
                            }
                        }
                    }
                } else {
                    // 親がいないノードはルートに追加する
                    pm.addToRoot(targetNode);
                }
            }
        }

        // Nodesの子(children)のaddはpreferenceNodeInfoから行う
        for (Map.Entry<String, PreferenceNodeInfo> node : nodeInfoList.entrySet()) {
            if (node.getKey() != null) {
                PreferenceNodeInfo nodeInfo = node.getValue();
                PreferenceNode parent = nodeInfo.getNode();

                for (PreferenceNodeInfo child : nodeInfo.getChildren()) {
                    parent.add(child.getNode());
                }
            }
        }

        return pm;
    }

    /**
     * 管理画面の設定ページを構築します.
     *
     * @return {@link PreferenceNode}
     */
    private PreferenceNode createAdminPreferenceNode() {
        // Built-in nodes have an empty label, the page's node image, and the page class name as
        // id. That id is what launch(pageId) must pass to select the page.
        AbstractPreferencePage adminPreferences = new AdminPreferencePage();
        PreferenceNode preferenceNode = new PreferenceNode(
                AdminPreferencePage.class.getName(), //
                "", //$NON-NLS-1$
                ImageDescriptor.createFromImage(adminPreferences.getNodeImage()),
                AdminPreferencePage.class.getName());
        preferenceNode.setPage(adminPreferences);
        return preferenceNode;
    }

    /**
     * インストール管理画面の設定ページを構築します.
     *
     * @return {@link PreferenceNode}
     */
    private PreferenceNode createInstallPreferenceNode() {
        AbstractPreferencePage installPreferences = new InstallPreferencePage();
        PreferenceNode preferenceNode = new PreferenceNode(
                InstallPreferencePage.class.getName(), //
                "", //$NON-NLS-1$
                ImageDescriptor.createFromImage(installPreferences.getNodeImage()),
                InstallPreferencePage.class.getName());
        preferenceNode.setPage(installPreferences);
        return preferenceNode;
    }

    /**
     * 自動設定(本体)管理画面の設定ページを構築します.
     *
     * @return {@link PreferenceNode}
     */
    private PreferenceNode createAutoConfigurationPreferenceNode() {
        AbstractPreferencePage remoteConfigPreferences = new RemoteConfigPreferencePage();
        PreferenceNode preferenceNode = new PreferenceNode(
                RemoteConfigPreferencePage.class.getName(),
                "", //$NON-NLS-1$
                ImageDescriptor.createFromImage(remoteConfigPreferences.getNodeImage()),
                RemoteConfigPreferencePage.class.getName());
        preferenceNode.setPage(remoteConfigPreferences);
        return preferenceNode;
    }

    /**
     * 通知管理画面の設定ページを構築します.
     *
     * @return {@link PreferenceNode}
     */
    private PreferenceNode createNotificationPreferenceNode() {
        AbstractPreferencePage messagePreferences = new MessagePreferencePage();
        PreferenceNode preferenceNode = new PreferenceNode(MessagePreferencePage.class.getName(), //
                "", //$NON-NLS-1$
                ImageDescriptor.createFromImage(messagePreferences.getNodeImage()),
                MessagePreferencePage.class.getName());
        preferenceNode.setPage(messagePreferences);
        return preferenceNode;
    }

    /**
     * 使用状況通知管理画面の設定ページを構築します.
     *
     * @return {@link PreferenceNode}
     */
    private PreferenceNode createUsageReportPreferenceNode() {
        AbstractPreferencePage usageReportPreferences = new UsageReportPreferencePage();
        PreferenceNode preferenceNode = new PreferenceNode(
                UsageReportPreferencePage.class.getName(), //
                "", //$NON-NLS-1$
                ImageDescriptor.createFromImage(usageReportPreferences.getNodeImage()),
                UsageReportPreferencePage.class.getName());
        preferenceNode.setPage(usageReportPreferences);
        return preferenceNode;
    }

    /**
     * ネットワーク管理画面の設定ページを構築します.
     *
     * @return {@link PreferenceNode}
     */
    private PreferenceNode createNetworkPreferencePage() {
        AbstractPreferencePage preference = new NetworkPreferencePage();
        PreferenceNode node = new PreferenceNode(NetworkPreferencePage.class.getName(), //
                "", //$NON-NLS-1$
                ImageDescriptor.createFromImage(preference.getNodeImage()),
                NetworkPreferencePage.class.getName());
        node.setPage(preference);

        // SSLの設定
        // System Propertyによって表示・非表示が切り替わる
        if (Boolean.getBoolean("com.velralio.gamelan.core.ui.SslPreferencePage.visible")) {
            SslPreferencePage sslPreference = new SslPreferencePage();
            PreferenceNode sslNode = new PreferenceNode(SslPreferencePage.class.getName(), //
                    "", //$NON-NLS-1$
                    ImageDescriptor.createFromImage(sslPreference.getNodeImage()),
                    SslPreferencePage.class.getName());
            sslNode.setPage(sslPreference);

            // The SSL page is nested under the network node rather than added to the root.
            node.add(sslNode);
        }
        return node;
    }

    /**
     * {@link PreferenceNode} を構築します.
     *
     * @param prefPage 設定ページです。
     * @param prefId {@link PreferencePage} 識別IDです。
     * @return 構築した {@link PreferenceNode}
     */
    private PreferenceNode getPreferenceNode(PreferencePage prefPage, String prefId) {
        PreferenceNode preferenceNode = null;
        // An extension page gets the image, empty-label form only when it extends
        // AbstractPreferencePage and supplies a non-null node image. Any other page gets a node
        // built from its id alone.
        if (prefPage instanceof AbstractPreferencePage
                && ((AbstractPreferencePage) prefPage).getNodeImage() != null) {
            // タイトルなしの設定ノードを作成
            preferenceNode = new PreferenceNode(prefId, "",
                    ImageDescriptor.createFromImage(
                            ((AbstractPreferencePage) prefPage).getNodeImage()),
                    prefPage.getClass().getName());
        } else {
            // 設定ノードを作成
            preferenceNode = new PreferenceNode(prefId);
        }
        // 設定ページを設定
        preferenceNode.setPage(prefPage);
        return preferenceNode;
    }

    /**
     * 拡張解決しているPreferenceNodeの情報を構築します.
     *
     * @return 構築した {@link PreferenceNodeInfo} のマップ
     */
    private Map<String, PreferenceNodeInfo> createExtensionNodeInfo() {
        // LinkedHashMap keeps registration order, which decides root order and the arrival order
        // for equal priorities.
        Map<String, PreferenceNodeInfo> nodeInfoList = new LinkedHashMap<String, PreferenceNodeInfo>();

        IExtensionRegistry registry = Platform.getExtensionRegistry();

        // 拡張を解決する
        for (IConfigurationElement ce : registry
                .getConfigurationElementsFor(EXTENSION_POINT_NAME)) {
            try {
                // The element's class attribute is instantiated. A CoreException is logged and
                // only that element is skipped.
                Object extension = ce.createExecutableExtension("class");

                // Contributions that are not PreferencePage instances are ignored without a log
                // entry.
                if (extension instanceof PreferencePage) {
                    try {
                        PreferencePage pref = (PreferencePage) extension;
                        String prefId = ce.getAttribute("id"); //$NON-NLS-1$
                        // Elements without an id are skipped silently.
                        if (prefId != null) {
                            int nPriority = 0;
                            try {
                                // A missing or non-numeric priority falls back to 0.
                                // Integer.parseInt throws on null, and that exception is
                                // swallowed.
                                nPriority = Integer.parseInt(ce.getAttribute("priority"));
                            } catch (Exception e) {
                                // 優先順位が不正な場合は0とする
                            }

                            // A duplicate id replaces the earlier entry but keeps the earlier
                            // entry's position in the map.
                            nodeInfoList.put(prefId, new PreferenceNodeInfo(prefId, //
                                    ce.getAttribute("name"), //$NON-NLS-1$
                                    ce.getAttribute("category"), //$NON-NLS-1$
                                    nPriority, //
                                    getPreferenceNode(pref, prefId)));
                        }
                    } catch (Exception e) {
                        Logger.getLogger().error("createExtensionNodeInfo",
                                "Exception has occurred.", e);
                    }
                }
            } catch (CoreException e) {
                Logger.getLogger().error("createExtensionNodeInfo", "CoreException has occurred.",
                        e);
            }
        }

        return nodeInfoList;
    }

    /**
     * PreferenceNodeの情報を保持するクラス.
     *
     */
    class PreferenceNodeInfo {
        /** 識別ID */
        String id;
        /** ノードの表示名 */
        String name;
        /** ノードのカテゴリ */
        String category;
        /** ノードの表示優先順位 */
        int priority;
        /** PreferenceNode */
        PreferenceNode node;
        /** 子供 */
        List<PreferenceNodeInfo> children = new LinkedList<PreferenceNodeInfo>();

        /**
         * インスタンスを生成します.
         *
         * @param id 識別ID
         * @param name ノードの表示名
         * @param category ノードのカテゴリ
         * @param priority ノードの表示優先順位
         * @param node PreferenceNode
         */
        PreferenceNodeInfo(String id, String name, String category, int priority,
                PreferenceNode node) {
            // children starts empty and is filled only by createPreferenceManager, not by the
            // constructor.
            this.id = id;
            this.name = name;
            this.category = category;
            this.priority = priority;
            this.node = node;
        }

        /**
         * 識別IDを取得します.
         *
         * @return 識別ID
         */
        String getId() {
            return id;
        }

        /**
         * ノードの表示名を取得します.
         *
         * @return ノードの表示名
         */
        String getName() {
            return name;
        }

        /**
         * ノードのカテゴリを取得します.
         *
         * @return ノードのカテゴリ
         */
        String getCategory() {
            return category;
        }

        /**
         * ノードの表示優先順位を取得します.
         *
         * @return ノードの表示優先順位
         */
        int getPriority() {
            return priority;
        }

        /**
         * PreferenceNodeを取得します.
         *
         * @return PreferenceNode
         */
        PreferenceNode getNode() {
            return node;
        }

        /**
         * 子供を取得します.
         *
         * @return 子供
         */
        List<PreferenceNodeInfo> getChildren() {
            // This returns the live list, and createPreferenceManager inserts into it directly.
            return children;
        }
    }

}
