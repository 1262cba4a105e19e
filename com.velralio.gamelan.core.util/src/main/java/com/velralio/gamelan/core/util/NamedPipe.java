/*
 * Sends one request to a local server and returns its reply. On Windows the request goes through a
 * named pipe opened as a file; elsewhere it goes through a Unix domain socket in the temp
 * directory whose file name is the pipe name. Both paths share the retrying connect step, and
 * request() encodes the message and decodes and trims the reply with the caller's charset.
 */
package com.velralio.gamelan.core.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * 名前付きパイプのクライアント. 1回の要求を送り、応答を受け取ります。
 * <p>
 * Windows では {@code \\.\pipe\<名前>} を {@link RandomAccessFile} で開きます。
 * それ以外の環境では {@code <java.io.tmpdir>/<名前>} の Unix ドメインソケットに接続し、要求を書いた後に送信側を閉じ（EOF が要求の終わり）、
 * サーバが接続を閉じるまで応答を読みます。応答の末尾の NUL、CR、LF は取り除きます。
 */
public class NamedPipe {

    private static final String PIPE_PREFIX = "\\\\.\\pipe\\";

    private static final int RETRY = 10;

    private static final long WAIT = 100L;

    private static final int BUFFER_SIZE = 4096;

    private final String name;

    /**
     * パイプ名を指定して生成します.
     *
     * @param pipeName パイプ名。{@code \\.\pipe\} で始まる完全な名前でもよい
     */
    public NamedPipe(String pipeName) {
        // A full name is accepted in any letter case, so \\.\PIPE\foo and foo both store foo.
        boolean full = pipeName.regionMatches(true, 0, PIPE_PREFIX, 0, PIPE_PREFIX.length());
        this.name = full ? pipeName.substring(PIPE_PREFIX.length()) : pipeName;
    }

    /**
     * 要求を送り、応答を返します.
     *
     * @param message 要求の文字列
     * @param encoding 要求と応答の文字コード（例: UTF-16LE）
     * @return 応答の文字列
     * @throws IOException パイプに接続できない場合、または読み書きに失敗した場合
     */
    public String request(String message, String encoding) throws IOException {
        byte[] data = message.getBytes(encoding);
        boolean windows = System.getProperty("os.name", "").startsWith("Windows");
        byte[] reply = windows ? requestByPipe(data) : requestBySocket(data);

        String response = new String(reply, encoding);
        int end = response.length();
        // Trailing NUL, CR and LF characters are dropped one by one, so a reply of OK followed by
        // CR, LF and NUL becomes OK.
        while (end > 0 && "\0\r\n".indexOf(response.charAt(end - 1)) >= 0) {
            end--;
        }
        return response.substring(0, end);
    }

    private byte[] requestByPipe(byte[] data) throws IOException {
        String path = PIPE_PREFIX + name;
        try (RandomAccessFile pipe = connect(() -> new RandomAccessFile(path, "rw"))) {
            pipe.write(data);
            byte[] buffer = new byte[BUFFER_SIZE];
            // Only what one read returns, at most 4096 bytes, becomes the reply; a result of -1
            // from a closed pipe gives an empty reply.
            int length = pipe.read(buffer);
            return (length < 0) ? new byte[0] : Arrays.copyOf(buffer, length);
        }
    }

    private byte[] requestBySocket(byte[] data) throws IOException {
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(
            new File(System.getProperty("java.io.tmpdir"), name).toPath());
        try (SocketChannel channel = connect(() -> openSocket(address))) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // A write may send only part of the buffer, so the loop repeats until all bytes are
            // out.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // Closing the output side sends EOF, which tells the server the request is complete;
            // readAllBytes then blocks until the server closes the connection.
            channel.shutdownOutput();
            return Channels.newInputStream(channel).readAllBytes();
        }
    }

    /**
     * Closes the channel when connect fails, so a failed attempt leaves no open channel across
     * retries.
     */
    private static SocketChannel openSocket(UnixDomainSocketAddress address) throws IOException {
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(address);
            return channel;
        } catch (IOException e) {
            channel.close();
            throw e;
        }
    }

    /** パイプまたはソケットを開く処理. */
    private interface Opener<T> {
        T open() throws IOException;
    }

    /**
     * 開けるまで（パイプが使用中、またはサーバが未起動の間）少し待って再試行します.
     */
    private <T> T connect(Opener<T> opener) throws IOException {
        // Makes up to ten attempts with 100 ms pauses between them, about 0.9 seconds before the
        // tenth failure is rethrown. Only FileNotFoundException and SocketException are retried;
        // other I/O errors end the loop at once.
        for (int i = 1;; i++) {
            try {
                return opener.open();
            } catch (FileNotFoundException | SocketException e) {
                if (i >= RETRY) {
                    throw e;
                }
            }
            try {
                Thread.sleep(WAIT);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the InterruptedIOException is thrown, so
                // callers can still see it.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while connecting to pipe " + name);
            }
        }
    }
}
