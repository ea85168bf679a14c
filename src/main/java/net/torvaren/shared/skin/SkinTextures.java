/*
 * Reads and writes the Base64 JSON textures value of a profile and checks its skin URL. parse
 * decodes the value and walks textures.SKIN for url and metadata.model. hash then decides whether
 * the url is an accepted skin URL and returns its lower-case hex hash. uri rebuilds the canonical
 * https URL from a hash, allowed accepts a URI only when it equals that rebuilt form, and encode
 * writes a value that parse can read back.
 */
package net.torvaren.shared.skin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Reading and writing the {@code textures} value of a profile. Only the
 * skin URL and the model are used.
 */
public final class SkinTextures {

    /**
     * The only host a skin is downloaded from.
     */
    public static final String HOST = "textures.minecraft.net";

    /**
     * The hash behind which a skin is stored.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{16,128}");

    /**
     * The prefix of a skin URL, right behind {@link #HOST}.
     */
    private static final String PATH = "/texture/";

    /**
     * The longest value that is read.
     */
    private static final int MAX_VALUE = 8192;

    private SkinTextures() {
        throw new AssertionError();
    }

    /**
     * The skin recorded in {@code textures}, <code>{@link Optional#empty() empty}</code>
     * for values with no usable skin.
     *
     * <p>The skin URL is only accepted when {@link #hash(String)} finds a
     * hash in it.</p>
     */
    public static Optional<Skin> parse(String textures) {
        // A null, blank or over-long value (more than 8192 characters) ends here, before any
        // decoding.
        if (textures == null || textures.isBlank() || textures.length() > MAX_VALUE) {
            return Optional.empty();
        }
        try {
            // The MIME decoder ignores line breaks and other characters outside the Base64
            // alphabet, so a value wrapped over several lines still decodes.
            var json = new String(Base64.getMimeDecoder().decode(textures.strip()), StandardCharsets.UTF_8);
            var root = JsonParser.parseString(json).getAsJsonObject();
            // object returns null for a missing or non-object member and passes a null parent on.
            // A value without textures or SKIN therefore ends here without an exception.
            var skin = object(object(root, "textures"), "SKIN");
            if (skin == null) {
                return Optional.empty();
            }
            var url = skin.get("url");
            if (url == null || !url.isJsonPrimitive()) {
                return Optional.empty();
            }
            var metadata = object(skin, "metadata");
            var model = metadata == null ? null : metadata.get("model");
            // Anything but a model of slim, in any letter case, means the normal model; this
            // includes missing metadata.
            var slim = model != null && model.isJsonPrimitive() && "slim".equalsIgnoreCase(model.getAsString());
            // A URL that hash refuses makes the whole result empty, even when the JSON is well
            // formed.
            return hash(url.getAsString()).map(hash -> new Skin(hash, slim));
        } catch (RuntimeException error) {
            // No Base64, no JSON, or not an object.
            return Optional.empty();
        }
    }

    /**
     * The hash of {@code url}, when it is a skin URL.
     *
     * <p>Only {@code https} or {@code http} on exactly {@link #HOST}, without
     * user info, port, query or fragment, and with a path of
     * {@code /texture/} followed by a hash is accepted.</p>
     */
    public static Optional<String> hash(String url) {
        try {
            var uri = URI.create(url.strip());
            // A relative URL has no scheme, so it fails this test.
            var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                return Optional.empty();
            }
            if (uri.getHost() == null || !HOST.equalsIgnoreCase(uri.getHost())
                || uri.getUserInfo() != null || uri.getPort() != -1
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                return Optional.empty();
            }
            var path = uri.getRawPath();
            if (path == null || !path.startsWith(PATH)) {
                return Optional.empty();
            }
            // Only the part after the prefix is lower-cased; the prefix itself must match exactly.
            // Example: /texture/ABCDEF0123456789 yields abcdef0123456789, while /Texture/... is
            // refused. A further slash fails HASH, which allows hex digits only.
            var hash = path.substring(PATH.length()).toLowerCase(Locale.ROOT);
            return HASH.matcher(hash).matches() ? Optional.of(hash) : Optional.empty();
        } catch (IllegalArgumentException error) {
            // URI.create reports malformed input with IllegalArgumentException, which ends here as
            // empty.
            return Optional.empty();
        }
    }

    /**
     * The canonical download URL of a skin hash.
     */
    public static URI uri(String hash) {
        // Only 16 to 128 lower-case hex digits pass, the form that hash returns.
        if (hash == null || !HASH.matcher(hash).matches()) {
            throw new IllegalArgumentException("no texture hash: " + hash);
        }
        return URI.create("https://" + HOST + PATH + hash);
    }

    /**
     * Whether {@code uri} is the canonical URL of a skin, so that it may be
     * downloaded.
     */
    public static boolean allowed(URI uri) {
        // The URI must equal its own canonical rebuild. An http URL, or one with upper-case hex
        // digits, yields a hash but is still refused.
        return uri != null && hash(uri.toString()).map(hash -> uri.equals(uri(hash))).orElse(false);
    }

    /**
     * A {@code textures} value that leads to {@code url}.
     *
     * @param url the skin URL
     * @param slim whether the player uses the slim model
     */
    public static String encode(String url, boolean slim) {
        var skin = new JsonObject();
        skin.addProperty("url", url);
        if (slim) {
            var metadata = new JsonObject();
            metadata.addProperty("model", "slim");
            skin.add("metadata", metadata);
        }
        var textures = new JsonObject();
        textures.add("SKIN", skin);
        var root = new JsonObject();
        root.add("textures", textures);
        // Plain Base64 without line breaks. The url is stored as given, without any check, so
        // parse returns a skin for the result only when hash accepts that url.
        return Base64.getEncoder().encodeToString(root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null parent, a missing key or a non-object value all give null, which lets parse chain
     * calls without checking each step.
     */
    private static JsonObject object(JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        var child = parent.get(key);
        return child != null && child.isJsonObject() ? child.getAsJsonObject() : null;
    }

    /**
     * The skin of a value with an accepted skin URL.
     *
     * @param hash the hash behind which the skin is stored
     * @param slim true when the player uses the slim model
     */
    public record Skin(String hash, boolean slim) {

        /**
         * The download URL that leads to this skin.
         */
        public URI uri() {
            // Throws for a hash that does not match HASH; hashes that come from parse always
            // match.
            return SkinTextures.uri(hash);
        }
    }
}
