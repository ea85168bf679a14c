/*
 * The update check's rules with a fake fetch function (no network): an equal or older release
 * says nothing, a newer one is announced once, a failed fetch keeps the last find, and the
 * version order puts a release after its pre-release.
 */
package net.torvaren.shared.update;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.admin.UpdateInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateCheckerTest {

    private static final URI SOURCE = URI.create("http://127.0.0.1/latest");

    private final List<UpdateInfo> announced = new ArrayList<>();
    /**
     * announced holds what the announce callback received, and asked holds every URI fetched, both
     * in call order.
     */
    private final List<URI> asked = new ArrayList<>();

    /**
     * Each fetch hands out the next prepared answer in list order. A test that checks more often
     * than it has answers gets NoSuchElementException from the iterator.
     */
    private UpdateChecker checker(List<CompletableFuture<String>> answers) {
        Iterator<CompletableFuture<String>> next = answers.iterator();
        return new UpdateChecker("1.0.0", SOURCE, uri -> {
            asked.add(uri);
            return next.next();
        }, announced::add);
    }

    private static CompletableFuture<String> tag(String tag) {
        // A JSON body with only tag_name, already completed, so check never waits on a fetch.
        return CompletableFuture.completedFuture("{\"tag_name\":\"" + tag + "\"}");
    }

    @Test
    void equalOrOlderReleaseSaysNothing() {
        // The current version is 1.0.0. v1.0.0 counts as equal with its leading v, 0.9.9 is older
        // and 1.0.0-rc1 is its pre-release, so none of them is newer.
        UpdateChecker checker = checker(List.of(tag("v1.0.0"), tag("0.9.9"), tag("1.0.0-rc1")));
        for (int i = 0; i < 3; i++) {
            assertEquals(Optional.empty(), checker.check().join());
        }
        assertTrue(announced.isEmpty());
        assertEquals(Optional.empty(), checker.available());
        assertEquals(List.of(SOURCE, SOURCE, SOURCE), asked);
    }

    @Test
    void newerReleaseIsAnnouncedOnceAndOutlivesAFailedFetch() {
        UpdateChecker checker = checker(List.of(tag("v1.1.0"), tag("v1.1.0"),
                CompletableFuture.failedFuture(new java.io.IOException("offline")), tag("1.2")));
        UpdateInfo first = new UpdateInfo("1.0.0", "1.1.0", "https://github.com/example-dev/torvaren/releases");
        assertEquals(Optional.of(first), checker.check().join());
        // The same release found again is returned again, but the announced list below shows it
        // was announced only once.
        assertEquals(Optional.of(first), checker.check().join());
        // A failed fetch yields empty from check, while available still reports 1.1.0.
        assertEquals(Optional.empty(), checker.check().join());
        assertEquals(Optional.of(first), checker.available());
        checker.check().join();
        assertEquals(List.of("1.1.0", "1.2"), announced.stream().map(UpdateInfo::latest).toList());
    }

    @Test
    void releaseIsNewerThanItsPreReleaseAndPartsCompareAsNumbers() {
        assertTrue(Versions.newer("1.4.0", "1.4.0-SNAPSHOT"));
        assertFalse(Versions.newer("1.4.0-SNAPSHOT", "1.4.0"));
        // 10 beats 9 as numbers, although as text 1.10 sorts before 1.9.9.
        assertTrue(Versions.newer("1.10", "1.9.9"));
    }
}
