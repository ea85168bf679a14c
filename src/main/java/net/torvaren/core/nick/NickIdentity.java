/*
 * Holds a nick name, the skin worn with it and the kind of nick. The compact constructor
 * normalizes input, so the skin queries can compare against the two marker constants. Any other
 * skin value counts as a pool skin name.
 */
package net.torvaren.core.nick;

import java.util.Locale;
import java.util.Objects;

/**
 * Everything a nick is made of: the name and the skin worn behind it.
 *
 * @param name the nick name
 * @param skin {@link #OWN_SKIN}, {@link #DEFAULT_SKIN} or the name of a skin from the pool
 * @param kind the kind of nick
 */
public record NickIdentity(String name, String skin, Kind kind) {

    /** Wear the player's own skin. */
    public static final String OWN_SKIN = "#own";

    /** Wear the default skin. */
    public static final String DEFAULT_SKIN = "#default";

    public enum Kind {
        /** Set by the player. */
        MANUAL,
        /** An opt-in automatic nick. */
        AUTO,
        /** A nick for the current round only. */
        ROUND
    }

    /**
     * A null or blank skin becomes the own-skin marker and other skins are lowercased, so "#OWN"
     * still matches the marker and "Steve" becomes "steve"; a null kind becomes MANUAL. Only a
     * null name throws.
     */
    public NickIdentity {
        Objects.requireNonNull(name, "name");
        skin = skin == null || skin.isBlank() ? OWN_SKIN : skin.toLowerCase(Locale.ROOT);
        kind = kind == null ? Kind.MANUAL : kind;
    }

    /** A manual nick. */
    public NickIdentity(String name, String skin) {
        this(name, skin, Kind.MANUAL);
    }

    /** Whether the player's own skin is worn alongside the nick. */
    public boolean ownSkin() {
        return OWN_SKIN.equals(skin);
    }

    /** Whether the default skin is worn. */
    public boolean defaultSkin() {
        return DEFAULT_SKIN.equals(skin);
    }

    /** Whether a skin from the pool (not the player's own) is worn. */
    public boolean poolSkin() {
        // Any value other than the two markers counts as a pool skin, whether or not the pool
        // actually has that skin.
        return !ownSkin() && !defaultSkin();
    }

    /** Whether the nick belongs to the round alone. */
    public boolean roundScoped() {
        return kind == Kind.ROUND;
    }

    /** Whether this is the given name, case-insensitive. */
    public boolean sameName(String other) {
        // A null name never matches.
        return other != null && name.equalsIgnoreCase(other);
    }
}
