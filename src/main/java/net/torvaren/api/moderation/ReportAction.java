/*
 * A moderator action record whose constructor puts the id into one canonical form, fills in
 * defaults and freezes the name map. name() picks a translated label through LocalizedText and
 * falls back to the id. Handlers can tell a console run from a player run by comparing the staff
 * UUID with CONSOLE.
 */
package net.torvaren.api.moderation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * An action a moderator can run on a report.
 *
 * <p>Modules can register their own actions through
 * {@link ReportService#registerAction(ReportAction)}.
 *
 * @param id the action's handle, for example ban
 * @param icon a Material name, defaults to PAPER
 * @param names the translated display names, keyed by language tag
 * @param permission required to perform it, may be empty
 * @param closeMenu whether the menu closes after it runs
 * @param handler what runs, receives the staff UUID, name and report
 */
public record ReportAction(String id, String icon, Map<String, String> names, String permission,
        boolean closeMenu, ReportAction.Handler handler) {

    /** The nil UUID passed when an action runs from the console. */
    public static final UUID CONSOLE = new UUID(0L, 0L);

    public ReportAction {
        // The id is trimmed and lowercased before it is validated, so " Ban " is stored as "ban";
        // a null id throws NullPointerException.
        id = Objects.requireNonNull(id, "id").trim().toLowerCase(Locale.ROOT);
        // An id made only of spaces is empty after trimming and fails here too; colons are
        // rejected, which ReportReason does not do.
        if (id.isEmpty() || id.contains(" ") || id.contains(":")) {
            throw new IllegalArgumentException(
                    "an action id needs at least one character, no spaces and no colon");
        }
        icon = icon == null || icon.isBlank() ? "PAPER" : icon;
        // The names are copied in insertion order and wrapped read-only; a null map makes the
        // LinkedHashMap constructor throw.
        names = Collections.unmodifiableMap(new LinkedHashMap<>(names));
        permission = permission == null ? "" : permission.trim();
        // The handler is checked but not reassigned, so the record keeps the reference it was
        // given.
        Objects.requireNonNull(handler, "handler");
    }

    /** The display name for a locale, falling back to the id. */
    public String name(Locale locale) {
        // When LocalizedText.pick finds nothing for the locale, the id is shown instead.
        return LocalizedText.pick(names, locale).orElse(id);
    }

    /** What happens when staff runs the action on a report. */
    @FunctionalInterface
    public interface Handler {

        /**
         * @param staff the player who performed it, {@link ReportAction#CONSOLE} from the console
         * @param staffName their name
         * @param report the report it was performed on
         */
        void run(UUID staff, String staffName, Report report);
    }
}
