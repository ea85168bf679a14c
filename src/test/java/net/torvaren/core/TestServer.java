/*
 * Test harness: starts the stand-in server in a temporary folder with the real plugin (its
 * plugin.yml and resources from the class path, onEnable as written), runs console lines as a
 * server owner types them and collects every printed line, so a test can read what players, the
 * console and the proxy were sent.
 */
package net.torvaren.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.torvaren.stubs.server.ConsoleHost;

import static org.junit.jupiter.api.Assertions.fail;

public final class TestServer implements AutoCloseable {

    /** config.yml lines every test starts from: no update check against the internet. */
    private static final String BASE_CONFIG = "update-check:\n  enabled: false\n";

    public final ConsoleHost host;
    private final List<String> output = new CopyOnWriteArrayList<>();

    private TestServer(Path folder, Set<String> options) throws IOException {
        host = ConsoleHost.start(folder, null, options, output::add);
    }

    /** Starts the server in the folder; config.yml gets the base lines plus {@code config} if none exists. */
    public static TestServer start(Path folder, String config, String... options) throws IOException {
        Path file = dataFolder(folder).resolve("config.yml");
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, BASE_CONFIG + config);
        }
        return new TestServer(folder, Set.of(options));
    }

    public static TestServer start(Path folder) throws IOException {
        return start(folder, "");
    }

    public static Path dataFolder(Path folder) {
        return folder.resolve("plugins/TorvarenCore");
    }

    /** Runs console lines in order; returns this for chaining. */
    public TestServer run(String... lines) {
        for (String line : lines) {
            host.line(line);
        }
        return this;
    }

    /** Every line printed since the start or the last {@link #clear()}. */
    public List<String> output() {
        return List.copyOf(output);
    }

    /** The lines the player was sent, without the {@code [name] } prefix. */
    public List<String> sent(String player) {
        String prefix = "[" + player + "] ";
        return output.stream().filter(line -> line.startsWith(prefix))
                .map(line -> line.substring(prefix.length())).toList();
    }

    public boolean printed(String fragment) {
        return output.stream().anyMatch(line -> line.contains(fragment));
    }

    /** Waits up to five seconds for a printed line containing the fragment (work off the main thread). */
    public String await(String fragment) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (String line : output) {
                if (line.contains(fragment)) return line;
            }
            host.line("wait 0.05");
        }
        return fail("nothing printed contains '" + fragment + "' in:\n" + String.join("\n", output));
    }

    public void clear() {
        output.clear();
    }

    @Override
    public void close() {
        host.stop();
    }
}
