/*
 * J40: the update check asks the address update-check.url names (here an HTTP server in the test,
 * so no internet is reached); a newer release is told to a joining holder of
 * torvaren.admin.update with admin.update-available, and to nobody else.
 */
package net.torvaren.core.platform;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.torvaren.api.TorvarenProvider;
import net.torvaren.core.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The test plays the release host itself and checks both the console notice and who receives the
 * join message.
 */
class UpdateCheckTest {

    @TempDir
    Path folder;

    @Test
    void newerReleaseIsToldToJoiningHoldersOfTheUpdatePermission() throws Exception {
        // Port 0 lets the OS choose a free port, and backlog 0 takes the system default.
        HttpServer releases = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under /latest gets the same release JSON; its tag_name is v9.9.9, and the
        // check reports 9.9.9, so the leading v is dropped.
        releases.createContext("/latest", exchange -> {
            byte[] body = "{\"tag_name\":\"v9.9.9\",\"html_url\":\"http://127.0.0.1/r\"}".getBytes(StandardCharsets.UTF_8);
            // The length passed to sendResponseHeaders must equal the number of bytes written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The server is started before the plugin starts, so the check finds it listening.
        releases.start();
        Path config = TestServer.dataFolder(folder).resolve("config.yml");
        Files.createDirectories(config.getParent());
        // The url embeds the port the OS picked, so the config can only be written after the HTTP
        // server exists.
        Files.writeString(config, "update-check:\n  enabled: true\n  url: http://127.0.0.1:"
                + releases.getAddress().getPort() + "/latest\n");
        // Only Alice holds torvaren.admin.update, through the staff group; Bob has no entry.
        Files.writeString(folder.resolve("luckperms.json"), "{\"groups\": {\"staff\": {\"permissions\": "
                + "{\"torvaren.admin.update\": true}}}, \"users\": {\"Alice\": \"staff\"}}");
        try (TestServer server = TestServer.start(folder, "", "luckperms")) {
            // Runs one check directly and waits on it; a failed check or an empty Optional throws
            // here and fails the test.
            assertEquals("9.9.9", TorvarenProvider.get().updates().orElseThrow().check().join().orElseThrow().latest());
            server.run("join Alice", "join Bob");
            // told three seconds after the join
            server.await("[Alice] TORVAREN | An update is available");
            // The console line names the running version 1.0.0 and the link taken from html_url.
            assertTrue(server.printed("TORVAREN 9.9.9 is available, this server runs 1.0.0: http://127.0.0.1/r"));
            // Alice gets exactly one line that mentions update.
            assertEquals(List.of("TORVAREN | An update is available: 9.9.9 (you have 1.0.0). Click to open it."),
                    server.sent("Alice").stream().filter(line -> line.contains("update")).toList());
            assertTrue(server.sent("Bob").stream().noneMatch(line -> line.contains("update")));
        } finally {
            // Stops the HTTP server even when an assertion fails; stop(0) does not wait for open
            // exchanges.
            releases.stop(0);
        }
    }
}
