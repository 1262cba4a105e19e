package com.velralio.gamelan.core.update;

import java.io.IOException;

/**
 * ネットワーク異常を表す例外を定義します.
 */
public class NetworkException extends IOException {

    /**
     * Fixed so serialized instances stay readable; changing it breaks deserialization of older
     * streams.
     */
    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     */
    public NetworkException() {
        super();
    }

    /**
     * コンストラクタ
     * @param message 例外メッセージ
     */
    public NetworkException(String message) {
        super(message);
    }

    /**
     * コンストラクタ
     * @param cause 原因例外
     */
    public NetworkException(Throwable cause) {
        // The message becomes cause.toString(), or null when cause is null.
        super(cause);
    }

    /**
     * コンストラクタ
     * @param message 例外メッセージ
     * @param cause 原因例外
     */
    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
