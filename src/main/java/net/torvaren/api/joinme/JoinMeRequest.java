/*
 * An immutable request record whose compact constructor turns invalid overrides into "use the
 * configured value": a null, zero or negative lifetime becomes null, and any maxJoins below -1
 * becomes CONFIGURED. The Optional accessors and customMaxJoins tell an implementation which
 * values to take from the request and which from configuration. Each with method builds a new
 * request through the constructor, so normalization and the null-dropping placeholder copy apply
 * to every copy.
 */
package net.torvaren.api.joinme;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The <em>input</em> for creating a Join-Me — what the creator wants from
 * their spot.
 *
 * <p>All overrides are optional: a value that is not set falls back to the
 * configured one. A plain request is therefore an ordinary spot.
 *
 * @param creator        The creator of this broadcast.
 * @param lifetime       Override of the lifetime; {@code null} = configured.
 * @param maxJoins       Override of the maximum number of joins;
 *                       {@code -1} = configured; {@code 0} = unlimited.
 * @param audience       Override of the visibility; {@code null} = configured.
 * @param placeholders   Placeholder overrides.
 * @param ignoreCooldown Skips the cooldown.
 * @param free           Skips the cost.
 */
public record JoinMeRequest(UUID creator,
                            Duration lifetime,
                            int maxJoins,
                            JoinMeAudience audience,
                            Map<String, String> placeholders,
                            boolean ignoreCooldown,
                            boolean free) {

    /** The {@link #maxJoins} value meaning "use what is configured". */
    public static final int CONFIGURED = -1;

    public JoinMeRequest {
        Objects.requireNonNull(creator, "creator");
        // Duration.ofSeconds(-30) and Duration.ZERO both become null, so customLifetime reports no
        // override.
        lifetime = lifetime == null || lifetime.isNegative() || lifetime.isZero() ? null : lifetime;
        // -5 becomes -1, meaning configured, while 0 stays and means unlimited.
        maxJoins = Math.max(CONFIGURED, maxJoins);
        // Copy while skipping entries with a null key or value.
        var copy = new java.util.LinkedHashMap<String, String>();
        if (placeholders != null) {
            placeholders.forEach((k, v) -> {
                if (k != null && v != null) {
                    copy.put(k, v);
                }
            });
        }
        placeholders = Collections.unmodifiableMap(copy);
    }

    /** A plain request: everything configured. */
    public static JoinMeRequest of(UUID creator) {
        return new JoinMeRequest(creator, null, CONFIGURED, null, Map.of(), false, false);
    }

    /** The lifetime override, if set. */
    public Optional<Duration> customLifetime() {
        return Optional.ofNullable(lifetime);
    }

    /** The audience override, if set. */
    public Optional<JoinMeAudience> customAudience() {
        return Optional.ofNullable(audience);
    }

    /** True if the maximum number of joins was set explicitly (even to "unlimited"). */
    public boolean customMaxJoins() {
        return maxJoins != CONFIGURED;
    }

    /** Overrides the lifetime. */
    public JoinMeRequest withLifetime(Duration lifetime) {
        return new JoinMeRequest(creator, lifetime, maxJoins, audience, placeholders, ignoreCooldown, free);
    }

    /** Overrides the maximum number of joins; {@code 0} = unlimited. */
    public JoinMeRequest withMaxJoins(int maxJoins) {
        // Negative input is clamped to 0, so this method always sets an explicit value and can
        // never restore CONFIGURED; only the canonical constructor can.
        return new JoinMeRequest(creator, lifetime, Math.max(0, maxJoins), audience, placeholders, ignoreCooldown, free);
    }

    /** Overrides the visibility. */
    public JoinMeRequest withAudience(JoinMeAudience audience) {
        return new JoinMeRequest(creator, lifetime, maxJoins, audience, placeholders, ignoreCooldown, free);
    }

    /** Overrides one placeholder. */
    public JoinMeRequest withPlaceholder(String name, String value) {
        var copy = new java.util.LinkedHashMap<>(placeholders);
        // A null name or value is put here but dropped by the constructor, so the placeholder is
        // simply absent afterwards; an existing name is overwritten.
        copy.put(name, value);
        return new JoinMeRequest(creator, lifetime, maxJoins, audience, copy, ignoreCooldown, free);
    }

    /** Overrides several placeholders. */
    public JoinMeRequest withPlaceholders(Map<String, String> values) {
        var copy = new java.util.LinkedHashMap<>(placeholders);
        // Later values win on duplicate names; putAll throws if values is null.
        copy.putAll(values);
        return new JoinMeRequest(creator, lifetime, maxJoins, audience, copy, ignoreCooldown, free);
    }

    /** Skips the cooldown of the creator. */
    public JoinMeRequest ignoringCooldown() {
        return new JoinMeRequest(creator, lifetime, maxJoins, audience, placeholders, true, free);
    }

    /** Skips the cost. */
    public JoinMeRequest withoutCost() {
        return new JoinMeRequest(creator, lifetime, maxJoins, audience, placeholders, ignoreCooldown, true);
    }
}
