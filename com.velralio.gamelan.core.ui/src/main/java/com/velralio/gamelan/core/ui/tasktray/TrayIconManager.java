package com.velralio.gamelan.core.ui.tasktray;

/**
 * <div lang="ja">
 * <p>
 * タスクトレイアイコンを取り扱うためのインターフェースです。
 * </p>
 * 
 * </div> <br>
 * <div lang="en">
 * <p>
 * Manager for TrayIcon.
 * </p>
 * 
 * </div>
 */
public interface TrayIconManager {
	/**
	 * <div lang="ja">
	 * <p>
	 * 共通のアイコンを取得します。
	 * </p>
	 * 
	 * </div> <br>
	 * <div lang="en">
	 * 
	 * <p>
	 * Gets the common icon.
	 * </p>
	 * 
	 * </div>
	 */
	public TrayIcon getTrayIcon();

	/**
	 * <div lang="ja">
	 * <p>
	 * IDごとのアイコンを取得します。
	 * </p>
	 * </div> <br>
	 * <div lang="en">
	 * 
	 * <p>
	 * Gets the icon for the given ID.
	 * </p>
	 * 
	 * </div>
	 */
	public TrayIcon getTrayIcon(String id);

}
