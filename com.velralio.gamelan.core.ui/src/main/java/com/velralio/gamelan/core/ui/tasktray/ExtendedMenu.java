package com.velralio.gamelan.core.ui.tasktray;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Listener;

/**
 * <div lang="ja">
 * <p>
 * タスクトレイのメニューの表示項目を追加するためのインターフェースです。
 * </p>
 * 
 * <p>
 * タイトルが表示するメニューのテキストとなります。 また{@link #getImage()}
 * で取得されるイメージがメニューに表示されます。
 * </p>
 * 
 * <p>
 * {@link #getListener()}で取得されるリスナーを使ってイベントを受け取ります。
 * </p>
 * </div> <br>
 * <div lang="en">
 * 
 * <p>
 * Interface for additional menu items in tasktray.
 * </p>
 * 
 * <p>
 * The title is used as the menu text, and the image returned by {@link #getImage()}
 * is shown with the menu item.
 * </p>
 * 
 * <p>
 * Events are received by the listener returned by {@link #getListener()}.
 * </p>
 * 
 * </div>
 */
public interface ExtendedMenu {
	/**
	 * The title is used as the menu entry's text.
	 */
	public String getTitle();

	public Image getImage();

	/**
	 * This is SWT's untyped Listener, so the implementation receives a generic SWT Event for the
	 * menu item and must check the event type itself.
	 */
	public Listener getListener();
}
