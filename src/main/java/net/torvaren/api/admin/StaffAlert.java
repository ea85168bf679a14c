/*
 * Validates and normalises a staff alert in its compact constructor. The source is trimmed and
 * length-checked, the permission falls back to DEFAULT_PERMISSION and is lowercased, and the text
 * is required. The of factories and permission(String) all go through that constructor, so every
 * instance obeys the same rules.
 */
package net.torvaren.api.admin;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A notice addressed to the network's staff, announcing something that happened
 * somewhere and warrants a human look.
 *
 * @param source     where the alert came from
 * @param permission the permission node holders must have to receive it;
 *                   defaults to {@code torvaren.staff.alerts}
 * @param text       the alert
 */
public record StaffAlert(String source, String permission, NoticeText text) {

    /** The permission holders of staff alerts must have when none is named. */
    public static final String DEFAULT_PERMISSION = "torvaren.staff.alerts";

    /** Grammar of a permission node: lowercase, dotted, identifier-safe. */
    public static final Pattern PERMISSION = Pattern.compile("[a-z0-9_.-]{1,96}");

    /** Longest accepted source. */
    public static final int MAX_SOURCE = 32;

    public StaffAlert {
        source = source == null ? "" : source.trim();
        if (source.isEmpty() || source.length() > MAX_SOURCE) {
            throw new IllegalArgumentException(
                    "an alert source needs 1 to " + MAX_SOURCE + " characters");
        }
        // A blank or null node means the default, so permission("") resets an alert to
        // torvaren.staff.alerts, and " Staff.Alerts " becomes staff.alerts.
        permission = permission == null || permission.isBlank()
                ? DEFAULT_PERMISSION : permission.trim().toLowerCase(Locale.ROOT);
        // The check runs after lowercasing, so uppercase input is accepted, while spaces or other
        // characters inside the node are not.
        if (!PERMISSION.matcher(permission).matches()) {
            throw new IllegalArgumentException(
                    "permission '" + permission + "' must match " + PERMISSION.pattern());
        }
        Objects.requireNonNull(text, "text");
    }

    /** An alert for the standard staff permission. */
    public static StaffAlert of(String source, NoticeText text) {
        return new StaffAlert(source, DEFAULT_PERMISSION, text);
    }

    /** An alert for the standard staff permission, one text for every language. */
    public static StaffAlert of(String source, String text) {
        return of(source, NoticeText.of(text));
    }

    /** The same alert addressed to a different permission. */
    public StaffAlert permission(String node) {
        return new StaffAlert(source, node, text);
    }
}
