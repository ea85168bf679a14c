/*
 * Immutable definition of a punishment reason: localized names and descriptions, an icon, a
 * permission, and an ordered ladder of steps. The compact constructors normalize and copy their
 * inputs, so a built template cannot change afterwards. name and description resolve per locale
 * through LocalizedText.
 */
package net.torvaren.api.moderation;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One configured reason, and the ladder of steps repeated offences walk up.
 *
 * @param steps       the steps, at least one
 * @param forgetAfter how long a record still counts, {@code null} when it never stops counting
 */
public record PunishmentTemplate(
        String id,
        Map<String, String> names,
        Map<String, String> descriptions,
        String icon,
        String permission,
        List<PunishmentTemplate.Step> steps,
        Duration forgetAfter) {

    /**
     * One rung.
     *
     * @param duration how long it lasts, {@code null} for a permanent or momentary rung
     */
    public record Step(PunishmentType type, Duration duration) {

        public Step {
            Objects.requireNonNull(type, "type");
            // Kicks and warns have no length, so any duration given with them is discarded.
            if (!type.lasting()) {
                duration = null;
            }
        }

        /** A mute or ban that never lapses. */
        public boolean permanent() {
            // A KICK or WARN step is never permanent, even though its duration is null.
            return type.lasting() && duration == null;
        }
    }

    public PunishmentTemplate {
        // Ids are trimmed and lower-cased, so " Hacking " becomes "hacking". An empty id, or one
        // with an inner space, throws.
        id = Objects.requireNonNull(id, "id").trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty() || id.contains(" ")) {
            throw new IllegalArgumentException("a template id needs at least one character and no spaces");
        }
        // Copied into a LinkedHashMap to keep insertion order for the LocalizedText fallback.
        // Unlike descriptions, a null names map throws here.
        names = Collections.unmodifiableMap(new LinkedHashMap<>(names));
        descriptions = descriptions == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(descriptions));
        // A null or blank icon falls back to "PAPER"; the permission is trimmed, and null becomes
        // empty.
        icon = icon == null || icon.isBlank() ? "PAPER" : icon;
        permission = permission == null ? "" : permission.trim();
        // Copied into an unmodifiable list in order. List.copyOf rejects null steps, and the
        // emptiness check runs on the copy.
        steps = List.copyOf(steps);
        if (steps.isEmpty()) {
            throw new IllegalArgumentException("template " + id + " needs at least one step");
        }
        // A zero or negative window becomes null, which means the same as never forgetting.
        if (forgetAfter != null && (forgetAfter.isZero() || forgetAfter.isNegative())) {
            forgetAfter = null;
        }
    }

    /** Display name in the viewer's language, or the id when none was written. */
    public String name(Locale locale) {
        return LocalizedText.pick(names, locale).orElse(id);
    }

    /** Description in the viewer's language, or empty when none was written. */
    public String description(Locale locale) {
        return LocalizedText.pick(descriptions, locale).orElse("");
    }
}
