/*
 * Asks whether a release newer than the running version exists. It fetches the latest-release
 * JSON, pulls out the tag and page link with regexes, and compares versions through
 * Versions.newer. The injected fetch function, asked for the given releases address, is the only
 * I/O. check chains the fetch, parse, a fallback to empty on error, and storing the found release in an atomic reference that
 * available() reads. onNew fires only when the stored release's version changes, so repeated
 * checks finding the same release stay quiet. A later check that finds nothing leaves the last
 * found release in place.
 */
package net.torvaren.shared.update;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torvaren.api.admin.UpdateInfo;
import net.torvaren.api.admin.UpdateService;

/**
 * "A new TORVAREN is out" — checked against the GitHub releases API.
 *
 * <p>The HTTP is injected: production wires {@link #github} to {@link java.net.http.HttpClient}
 * with a connect timeout and a per-request timeout, and the tests drive the parsing and the
 * announce-exactly-once rule with a fake fetcher. {@link #check()} never fails on fetch errors.
 */
public final class UpdateChecker implements UpdateService {

    public static final String RELEASES =
            "https://api.github.com/repos/example-dev/torvaren/releases/latest";

    /** The two fields we read; a regex avoids a JSON dependency. */
    private static final Pattern TAG = Pattern.compile("\"tag_name\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Each pattern captures the first quoted value after its key anywhere in the body, without
     * regard to JSON nesting.
     */
    private static final Pattern URL = Pattern.compile("\"html_url\"\\s*:\\s*\"([^\"]+)\"");

    private final String current;
    private final URI source;
    private final Function<URI, CompletableFuture<String>> fetch;
    private final Consumer<UpdateInfo> onNew;
    /**
     * Holds the most recent newer release found; it stays null until one is found and is never
     * cleared.
     */
    private final AtomicReference<UpdateInfo> available = new AtomicReference<>();

    public UpdateChecker(String current, URI source, Function<URI, CompletableFuture<String>> fetch,
                         Consumer<UpdateInfo> onNew) {
        this.current = current;
        this.source = source;
        this.fetch = fetch;
        this.onNew = onNew;
    }

    /** The production checker backed by a bounded {@link HttpClient}, asking {@code releases}. */
    public static UpdateChecker github(String current, String releases, Consumer<UpdateInfo> onNew) {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Non-200 responses become an empty body, which parse turns into an empty result.
        // Transport failures complete the future exceptionally and are absorbed in check.
        return new UpdateChecker(current, URI.create(releases), uri -> client.sendAsync(
                        HttpRequest.newBuilder(uri)
                                .timeout(Duration.ofSeconds(15))
                                .header("Accept", "application/vnd.github+json")
                                .header("User-Agent", "TORVAREN-update-check")
                                .GET().build(),
                        HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> response.statusCode() == 200 ? response.body() : ""), onNew);
    }

    @Override
    public String currentVersion() {
        return current;
    }

    @Override
    public Optional<UpdateInfo> available() {
        return Optional.ofNullable(available.get());
    }

    @Override
    public CompletableFuture<Optional<UpdateInfo>> check() {
        // exceptionally sits before the final stage, so a failed fetch or parse yields empty and
        // onNew never runs for it. An exception thrown from onNew itself is not absorbed by that
        // stage.
        return fetch.apply(source)
                .thenApply(this::parse)
                .exceptionally(ex -> Optional.empty()) // network trouble never throws at callers
                .thenApply(found -> {
                    found.ifPresent(info -> {
                        // getAndSet swaps atomically, so when two concurrent checks find the same
                        // release, the second sees the first's info and only one announcement is
                        // made.
                        UpdateInfo previous = available.getAndSet(info);
                        // Announce exactly once per new release, not on every check.
                        if (previous == null || !previous.latest().equals(info.latest())) {
                            onNew.accept(info);
                        }
                    });
                    return found;
                });
    }

    /** Exposed for tests: the comparison and parsing rules without any HTTP. */
    Optional<UpdateInfo> parse(String body) {
        if (body == null || body.isBlank()) return Optional.empty();
        Matcher tag = TAG.matcher(body);
        if (!tag.find()) return Optional.empty();
        // A leading "v" is stripped, so tag "v1.4.0" compares as "1.4.0".
        String latest = tag.group(1).startsWith("v") ? tag.group(1).substring(1) : tag.group(1);
        // The version is compared before the link is looked up. When the tag is not newer, the
        // result is empty and check leaves available untouched.
        if (!Versions.newer(latest, current)) return Optional.empty();
        Matcher url = URL.matcher(body);
        // Without an html_url field, the link falls back to the general releases page.
        String html = url.find() ? url.group(1) : "https://github.com/example-dev/torvaren/releases";
        return Optional.of(new UpdateInfo(current, latest, html));
    }
}
