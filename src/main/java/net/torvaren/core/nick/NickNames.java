/*
 * Holds a pool of nicknames and decides which of them may be handed out. A name's format is
 * checked by a regex built from the length limits, and blocked words are matched as lowercase
 * substrings. candidates() shuffles the preferred names with the caller's random source,
 * optionally appends generated names, and drops duplicates. choose() walks that list and returns
 * the first name that passes both allowed() and the caller's free predicate. generate() joins one
 * adjective and one noun through one of six patterns. After construction no field changes.
 */
package net.torvaren.core.nick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;
import java.util.regex.Pattern;

/**
 * The nick pool: a preferred list of names, validation of chosen names,
 * and an optional generator minting fresh random nicks. Pure logic — the
 * caller supplies the randomness, and the "is this taken" check is a
 * predicate.
 */
public final class NickNames {

    /** Name limits: 3-16 chars, [A-Za-z0-9_]. */
    public static final int MIN_LENGTH = 3;

    public static final int MAX_LENGTH = 16;

    /**
     * This builds the regex [A-Za-z0-9_]{3,16}, and matches() requires the whole string to fit, so
     * "ab", "Swift-Fox" and any 17-character name all fail.
     */
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9_]{" + MIN_LENGTH + "," + MAX_LENGTH + "}");

    // ----- Generator word lists ----------------------------------------------

    private static final List<String> ADJECTIVES = List.of(
            "Swift", "Silent", "Lucky", "Frosty", "Mellow", "Rusty", "Sunny", "Clever", "Brave", "Quiet",
            "Wild", "Sneaky", "Fuzzy", "Cosmic", "Crispy", "Lazy", "Jolly", "Rapid", "Misty", "Golden",
            "Velvet", "Salty", "Sleepy", "Bold", "Witty", "Noble", "Rowdy", "Dusty", "Mighty", "Shy",
            "Happy", "Grumpy", "Icy", "Stormy", "Cozy", "Fancy", "Spicy", "Tiny", "Lunar", "Solar");

    private static final List<String> NOUNS = List.of(
            "Fox", "Otter", "Panda", "Falcon", "Tiger", "Wolf", "Badger", "Raven", "Koala", "Lynx",
            "Gecko", "Moose", "Turtle", "Comet", "Cactus", "Muffin", "Pickle", "Biscuit", "Waffle",
            "Pebble", "Maple", "Cobalt", "Ember", "Walrus", "Penguin", "Ferret", "Hawk", "Bison", "Cricket",
            "Pigeon", "Noodle", "Taco", "Pretzel", "Llama", "Squid", "Beetle", "Hedgehog", "Sparrow",
            "Yeti", "Golem");

    /** Number of generator patterns. */
    private static final int PATTERNS = 6;

    private final List<String> preferred;
    private final boolean generator;
    private final List<String> blocked;

    public NickNames(List<String> preferred, boolean generator, List<String> blocked) {
        // The preferred list is copied, so later changes to the caller's list do not alter the
        // pool.
        this.preferred = List.copyOf(preferred);
        this.generator = generator;
        // Blocked words are lowercased once here, so allowed() only has to lowercase the name
        // before its plain contains check.
        this.blocked = blocked.stream().map(word -> word.toLowerCase(Locale.ROOT)).filter(word -> !word.isBlank()).toList();
    }

    /** True if the name is within the allowed charset and length bounds. */
    public static boolean validFormat(String name) {
        return name != null && VALID.matcher(name).matches();
    }

    /**
     * True if a name may be assigned at all: correct format and not blocked.
     * Case-insensitive — any blocked word appearing anywhere in the name
     * (prefix, suffix or infix) rejects it.
     */
    public boolean allowed(String name) {
        if (!validFormat(name)) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // As an example, a blocked word "fox" rejects "SwiftFox", "foxy_1" and "xFoxy". With no
        // blocked words, every name with a valid format passes.
        return blocked.stream().noneMatch(lower::contains);
    }

    /**
     * Pick the first allowed name the caller confirms is free. Preferred entries are
     * checked first (in a random order, so each has an equal chance); if the
     * generator is on, fresh random nicks follow as a fallback, bounded by
     * {@code generatedAttempts}.
     */
    public Optional<String> choose(Predicate<String> free, RandomGenerator random, int generatedAttempts) {
        for (String candidate : candidates(random, generatedAttempts)) {
            // allowed() runs first, so the caller's predicate is never asked about a name with a
            // bad format or a blocked word. Generated names can contain blocked words too, so they
            // also go through this check.
            if (allowed(candidate) && free.test(candidate)) {
                return Optional.of(candidate);
            }
        }
        // The result is empty when every preferred name is taken or rejected and either the
        // generator is off or generatedAttempts is zero or less.
        return Optional.empty();
    }

    /**
     * The full ordered candidate list for one selection: the preferred entries
     * (shuffled) followed by — generator only — freshly minted names. No
     * availability check happens here; the caller walks the list and claims
     * the first name that is actually free. Duplicates are dropped.
     */
    public List<String> candidates(RandomGenerator random, int generatedAttempts) {
        List<String> candidates = new ArrayList<>(preferred);
        // Shuffling with the caller's generator gives a fair order, and a seeded generator gives a
        // repeatable one.
        Collections.shuffle(candidates, random);

        // LinkedHashSet drops identical entries (a preferred name also minted by
        // the generator) while keeping the order: preferred entries first.
        Set<String> ordered = new LinkedHashSet<>(candidates);
        if (generator) {
            // Any generated name already in the set is dropped, so fewer than generatedAttempts
            // new names may be added. A count of zero or less adds none.
            for (int i = 0; i < generatedAttempts; i++) {
                ordered.add(generate(random));
            }
        }
        // The returned list is an immutable copy in insertion order.
        return List.copyOf(ordered);
    }

    /** Mint one name from a random pattern — always within length and format. */
    public String generate(RandomGenerator random) {
        String adjective = pick(ADJECTIVES, random);
        String noun = pick(NOUNS, random);
        // nextInt(6) yields 0 to 5, and 5 falls to the default case.
        String name = switch (random.nextInt(PATTERNS)) {
            case 0 -> adjective + noun; // "SwiftFox"
            case 1 -> adjective + noun + random.nextInt(1, 100); // "SwiftFox47"
            case 2 -> adjective.toLowerCase(Locale.ROOT) + "_" + noun.toLowerCase(Locale.ROOT); // "swift_fox"
            case 3 -> noun + random.nextInt(100, 1000); // "Fox612"
            case 4 -> (adjective + noun).toLowerCase(Locale.ROOT) + random.nextInt(1, 10); // "swiftfox7"
            default -> "x" + adjective + noun; // "xSwiftFox"
        };
        // The longest words here are six-letter adjectives and "Hedgehog", so "MellowHedgehog47"
        // is 16 characters, exactly the limit.
        if (name.length() > MAX_LENGTH) {
            // Two long words can overshoot; fall back to the short noun + number.
            return noun + random.nextInt(10, 100);
        }
        return name;
    }

    private static String pick(List<String> words, RandomGenerator random) {
        // nextInt(size) gives a uniform index from 0 to size - 1.
        return words.get(random.nextInt(words.size()));
    }
}
