/*
 * Reduces a stored hat texture to one comparable identity string, so textures naming the same skin
 * compare equal whatever form they were stored in.
 */
package net.torvaren.shared.cosmetics;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import net.torvaren.shared.skin.SkinTextures;

/**
 * The texture identity of a hat.
 *
 * <p>The same skin can turn up as a hash, a texture url or a texture value, so both sides of a
 * comparison go through here.
 */
public final class HatTextures {

    /**
     * A bare hash is 16 to 128 lowercase hex digits, and the input is lowered before matching, so
     * uppercase hashes count too.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{16,128}");

    private HatTextures() {
        throw new AssertionError();
    }

    /**
     * @param texture The stored texture, a hash, a texture url, or the value itself.
     * @return The identity, absent where there is no texture to have one.
     */
    public static Optional<String> hash(String texture) {
        // Null or whitespace-only input has no identity.
        if (texture == null || texture.isBlank()) {
            return Optional.empty();
        }
        String value = texture.strip();
        String lowered = value.toLowerCase(Locale.ROOT);
        // A string that already looks like a hash is returned lowered, without going through
        // SkinTextures.
        if (HASH.matcher(lowered).matches()) {
            return Optional.of(lowered);
        }
        // The scheme is detected on the lowered text, but the stripped original is handed on, so
        // the case of the rest of the url is kept.
        if (lowered.startsWith("http://") || lowered.startsWith("https://")) {
            return SkinTextures.hash(value);
        }
        // Anything else is parsed as a texture value, and an empty parse leaves the result empty.
        return SkinTextures.parse(value).map(SkinTextures.Skin::hash);
    }
}
