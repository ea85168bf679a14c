/*
 * Parses command arguments into a player name, a lowercased slot and a target mode, and lists
 * tab-completion options for each position. args[0] is never read. Three arguments give
 * Where.PLAYER, four require the word here and give Where.HERE, and six give Where.COORDINATES
 * with x, y and z. Each coordinate is absolute, or relative when it starts with a tilde. Any other
 * shape yields an empty Optional.
 */
package net.torvaren.core.cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public record PlayArguments(
        String player,
        String slot,
        Where where,
        Coordinate x,
        Coordinate y,
        Coordinate z) {

    public enum Where {

        PLAYER,

        HERE,

        COORDINATES
    }

    public record Coordinate(double value, boolean relative) {

        public static final Coordinate SAME = new Coordinate(0.0D, true);

        /**
         * Example: ~5 on base 10 gives 15, and 7 gives 7 whatever the base.
         */
        public double resolve(double base) {
            return relative ? base + value : value;
        }

        static Optional<Coordinate> parse(String token) {
            String raw = token.strip();
            boolean relative = raw.startsWith("~");
            String number = relative ? raw.substring(1) : raw;
            // A lone tilde means no offset; ~~ fails, because ~ is not a number.
            if (relative && number.isEmpty()) {
                return Optional.of(SAME);
            }

            try {
                double value = Double.parseDouble(number);

                // Rejects non-finite values and anything beyond 30 million.
                if (!Double.isFinite(value) || Math.abs(value) > 3.0E7D) {
                    return Optional.empty();
                }
                return Optional.of(new Coordinate(value, relative));
            } catch (NumberFormatException invalid) {
                return Optional.empty();
            }
        }
    }

    public static final String HERE = "here";

    public static final String RELATIVE = "~";

    public static Optional<PlayArguments> parse(String[] args) {

        if (args.length != 3 && args.length != 4 && args.length != 6) {
            return Optional.empty();
        }

        String player = args[1].strip();
        // Locale.ROOT keeps the lowercase the same under every default locale.
        String slot = args[2].strip().toLowerCase(Locale.ROOT);
        if (player.isEmpty() || slot.isEmpty()) {
            return Optional.empty();
        }

        if (args.length == 3) {
            return Optional.of(new PlayArguments(
                    player, slot, Where.PLAYER, Coordinate.SAME, Coordinate.SAME, Coordinate.SAME));
        }

        if (args.length == 4) {
            boolean here = HERE.equalsIgnoreCase(args[3].strip());
            if (!here) {
                return Optional.empty();
            }
            return Optional.of(new PlayArguments(
                    player, slot, Where.HERE, Coordinate.SAME, Coordinate.SAME, Coordinate.SAME));
        }

        Optional<Coordinate> px = Coordinate.parse(args[3]);
        Optional<Coordinate> py = Coordinate.parse(args[4]);
        Optional<Coordinate> pz = Coordinate.parse(args[5]);
        if (px.isEmpty() || py.isEmpty() || pz.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new PlayArguments(player, slot, Where.COORDINATES, px.get(), py.get(), pz.get()));
    }

    public static List<String> suggestions(int index, String prefix, List<String> names, List<String> slots) {
        // index counts args[0], so 1 is the player and 3 to 5 are the coordinates.
        List<String> options = switch (index) {
            case 1 -> names;
            case 2 -> slots;
            case 3 -> List.of(HERE, RELATIVE);
            case 4, 5 -> List.of(RELATIVE);
            default -> List.of();
        };
        // Matching ignores case but returns options as given, and a null prefix matches every
        // option.
        String lead = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lead)) {
                matches.add(option);
            }
        }
        return List.copyOf(matches);
    }
}
