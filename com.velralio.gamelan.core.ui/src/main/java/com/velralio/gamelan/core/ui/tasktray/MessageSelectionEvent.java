package com.velralio.gamelan.core.ui.tasktray;

/**
 * <div lang="ja">
 * <p>
 * メッセージのクリックイベントをラップするクラスです。
 * </p>
 * 
 * @see MessageSelectionResult#isFocusGained()
 * @see MessageSelectionResult#setFocusGained(boolean)
 * </div>
 * <div lang="en">
 * 
 * Event of a click on a message.
 * 
 * </div>
 */
public class MessageSelectionEvent {
}
