/*
 * Checks RemoteControl.requireOpen against the control URL read from launcher-settings.json. With
 * no control entry it passes without any request, an open status passes, a closed one throws
 * UserFacingException carrying the server's message, and an HTTP error comes out as IOException.
 * The settings are reset to an empty object at the end because the effect of configure outlives
 * the test.
 */
package fr.selsato.launcher.control;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import fr.selsato.launcher.i18n.UserFacingException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteControlTest {
    @TempDir Path root;
    /**
     * Volatile because the server handler reads it on another thread while the test changes it.
     */
    volatile String status;

    @Test
    void openClosedAndUnreadable() throws Exception {
        Files.writeString(root.resolve("launcher-settings.json"), "{}");
        RemoteControl.configure(root);
        RemoteControl.requireOpen();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/control.json", exchange -> {
            byte[] body = status.getBytes(StandardCharsets.UTF_8);
            // An empty status answers 404 with length -1, which means no body follows.
            exchange.sendResponseHeaders(status.isEmpty() ? 404 : 200, status.isEmpty() ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Files.writeString(root.resolve("launcher-settings.json"),
                    "{\"control\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/control.json\"}");
            RemoteControl.configure(root);
            status = "{\"open\":true}";
            RemoteControl.requireOpen();
            status = "{\"open\":false,\"message\":\"Maintenance en cours\"}";
            assertEquals("Maintenance en cours", assertThrows(UserFacingException.class, RemoteControl::requireOpen).getMessage());
            status = "";
            assertTrue(assertThrows(IOException.class, RemoteControl::requireOpen).getMessage().contains("HTTP 404"));
        } finally {
            server.stop(0);
            Files.writeString(root.resolve("launcher-settings.json"), "{}");
            RemoteControl.configure(root);
        }
    }
}
