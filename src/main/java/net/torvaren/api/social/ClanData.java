/*
 * Static limits for the free-form data kept on a clan; nothing here counts keys against MAX_KEYS.
 */
package net.torvaren.api.social;

import java.util.regex.Pattern;

/**
 * Bounds for the free-form string data stored next to a clan.
 */
public final class ClanData {

    /** The most distinct keys a clan may carry. */
    public static final int MAX_KEYS = 32;

    /** The longest accepted value. */
    public static final int MAX_VALUE_LENGTH = 256;

    /**
     * matches requires the whole key to fit, so "Rank" (uppercase) or a 49-character key is
     * rejected, while "stats.kills:v-1" passes.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_.:-]{1,48}");

    private ClanData() {
        throw new AssertionError();
    }

    /** Whether {@code key} is a valid data key. */
    public static boolean validKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    /** Whether {@code value} fits the accepted length; {@code null} is accepted. */
    public static boolean validValue(String value) {
        // Length is counted in UTF-16 code units, so characters outside the Basic Multilingual
        // Plane count twice.
        return value == null || value.length() <= MAX_VALUE_LENGTH;
    }
}
