/*
 * Compares release versions such as "1.4.0" and "1.3.9-SNAPSHOT". The dotted numbers before any
 * "-" or "+" are compared one by one, a missing part counting as 0 and a part's leading digits
 * giving its number. With equal numbers, a release is newer than a pre-release of it.
 */
package net.torvaren.shared.update;

/** Version ordering for the update check. */
public final class Versions {

    private Versions() {
        throw new AssertionError();
    }

    /** Whether {@code latest} is a later version than {@code current}. */
    public static boolean newer(String latest, String current) {
        String[] a = core(latest).split("\\.");
        String[] b = core(current).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int compared = Long.compare(number(a, i), number(b, i));
            if (compared != 0) {
                return compared > 0;
            }
        }
        // "1.4.0" is newer than "1.4.0-SNAPSHOT", but not the other way round.
        return core(latest).equals(latest.strip()) && !core(current).equals(current.strip());
    }

    private static String core(String version) {
        return version.strip().split("[-+]", 2)[0];
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) return 0;
        String digits = parts[index].replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
