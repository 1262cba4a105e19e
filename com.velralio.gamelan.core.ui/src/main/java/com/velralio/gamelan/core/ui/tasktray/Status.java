package com.velralio.gamelan.core.ui.tasktray;

/**
 * 
 * <div lang="ja">
 * <p>
 * メッセージとして吹き出しに表示する文字を装飾するためのステータスです。
 * </p>
 * </div> <br>
 * <div lang="en">
 * 
 * Status for decoration of balloon message text in tasktray.
 * </div>
 */
public enum Status {
	/**
	 * <div lang="ja">
	 * <p>
	 * エラーメッセージとしてメッセージを表示します。【エラー】
	 * </p>
	 * 
	 * </div> <br>
	 * <div lang="en">
	 * 
	 * Error message.
	 * 
	 * </div>
	 */
	ERROR,
	/**
	 * <div lang="ja">
	 * <p>
	 * 警告メッセージとしてメッセージを表示します。【警告】
	 * </p>
	 * </div> <br>
	 * <div lang="en">
	 * 
	 * Warning message.
	 * 
	 * </div>
	 */
	WARNING,
	/**
	 * <div lang="ja">
	 * <p>
	 * 情報メッセージとしてメッセージを表示します。【情報】
	 * </p>
	 * </div> <br>
	 * <div lang="en">
	 * 
	 * Information message.
	 * 
	 * </div>
	 */
	INFO,
	/**
	 * <div lang="ja">
	 * <p>
	 * 何も装飾せずに表示されます。
	 * </p>
	 * </div>
	 */
	NONE
}
