/*
 * Serves localized messages from YAML files. load seeds the bundled files into the data directory,
 * discovers extra language files, and layers each file over the bundled defaults of the same name.
 * The constructor and reload publish the result into the shared messages map and the languages
 * snapshot. raw resolves a key through the locale's language, then the fallback language, then the
 * key itself. render formats through the TextFormatter and caches components only when there are
 * no per-call resolvers; reload invalidates that cache.
 */
package net.torvaren.shared.locale;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.shared.text.TextFormatter;

import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * YAML-backed {@link LocaleService}.
 *
 * <p>Messages are read from {@code messages_<language>.yml} files in the data directory and
 * layered over the bundled defaults of the same name. Bundled files are seeded into the
 * directory when missing, and replaced only while a marker shows they were not edited since
 * the last seed. Missing keys fall back to the default language, then to the key itself.</p>
 */
public final class YamlLocaleService implements LocaleService {

    /** Key of a language's display name. */
    public static final String LANGUAGE_NAME = "language.name";

    /** Key of the material shown as a language's icon, e.g. {@code DIAMOND_SWORD}. */
    public static final String LANGUAGE_ICON = "language.icon";

    /** Key of the head shown for a language. */
    public static final String LANGUAGE_HEAD = "language.head";

    private static final List<String> BUNDLED_LANGUAGES = List.of("de", "en");
    private static final String DEFAULT_ICON = "PAPER";
    private static final Pattern LANGUAGE_FILE = Pattern
            .compile("messages_([A-Za-z]{2,3}(?:[_-](?:[A-Za-z]{2}|[0-9]{3}))?)\\.yml");

    private static final Logger LOGGER = Logger
            .getLogger(YamlLocaleService.class.getName());

    private final TextFormatter formatter;
    /**
     * Keyed by lowercase language tag; each value holds the flattened dotted keys of one language.
     */
    private final Map<String, Map<String, String>> messages = new ConcurrentHashMap<>();
    /**
     * Cached components are keyed by the resolved language rather than the Locale, so every locale
     * that falls back to the same language shares one entry.
     */
    private final Map<CacheKey, Component> componentCache = new ConcurrentHashMap<>();
    private final String fallbackLanguage;
    private final Path dataDirectory;
    /**
     * Replaced as a whole, immutable snapshot, so readers see either the old language set or the
     * new one.
     */
    private volatile Set<String> languages;

    public YamlLocaleService(Path dataDirectory, String defaultLocale) {
        this(dataDirectory, defaultLocale, TextFormatter.plain());
    }

    public YamlLocaleService(Path dataDirectory, String defaultLocale, TextFormatter formatter) {
        this.formatter = formatter;
        // Normalized to match the lowercase hyphenated keys that load and languageOf use. If no file
        // for this language loads, raw goes straight from the requested language to the key itself.
        this.fallbackLanguage = normalizeTag(defaultLocale);
        this.dataDirectory = dataDirectory;
        Map<String, Map<String, String>> loaded = load(dataDirectory);
        messages.putAll(loaded);
        languages = Collections.unmodifiableSet(new LinkedHashSet<>(loaded.keySet()));
    }

    /**
     * Reloads every language file from {@code dataDirectory}, both the bundled languages and
     * any server-added ones, and clears the component cache.
     *
     * @return the number of languages loaded
     */
    public synchronized int reload() {
        // The full new set is loaded before messages is touched. A failed load therefore throws
        // and leaves the current messages and cache unchanged.
        Map<String, Map<String, String>> reloaded = load(dataDirectory);
        // Languages whose files are gone are dropped, and the others are replaced one map at a
        // time, so a kept language is never missing from the map mid-reload.
        messages.keySet().retainAll(reloaded.keySet());
        messages.putAll(reloaded);
        // Cleared after the new text is installed, so cached components built from the old text
        // are not reused.
        componentCache.clear();
        languages = Collections.unmodifiableSet(new LinkedHashSet<>(reloaded.keySet()));
        return reloaded.size();
    }

    private static Map<String, Map<String, String>> load(Path dataDirectory) {
        Map<String, Map<String, String>> loaded = new LinkedHashMap<>();
        try {
            Files.createDirectories(dataDirectory);
            for (String language : BUNDLED_LANGUAGES) {
                // Seeding first guarantees that the bundled files exist on disk before they are
                // read below.
                seedIfAbsent(dataDirectory.resolve(fileName(language)), fileName(language));
            }
            Map<String, Path> sources = new LinkedHashMap<>();
            for (String language : BUNDLED_LANGUAGES) {
                sources.put(language, dataDirectory.resolve(fileName(language)));
            }
            // Bundled languages come first, and discovered ones follow in sorted tag order, which
            // also fixes the order of languages().
            sources.putAll(discover(dataDirectory, sources.keySet()));
            for (Map.Entry<String, Path> source : sources.entrySet()) {
                String language = source.getKey();
                Map<String, String> loadedLanguage =
                        new HashMap<>(bundled(fileName(language)));
                if (Files.exists(source.getValue())) {
                    try {
                        loadedLanguage.putAll(flatten(loadYaml(source.getValue())));
                    } catch (IOException exception) {
                        // A broken server-added language file is skipped; a broken bundled
                        // language file fails the load.
                        if (!BUNDLED_LANGUAGES.contains(language)) {
                            LOGGER.log(Level.WARNING,
                                    "Skipping broken language file " + source.getValue()
                                            .getFileName(), exception);
                            continue;
                        }
                        throw exception;
                    }
                }
                // A language with no string values, such as an empty file with no bundled
                // resource, is left out entirely.
                if (!loadedLanguage.isEmpty()) {
                    // Give every language a name and icon when its file omits them.
                    loadedLanguage.putIfAbsent(LANGUAGE_NAME, nativeName(language));
                    loadedLanguage.putIfAbsent(LANGUAGE_ICON, DEFAULT_ICON);
                    loaded.put(language, loadedLanguage);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return loaded;
    }

    @Override
    public Set<String> languages() {
        return languages;
    }

    @Override
    public Component render(String key, Locale locale, TagResolver... resolvers) {
        if (resolvers.length != 0) {
            // Per-call resolvers can change the output, so such renders are formatted fresh and
            // never cached.
            return formatter.format(raw(key, locale), resolvers);
        }
        String language = languageOf(locale);
        return componentCache.computeIfAbsent(new CacheKey(key, language),
                ignored -> formatter.format(raw(key, locale)));
    }

    @Override
    public Component format(String raw, TagResolver... resolvers) {
        return formatter.format(raw, resolvers);
    }

    @Override
    public Component render(String key, Locale locale, UUID viewer,
            TagResolver... resolvers) {
        // Viewer-specific output is never cached.
        return formatter.format(viewer, raw(key, locale), resolvers);
    }

    @Override
    public Component format(UUID viewer, String raw, TagResolver... resolvers) {
        return formatter.format(viewer, raw, resolvers);
    }

    @Override
    public String raw(String key, Locale locale) {
        Map<String, String> current = messages.get(languageOf(locale));
        if (current != null) {
            String value = current.get(key);
            if (value != null) {
                return value;
            }
        }
        Map<String, String> fallback = messages.get(fallbackLanguage);
        if (fallback != null) {
            String value = fallback.get(key);
            if (value != null) {
                return value;
            }
        }
        return key;
    }

    private String languageOf(Locale locale) {
        if (locale == null || locale.getLanguage().isEmpty()) {
            return fallbackLanguage;
        }
        // A locale such as de-DE is first looked up as "de-de", the same form normalizeTag gives
        // discovered files. It then falls back to "de", and finally to the fallback language.
        String full = locale.toLanguageTag().toLowerCase(Locale.ROOT);
        if (messages.containsKey(full)) {
            return full;
        }
        String primary = locale.getLanguage().toLowerCase(Locale.ROOT);
        return messages.containsKey(primary) ? primary : fallbackLanguage;
    }

    /**
     * Normalizes a language tag to lower case with hyphens, so {@code de_DE}, {@code de-DE}
     * and {@code de-de} all become {@code de-de}.
     */
    static String normalizeTag(String tag) {
        return tag.replace('_', '-').toLowerCase(Locale.ROOT);
    }

    /**
     * Derives a language's name in the language itself, with its country in parentheses if
     * the tag has one; returns the tag when the JDK knows no name for it.
     */
    static String nativeName(String tag) {
        Locale locale = Locale.forLanguageTag(tag);
        String name = locale.getDisplayLanguage(locale);
        // A blank name, or one equal to the bare language code, means the JDK has no name for the
        // language, so the tag itself is shown.
        if (name.isBlank() || name.equalsIgnoreCase(locale.getLanguage())) {
            return tag;
        }
        // The first letter is capitalized with the language's own case rules, since some languages
        // write their own names in lower case.
        name = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        String country = locale.getDisplayCountry(locale);
        return country.isBlank() ? name : name + " (" + country + ")";
    }

    private static String fileName(String language) {
        return "messages_" + language + ".yml";
    }

    /**
     * Finds additional {@code messages_<language>.yml} files in the data directory whose
     * language is not already known.
     */
    private static Map<String, Path> discover(Path dataDirectory, Set<String> bundled)
            throws IOException {
        Map<String, Path> discovered = new TreeMap<>();
        try (Stream<Path> files = Files.list(dataDirectory)) {
            for (Path file : files.sorted().toList()) {
                Matcher matcher = LANGUAGE_FILE
                        .matcher(file.getFileName().toString());
                // Directories whose names happen to match the pattern are skipped.
                if (matcher.matches() && Files.isRegularFile(file)) {
                    String language = normalizeTag(matcher.group(1));
                    // Bundled tags are excluded because they are already sources. A file like
                    // messages_DE.yml normalizes to "de" and is therefore ignored.
                    if (!bundled.contains(language)) {
                        // The first file in sorted order wins when several spellings, such as
                        // messages_de_DE.yml and messages_de-de.yml, name the same language.
                        discovered.putIfAbsent(language, file);
                    }
                }
            }
        }
        return discovered;
    }

    private static void seedIfAbsent(Path target, String resourceName) throws IOException {
        try (InputStream resource = YamlLocaleService.class.getClassLoader()
                .getResourceAsStream(resourceName)) {
            if (resource != null) {
                seed(target, resource.readAllBytes());
            }
        }
    }

    /**
     * Writes the bundled content when the file is missing, or replaces the file when its hash
     * still equals the one recorded at the last seed and the bundled content has changed.
     * A hidden sidecar file stores the hash of the last seeded content.
     *
     * @return whether the file was written
     */
    static boolean seed(Path target, byte[] content) throws IOException {
        Path seedState = sibling(target, ".sha256");
        String contentHash = sha256(content);
        // A missing file is always written, together with its sidecar hash.
        if (Files.notExists(target)) {
            Files.write(target, content);
            Files.writeString(seedState, contentHash, StandardCharsets.UTF_8);
            return true;
        }
        // A file without a sidecar hash is never overwritten.
        if (Files.notExists(seedState)) {
            return false;
        }
        String lastSeedHash = Files.readString(seedState, StandardCharsets.UTF_8).strip();
        // If the bundled content is unchanged since the last seed, there is nothing to update.
        if (lastSeedHash.equals(contentHash)) {
            return false;
        }
        String currentHash = sha256(Files.readAllBytes(target));
        // If the file's hash differs from the last seeded hash, it was edited, and the edit is
        // kept.
        if (!currentHash.equals(lastSeedHash)) {
            return false;
        }
        Files.write(target, content);
        Files.writeString(seedState, contentHash, StandardCharsets.UTF_8);
        return true;
    }

    private static Path sibling(Path target, String suffix) {
        // For example, messages_en.yml gets the sidecar .messages_en.yml.sha256 in the same
        // directory.
        return target.resolveSibling("." + target.getFileName() + suffix);
    }

    private static String sha256(byte[] content) {
        try {
            // Hex is lowercase, and the stored value is stripped on read, so a trailing newline in
            // the sidecar still compares equal.
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Map<String, String> bundled(String resourceName) throws IOException {
        try (InputStream resource = YamlLocaleService.class.getClassLoader()
                .getResourceAsStream(resourceName)) {
            if (resource == null) {
                return Map.of();
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(resource, StandardCharsets.UTF_8));
            // Loading happens inside the try block so the resource stream is still open while the
            // reader is consumed.
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .source(() -> reader)
                    .build();
            return flatten(loader.load());
        }
    }

    private static ConfigurationNode loadYaml(Path path) throws IOException {
        return YamlConfigurationLoader.builder().path(path).build().load();
    }

    private static Map<String, String> flatten(ConfigurationNode root) {
        Map<String, String> result = new HashMap<>();
        collect(root, "", result);
        return result;
    }

    private static void collect(ConfigurationNode node, String path, Map<String, String> target) {
        Map<Object, ? extends ConfigurationNode> children = node.childrenMap();
        // A leaf is stored under its dotted path, so language: {name: X} becomes "language.name".
        // A scalar root has an empty path and is ignored, as is a leaf with no string value.
        if (children.isEmpty()) {
            String value = node.getString();
            if (value != null && !path.isEmpty()) {
                target.put(path, value);
            }
            return;
        }
        for (Map.Entry<Object, ? extends ConfigurationNode> child : children.entrySet()) {
            String childPath = path.isEmpty() ? child.getKey().toString()
                    : path + "." + child.getKey();
            collect(child.getValue(), childPath, target);
        }
    }

    /**
     * Record equality on key and language makes these usable as map keys without extra code.
     */
    private record CacheKey(String key, String language) {
    }
}
