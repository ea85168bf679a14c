/* J7: join and quit on the stand-in server: the profile loaded at pre-login, join and quit messages per viewer, the client language kept in the profile and saved on quit and by the periodic save. */
package net.torvaren.core.profile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.torvaren.api.TorvarenProvider;
import net.torvaren.core.CoreApi;
import net.torvaren.core.TestServer;
import net.torvaren.core.task.PeriodicSaveTask;
import net.torvaren.stubs.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test starts a fresh server on the temp folder, and profiles persist as JSON files in its
 * data folder.
 */
class JoinQuitTest {

    @TempDir
    Path folder;

    private Path profileFile(String name) {
        // One file per player, named by the offline UUID derived from the name.
        return TestServer.dataFolder(folder).resolve("profiles/" + StandInServer.offlineUuid(name) + ".json");
    }

    @Test
    void joinAndQuitAreAnnouncedAndTheProfileIsSavedOnQuit() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // Bob joins with client locale de_DE and switches to fr_FR before quitting; the wait
            // lets the save on quit reach disk before the file is read.
            server.run("join Alice", "join Bob de_DE", "locale Bob fr_FR", "quit Bob", "wait 0.3");
            assertTrue(server.sent("Alice").containsAll(
                    List.of("Bob joined for the first time", "Bob left the game")));
            // a German client reads the bundled German texts, the console the English ones
            assertTrue(server.sent("Bob").contains("Bob ist zum ersten Mal dabei"));
            // Bob sees only the German first-join line, not the English one that Alice sees.
            assertFalse(server.sent("Bob").contains("Bob joined for the first time"));
            assertTrue(server.output().contains("Bob left the game"));
            // Serving German leaves messages_de.yml in the data folder.
            assertTrue(Files.exists(TestServer.dataFolder(folder).resolve("messages_de.yml")));
            // The profile keeps only the language, so fr_FR is stored as fr.
            assertTrue(Files.readString(profileFile("Bob")).contains("\"locale\":\"fr\""));

            // clear drops the recorded lines so that the rejoin is checked on its own; Bob is no
            // longer a first-time player.
            server.clear();
            server.run("join Bob");
            assertTrue(server.sent("Alice").contains("Bob joined the game"));
        }
    }

    @Test
    void aProfileThatCannotBeLoadedDeniesTheLogin() throws Exception {
        Files.createDirectories(profileFile("Carl").getParent());
        // Malformed JSON makes the pre-login load fail.
        Files.writeString(profileFile("Carl"), "{ not json");
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Carl");
            assertTrue(server.printed("[Carl] kicked: Your profile could not be loaded. Please try again."));
            // A denied login leaves no player on the server and prints no join message.
            assertNull(server.host.player("Carl"));
            assertFalse(server.printed("Carl joined"));
        }
    }

    @Test
    void theClientLanguageFollowsUnlessOverriddenAndThePeriodicSaveWritesIt() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Bob", "locale Bob fr_FR");
            // The locale change alone is not written: the file still holds en from the join.
            assertTrue(Files.readString(profileFile("Bob")).contains("\"locale\":\"en\""));
            // The save task is run once on the main thread through callOnMain, and the following
            // wait lets its write finish before the file is read.
            server.host.server().callOnMain(() -> {
                CoreApi.get().service(PeriodicSaveTask.class).run();
                return null;
            });
            server.run("wait 0.3");
            assertTrue(Files.readString(profileFile("Bob")).contains("\"locale\":\"fr\""));

            var profile = TorvarenProvider.get().profiles().getCached(StandInServer.offlineUuid("Bob")).orElseThrow();
            // With locale-override set to true, the later client change to es_ES leaves the
            // profile locale at fr.
            profile.getSettings().putAll(Map.of("locale-override", "true"));
            server.run("locale Bob es_ES");
            assertEquals("fr", profile.getLocale());
        }
    }
}
