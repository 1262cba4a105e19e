package com.velralio.gamelan.core.ui.tasktray;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * <div lang="ja">
 * <p>
 * タスクトレイアイコンへのアクセスを行うためのインターフェースです。
 * </p>
 * 
 * <p>
 * {@link TrayIconManager}のメソッドを使うことでインスタンスが取得できます。
 * </p>
 * 
 * </div> <br>
 * <div lang="en">
 * 
 * Access to a tasktray icon, obtained from {@link TrayIconManager}.
 * 
 * </div>
 */
public interface TrayIcon {
	/**
	 * <div lang="ja">
	 * <p>
	 * メッセージバルーンを表示します。
	 * メッセージが選択された時に指定されたリスナーのイベントが呼び出されます。
	 * </p>
	 * 
	 * @param title
	 *            メッセージのタイトル
	 * @param message
	 *            メッセージ本文
	 * @param status
	 *            ステータス
	 * @param keepFocus
	 *            フォーカス指定
	 * @param listener
	 *            選択イベントを受け取るリスナー
	 * 
	 * </div> <br>
	 * <div lang="en">
	 * Shows a message balloon.
	 * </div>
	 */
	public void showBalloon(final String title, final String message, final Status status,
			final boolean keepFocus, final MessageSelectionListener listener);

	/**
	 * <div lang="ja">
	 * <p>
	 * このアイコンのシェルのインスタンスを取得します。
	 * </p>
	 * </div> <br>
	 * <div lang="en">
	 * Gets the shell of this icon.
	 * </div>
	 */
	public Shell getShell();

	/**
	 * <div lang="ja">
	 * <p>
	 * マウスカーソルをアイコンに設定した際に表示されるツールチップを設定します。
	 * </p>
	 * </div> <br>
	 * <div lang="en">
	 * Sets the tooltip text of this icon.
	 * </div>
	 */
	public void setToolTipText(final String toolTipText);

	/**
	 * <div lang="ja">
	 * <p>
	 * アイコンの画像を設定します。
	 * </p>
	 * </div> <br>
	 * <div lang="en">
	 * Sets the image of this icon.
	 * </div>
	 */
	public void setImage(final Image trayImage);

	/**
	 * <div lang="ja">
	 * <p>
	 * このアイコンの状態を更新します。
	 * </p>
	 * </div> <br>
	 * <div lang="en">
	 * Updates the state of this icon.
	 * </div>
	 */
	public void update();

}
