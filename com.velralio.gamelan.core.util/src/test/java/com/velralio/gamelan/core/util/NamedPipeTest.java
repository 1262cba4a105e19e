/*
 * Checks NamedPipe.request on systems other than Windows. The test expects request, given the
 * Windows-style pipe path, to connect to a Unix-domain socket with the same last name in the temp
 * directory. A background task accepts one connection, reads the request to end of stream and
 * replies in UTF-16LE, while the test thread sends "Close" and checks both sides.
 */
package com.velralio.gamelan.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

@DisabledOnOs(OS.WINDOWS)
class NamedPipeTest {

    /** The stand-in of RuleBasedApp reads the request up to EOF and answers "1"; PipeClient passes the full pipe name. */
    @Test
    @Timeout(10)
    void requestOverUnixSocket() throws Exception {
        String name = "gamelan_test_" + ProcessHandle.current().pid() + "_Close";
        Path socket = Path.of(System.getProperty("java.io.tmpdir"), name);
        // Binding fails if a file already sits at the path, such as one left by an aborted run.
        Files.deleteIfExists(socket);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try (SocketChannel client = server.accept()) {
                    // readAllBytes waits for end of stream, so request must close its sending side
                    // before it reads the reply; otherwise the test runs into the timeout.
                    byte[] request = Channels.newInputStream(client).readAllBytes();
                    // The reply ends in a NUL character, yet request is expected to return only
                    // "1".
                    client.write(ByteBuffer.wrap("1\0".getBytes(StandardCharsets.UTF_16LE)));
                    return new String(request, StandardCharsets.UTF_16LE);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });

            assertEquals("1", new NamedPipe("\\\\.\\pipe\\" + name).request("Close", "UTF-16LE"));
            assertEquals("Close", received.get());
        } finally {
            Files.deleteIfExists(socket);
        }
    }
}
