package com.velralio.gamelan.core.update;

import java.io.IOException;

/**
 * プロセスの実行が失敗したことを通知する例外を定義します.
 */
public class ProcessExecuteException extends IOException {

    /**
     * Kept fixed; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     */
    public ProcessExecuteException() {
        super();
    }

    /**
     * コンストラクタ
     * @param message 例外メッセージ
     */
    public ProcessExecuteException(String message) {
        super(message);
    }

    /**
     * コンストラクタ
     * @param cause 原因例外
     */
    public ProcessExecuteException(Throwable cause) {
        // getMessage() then returns cause.toString(), or null if cause is null.
        super(cause);
    }

    /**
     * コンストラクタ
     * @param message 例外メッセージ
     * @param cause 原因例外
     */
    public ProcessExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
