/*
 * Sends a close request to a print notification server over a Windows named pipe and reports
 * whether it answered with success. close() passes a fixed message to request(), which opens a
 * NamedPipe by name, sends the text as UTF-16LE and returns the reply; an IOException is logged
 * and becomes a null reply, which close() treats as failure.
 */
package com.velralio.gamelan.print.bindprint.pipe;

import com.velralio.gamelan.core.util.NamedPipe;
import com.velralio.gamelan.print.bindprint.Logger;

import java.io.IOException;

public class PipeClient {
    private static final String APP_NAME = "RuleBasedApp";
    private static final String ENCODING_UTF16LE = "UTF-16LE";

    /**
     * The pipe name includes the current OS user from the user.name property, so each user reaches
     * a separate pipe.
     */
    private static final String PIPE_NAME_CLOSE = "\\\\.\\pipe\\com.velralio.gamelan.plugin.print.bindprint" + "_"
            + APP_NAME + "_" + System.getProperty("user.name") + "_Close";
    private static final String MESSAGE_CLOSE = "Close";
    private static final String CLOSE_RESULT_SUCCESS = "1";

    /**
     * 印刷通知のクローズ要求を行う
     *
     * @return クローズに成功した場合にtrueを返す。
     */
    public boolean close() {

        // 印刷通知のCloseを呼び出してServer側のインスタンスを終了
        Logger.getLogger().info("close", "");
        // Calling equals on the constant means a null reply from a failed request gives false
        // rather than a NullPointerException; only the exact reply "1" counts as success.
        if (CLOSE_RESULT_SUCCESS.equals(request(PIPE_NAME_CLOSE, MESSAGE_CLOSE))) {
            return true;
        }

        return false;
    }

    /**
     * 印刷通知のサーバと通信する
     *
     * @param pipeName パイプ名
     * @param message クライアントからのリクエスト
     * @return サーバからのレスポンス
     */
    private String request(String pipeName, String message) {
        NamedPipe pipe = new NamedPipe(pipeName);
        String response = null;

        // On failure only the pipe name and the request are logged, and null is returned to the
        // caller.
        try {
            response = pipe.request(message, ENCODING_UTF16LE);
        } catch (IOException e) {
            Logger.getLogger().error("request", "Pipe Name: " + pipeName + ", Request: " + message);
        }
        return response;
    }

}
