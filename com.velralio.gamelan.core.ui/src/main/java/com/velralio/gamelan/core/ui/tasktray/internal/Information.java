/*
 * Holds the data for one entry in the message center: its status, title, message text and the
 * listener for clicks on the message. It is a plain mutable holder with no checks, so every field
 * stays null until its setter is called.
 */
package com.velralio.gamelan.core.ui.tasktray.internal;

import com.velralio.gamelan.core.ui.tasktray.MessageSelectionListener;
import com.velralio.gamelan.core.ui.tasktray.Status;

/**
 * 
 * メッセージセンターに表示する1件のステータス情報です。
 * 
 */
public class Information {

    /** <div lang="ja">ステータス</div> */
    private Status status;

    /** <div lang="ja">タイトル</div> */
    private String title;

    /** <div lang="ja">メッセージ</div> */
    private String message;

    /** <div lang="ja">メッセージクリック時のリスナ</div> */
    private MessageSelectionListener messageSelectionListener;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The listener may be null, and nothing in this class calls it; it is only stored and handed
     * out.
     */
    public MessageSelectionListener getMessageSelectionListener() {
        return messageSelectionListener;
    }

    public void setMessageSelectionListener(MessageSelectionListener messageSelectionListener) {
        this.messageSelectionListener = messageSelectionListener;
    }
}
