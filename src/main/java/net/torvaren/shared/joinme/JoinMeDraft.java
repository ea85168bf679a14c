/*
 * Holds the inputs for creating a JoinMe before one exists. The canonical constructor normalises
 * them, and each with-method builds a whole new record, so every copy passes the same
 * normalisation again.
 */
package net.torvaren.shared.joinme;

import java.util.Map;
import java.util.Objects;

import net.torvaren.api.joinme.JoinMeAudience;
import net.torvaren.api.joinme.JoinMeRequest;
import net.torvaren.api.joinme.JoinMeSpot;

public record JoinMeDraft(JoinMeSpot spot, String shownName, String handler, boolean worldFallback,
                          Map<String, String> placeholders, long lifetimeMillis, int maxJoins,
                          JoinMeAudience audience, boolean ignoreCooldown, boolean free, JoinMeLook look) {

    /**
     * Null texts become "", placeholders are cleaned (at most 16, keys lowercased), a negative
     * lifetime becomes 0 and maxJoins is floored at -1. For example, lifetime -200 gives 0 and
     * maxJoins -5 gives -1. The audience may stay null.
     */
    public JoinMeDraft {
        Objects.requireNonNull(spot, "spot");
        shownName = shownName == null ? "" : shownName;
        handler = handler == null ? "" : handler;
        placeholders = JoinMeCodec.cleanPlaceholders(placeholders);
        lifetimeMillis = Math.max(0L, lifetimeMillis);
        maxJoins = Math.max(-1, maxJoins);
        look = look == null ? JoinMeLook.NONE : look;
    }

    public static JoinMeDraft of(JoinMeSpot spot, JoinMeRequest request) {
        // A request starts with no shown name, no handler, no world fallback and no look. An
        // absent custom lifetime is stored as 0.
        return new JoinMeDraft(spot, "", "", false, request.placeholders(),
                request.customLifetime().map(duration -> duration.toMillis()).orElse(0L),
                request.maxJoins(), request.audience(), request.ignoreCooldown(),
                request.free(), JoinMeLook.NONE);
    }

    public JoinMeDraft withSpot(JoinMeSpot value) {
        return new JoinMeDraft(value, shownName, handler, worldFallback, placeholders,
                lifetimeMillis, maxJoins, audience, ignoreCooldown, free, look);
    }

    public JoinMeDraft withShownName(String value) {
        return new JoinMeDraft(spot, value, handler, worldFallback, placeholders,
                lifetimeMillis, maxJoins, audience, ignoreCooldown, free, look);
    }

    /**
     * The handler id and its world-fallback flag are always replaced together.
     */
    public JoinMeDraft withHandler(String value, boolean fallback) {
        return new JoinMeDraft(spot, shownName, value, fallback, placeholders,
                lifetimeMillis, maxJoins, audience, ignoreCooldown, free, look);
    }

    public JoinMeDraft withPlaceholders(Map<String, String> value) {
        return new JoinMeDraft(spot, shownName, handler, worldFallback, value,
                lifetimeMillis, maxJoins, audience, ignoreCooldown, free, look);
    }

    /**
     * Lifetime, join limit and audience change together and are normalised again by the
     * constructor.
     */
    public JoinMeDraft withTerms(long lifetime, int joins, JoinMeAudience shownTo) {
        return new JoinMeDraft(spot, shownName, handler, worldFallback, placeholders,
                lifetime, joins, shownTo, ignoreCooldown, free, look);
    }

    public JoinMeDraft withLook(JoinMeLook value) {
        return new JoinMeDraft(spot, shownName, handler, worldFallback, placeholders,
                lifetimeMillis, maxJoins, audience, ignoreCooldown, free, value);
    }

    public boolean handled() {
        // True exactly when a handler id is set, because the constructor turns a null handler into
        // "".
        return !handler.isEmpty();
    }
}
