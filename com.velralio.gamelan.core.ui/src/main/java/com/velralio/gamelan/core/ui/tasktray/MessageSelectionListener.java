package com.velralio.gamelan.core.ui.tasktray;

/**
 * <div lang="ja">
 * <p>
 * メッセージの選択イベントを受け取るインターフェースです。
 * </p>
 * 
 * </div> <br>
 * <div lang="en">
 * 
 * Listener receiving message selection events.
 * 
 * </div>
 */
public interface MessageSelectionListener {
	/**
	 * The returned result says whether focus is gained after the click.
	 */
	public MessageSelectionResult eventSelected(final MessageSelectionEvent event);
}
