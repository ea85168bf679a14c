/*
 * Resolves a player to the ChatFace built from their skin, falling back to a stock face when the
 * skin cannot be found or read. face asks Textures for the profile value and passes it to
 * fromTextures. fromTextures parses the value with SkinTextures, checks the memory cache and
 * otherwise joins or starts one load per skin hash through the shared loading map. load tries the
 * disk cache on the executor, then the Fetcher, decodes the bytes with FacePixels and stores the
 * face in memory and on disk. The memory map is touched only under its own lock, and the future
 * from load always completes normally.
 */
package net.torvaren.shared.skin;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.torvaren.api.skin.ChatFace;
import net.torvaren.api.skin.SkinFaces;

/**
 * The implementation of the ChatFaces API.
 *
 * <p>Faces are kept in a bounded memory cache and, when enabled, on disk
 * by skin hash. Callers asking for the same skin while it loads wait for
 * the same download.</p>
 */
public final class SkinFaceService implements SkinFaces {

    private static final Logger LOGGER = Logger.getLogger(SkinFaceService.class.getName());

    /**
     * The name of the cache folder.
     */
    public static final String FOLDER = "skin-faces";

    /**
     * The largest skin download accepted.
     */
    public static final int MAX_BYTES = 256 * 1024;

    private final Textures textures;
    private final Fetcher fetcher;
    private final Executor executor;
    /**
     * Null when the disk cache is switched off; fromDisk and toDisk then return at once.
     */
    private final Path folder;

    /**
     * The recently used faces; the least recently used one is dropped first.
     */
    private final Map<String, ChatFace> memory;
    /**
     * The skins on their way, so one skin is loaded once.
     */
    private final Map<String, CompletableFuture<ChatFace>> loading = new ConcurrentHashMap<>();

    /**
     * @param textures the method that finds the skin of a player
     * @param fetcher the method that downloads a texture
     * @param executor where disk access and decoding take place
     * @param folder the folder for the cached faces
     * @param settings the cache settings
     */
    public SkinFaceService(Textures textures, Fetcher fetcher, Executor executor, Path folder, Settings settings) {
        this.textures = textures;
        this.fetcher = fetcher;
        this.executor = executor;
        this.folder = settings.diskCache() ? folder : null;

        var capacity = settings.cacheSize();
        // Access order (the third argument, true) makes every get move its entry to the end, and
        // removeEldestEntry drops the front entry after a put that exceeds capacity. Example with
        // capacity 2: put a, put b, get a, put c evicts b. Because get changes the order, reads
        // take the lock too.
        this.memory = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ChatFace> eldest) {
                return size() > capacity;
            }
        };
    }

    /**
     * The service that downloads skins over HTTP.
     *
     * @param textures the method that finds the skin of a player
     * @param executor where disk access and decoding take place
     * @param folder where the cache lives
     * @param settings the limits
     */
    public static SkinFaceService create(Textures textures, Executor executor, Path folder, Settings settings) {
        // The one clamped timeout serves both the connection and each request.
        return new SkinFaceService(textures, http(settings.timeoutMillis()), executor, folder, settings);
    }

    /**
     * The fetcher that downloads skin textures over HTTP, without following
     * redirects and only from allowed texture URLs.
     *
     * @param timeoutMillis the limit for a download
     */
    public static Fetcher http(long timeoutMillis) {
        // Redirects are never followed, so a body can only come from the URL that allowed checked.
        // A redirect arrives as a non-200 status and fails.
        var client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(timeoutMillis))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
        return uri -> {
            // A refused URL becomes a failed future, not a thrown exception, so load's
            // exceptionally handles it like any failed download.
            if (!SkinTextures.allowed(uri)) {
                return CompletableFuture.failedFuture(
                    new IllegalArgumentException("not a skin texture: " + uri));
            }
            var request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMillis(timeoutMillis))
                .GET()
                .build();
            return client.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        throw new IllegalStateException("the texture server answered " + response.statusCode());
                    }
                    // MAX_BYTES is 256 * 1024 = 262144 bytes, compared with the length of the
                    // received body.
                    if (response.body().length > MAX_BYTES) {
                        throw new IllegalStateException("the skin is larger than " + MAX_BYTES + " bytes");
                    }
                    return response.body();
                });
        };
    }

    @Override
    public CompletableFuture<ChatFace> face(UUID player) {
        // A failed lookup becomes an empty Optional, so a lookup error and a player without
        // textures both end in defaultFace.
        return textures.of(player)
            .exceptionally(error -> Optional.empty())
            .thenCompose(textures -> textures
                .map(value -> fromTextures(value, player))
                .orElseGet(() -> CompletableFuture.completedFuture(defaultFace(player))));
    }

    @Override
    public CompletableFuture<ChatFace> fromTextures(String value, UUID player) {
        var skin = SkinTextures.parse(value);
        if (skin.isEmpty()) {
            // No usable skin in the value: the default face.
            return CompletableFuture.completedFuture(defaultFace(player));
        }

        // A memory hit completes at once without touching the loading map.
        var known = remembered(skin.get().hash());
        if (known.isPresent()) {
            return CompletableFuture.completedFuture(known.get());
        }
        // computeIfAbsent makes concurrent callers for the same hash share one future, so a skin
        // is read from disk or downloaded once at a time.
        var pending = loading.computeIfAbsent(skin.get().hash(), hash -> load(skin.get()));
        // The two-argument remove deletes the entry only while it still maps to this future, so a
        // later load for the same hash is not dropped. Every caller attaches this step; the
        // repeats find nothing to remove.
        pending.whenComplete((face, error) -> loading.remove(skin.get().hash(), pending));
        return pending;
    }

    @Override
    public ChatFace defaultFace(UUID player) {
        // Depends only on the UUID, through DefaultFaces.slim; a null player gets STEVE_FACE.
        return DefaultFaces.forOwner(player);
    }

    @Override
    public Optional<ChatFace> cached(String textures) {
        // Looks in memory only, with no disk read and no download; a value that does not parse
        // gives empty.
        return SkinTextures.parse(textures).flatMap(skin -> remembered(skin.hash()));
    }

    /**
     * How many faces are in memory.
     */
    public int cachedFaces() {
        // Same lock as every other access, since a LinkedHashMap is not thread-safe.
        synchronized (memory) {
            return memory.size();
        }
    }

    private Optional<ChatFace> remembered(String hash) {
        synchronized (memory) {
            return Optional.ofNullable(memory.get(hash));
        }
    }

    /**
     * Keyed by the face's source, which for a loaded face is the skin hash, the key that
     * remembered looks up.
     */
    private void remember(ChatFace face) {
        synchronized (memory) {
            memory.put(face.source(), face);
        }
    }

    private CompletableFuture<ChatFace> load(SkinTextures.Skin skin) {
        // The disk read runs on the executor rather than on the calling thread. A hit is put in
        // memory, so the next request skips the disk.
        return CompletableFuture.supplyAsync(() -> fromDisk(skin.hash()), executor)
            .thenCompose(stored -> {
                if (stored.isPresent()) {
                    remember(stored.get());
                    return CompletableFuture.completedFuture(stored.get());
                }
                CompletableFuture<byte[]> download;
                try {
                    download = fetcher.fetch(skin.uri());
                } catch (RuntimeException error) {
                    // A throwing Fetcher takes the same failure path as a
                    // failed download: the error reaches the exceptionally
                    // below.
                    download = CompletableFuture.failedFuture(error);
                }
                // Decoding and the disk write run on the executor. The face enters memory before
                // the disk write, and a failed write is only logged, so the face is still
                // returned.
                return download.thenApplyAsync(bytes -> {
                    var face = new ChatFace(FacePixels.read(bytes), skin.hash(), false);
                    remember(face);
                    toDisk(face);
                    return face;
                }, executor);
            })
            .exceptionally(error -> {
                // No connection or a damaged skin: the default face for the
                // skin's model.
                LOGGER.log(Level.FINE, "Could not load the skin " + skin.hash(), error);
                // The fallback is not remembered, so the next request for this skin tries the disk
                // and the download again. A slim skin falls back to ALEX_FACE, any other to
                // STEVE_FACE.
                return DefaultFaces.forModel(skin.slim());
            });
    }

    private Optional<ChatFace> fromDisk(String hash) {
        if (folder == null) {
            return Optional.empty();
        }
        // One file per hash, named after the hash with the .face suffix.
        var file = folder.resolve(hash + ".face");
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            var content = Files.readString(file, StandardCharsets.US_ASCII).strip();
            // The file holds 64 hex colours separated by whitespace, as toDisk writes them. Any
            // other count is treated as a miss, not as a face.
            var tokens = content.split("\\s+");
            if (tokens.length != 64) {
                return Optional.empty();
            }
            var pixels = new ArrayList<Integer>(tokens.length);
            for (var token : tokens) {
                // Radix 16, so ffffff reads back as 16777215.
                pixels.add(Integer.parseInt(token, 16));
            }
            return Optional.of(new ChatFace(pixels, hash, false));
        } catch (IOException | NumberFormatException error) {
            // A damaged file is not a face: the skin is downloaded again.
            return Optional.empty();
        }
    }

    private void toDisk(ChatFace face) {
        if (folder == null) {
            return;
        }
        try {
            Files.createDirectories(folder);
            var content = new StringBuilder();
            for (var pixel : face.pixels()) {
                if (!content.isEmpty()) {
                    content.append(' ');
                }
                // Six zero-padded hex digits per 24-bit pixel, so 255 is written as 0000ff.
                content.append(String.format("%06x", pixel));
            }
            // Written to a temporary file and moved, so no reader sees a
            // half-written face.
            var target = folder.resolve(face.source() + ".face");
            // The temporary file sits in the same folder as the target, which keeps the move on
            // one file system.
            var temporary = folder.resolve(face.source() + ".tmp");
            Files.writeString(temporary, content.toString(), StandardCharsets.US_ASCII);
            // ATOMIC_MOVE makes the rename all-or-nothing. Where the file system cannot do that,
            // move throws an IOException, and the catch below only logs it.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            // Caching is a nicety: the face is still returned.
            LOGGER.log(Level.FINE, "Could not store the face " + face.source(), error);
        }
    }

    /**
     * Where the skin of a player comes from.
     *
     * <p>When the lookup fails, the service answers with the default
     * face.</p>
     */
    @FunctionalInterface
    public interface Textures {

        /**
         * The {@code textures} value for {@code player}, or nothing when
         * there is none.
         */
        CompletableFuture<Optional<String>> of(UUID player);
    }

    /**
     * How the service downloads a texture URL.
     */
    @FunctionalInterface
    public interface Fetcher {

        /**
         * The raw PNG that {@code uri} names.
         */
        CompletableFuture<byte[]> fetch(URI uri);
    }

    /**
     * The cache limits.
     *
     * @param cacheSize the most faces kept in memory, clamped to 1..100000
     * @param diskCache whether faces are kept on disk
     * @param timeoutMillis the limit for a download, clamped to 250..30000
     */
    public record Settings(int cacheSize, boolean diskCache, long timeoutMillis) {

        /**
         * 512 faces in memory, a disk cache and a three second deadline.
         */
        public static final Settings DEFAULT = new Settings(512, true, 3000);

        /**
         * The compact constructor clamps before the fields are set, so every instance, DEFAULT
         * included, stays in range. A cacheSize of 0 becomes 1, and a timeout of 100 becomes 250.
         */
        public Settings {
            cacheSize = Math.clamp(cacheSize, 1, 100_000);
            timeoutMillis = Math.clamp(timeoutMillis, 250, 30_000);
        }
    }
}
