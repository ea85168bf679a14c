/*
 * Bundles everything a reward can pay out and normalises it on construction: currency ids are
 * stripped, lower-cased and summed, blank commands are dropped and every collection is made
 * unmodifiable. plus combines two rewards into a new one and adds amounts with a sum that stops at
 * Long.MAX_VALUE instead of wrapping.
 */
package net.torvaren.api.reward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.torvaren.api.admin.NoticeText;

/**
 * Was da herausspringen kann: W&#228;hrungen, XP, Level, Befehle, Texte und
 * eigene Felder.
 *
 * @param currencies der Betrag je W&#228;hrungs ID, alle Betr&#228;ge positiv.
 * @param xp       die XP Punkte.
 * @param levels die Level.
 * @param commands die Befehle.
 * @param messages die Texte.
 * @param custom freie Felder, etwa fuer einen eigenen {@link RewardHandler}.
 */
public record Reward(
        Map<String, Long> currencies,
        long xp,
        int levels,
        List<String> commands,
        List<NoticeText> messages,
        Map<String, String> custom) {

    /** Keine Belohnung. */
    public static final Reward EMPTY = new Reward(Map.of(), 0L, 0, List.of(), List.of(), Map.of());

    /**
     * Currencies are normalised first, so a bad currency id or amount is reported before a
     * negative xp or levels value.
     */
    public Reward {
        currencies = amounts(currencies);
        if (xp < 0) {
            throw new IllegalArgumentException("xp must not be negative");
        }
        if (levels < 0) {
            throw new IllegalArgumentException("levels must not be negative");
        }
        // Null and blank commands are dropped and the rest stripped, so " say hi " becomes "say
        // hi"; toList yields an unmodifiable list.
        commands = commands == null ? List.of() : commands.stream()
                .filter(command -> command != null && !command.isBlank())
                .map(String::strip)
                .toList();
        messages = messages == null ? List.of() : List.copyOf(messages);
        // The copy keeps insertion order and does not change when the passed map changes later.
        custom = custom == null || custom.isEmpty()
                ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(custom));
    }

    /** Eine W&#228;hrung, ohne Befehle, Texte und anderen Krimskrams. */
    public static Reward currency(String currency, long amount) {
        return new Reward(Map.of(currency, amount), 0L, 0, List.of(), List.of(), Map.of());
    }

    /** XP, ohne alles andere. */
    public static Reward experience(long xp) {
        return new Reward(Map.of(), xp, 0, List.of(), List.of(), Map.of());
    }

    /** Ein Befehl, ohne alles andere. */
    public static Reward command(String command) {
        // The constructor filters out a blank command, so command(" ") yields a reward for which
        // isEmpty is true.
        return new Reward(Map.of(), 0L, 0, List.of(command), List.of(), Map.of());
    }

    /** Ein Text, ohne alles andere. */
    public static Reward message(NoticeText message) {
        return new Reward(Map.of(), 0L, 0, List.of(), List.of(message), Map.of());
    }

    /** Ob nichts da ist, was ausgezahlt werden koennte. */
    public boolean isEmpty() {
        return currencies.isEmpty() && xp == 0 && levels == 0
                && commands.isEmpty() && messages.isEmpty() && custom.isEmpty();
    }

    /** Addiert auf, was sich als derselbe Schluessel trifft. */
    public Reward plus(Reward other) {
        // If either side is empty, the other reward instance itself is returned and no new one is
        // built.
        if (other == null || other.isEmpty()) {
            return this;
        }
        if (isEmpty()) {
            return other;
        }
        var sum = new LinkedHashMap<>(currencies);
        // Amounts on the same id are added: {gold=5} plus {gold=3, gems=2} gives {gold=8, gems=2}.
        other.currencies.forEach((currency, amount) -> sum.merge(currency, amount, Reward::add));
        var allCommands = new ArrayList<>(commands);
        allCommands.addAll(other.commands);
        var allMessages = new ArrayList<>(messages);
        allMessages.addAll(other.messages);
        var allCustom = new LinkedHashMap<>(custom);
        // When both rewards share a custom key, the value from other replaces this one.
        allCustom.putAll(other.custom);
        // levels are added as long and capped at Integer.MAX_VALUE; commands and messages keep
        // this reward's entries first.
        return new Reward(sum, add(xp, other.xp), (int) Math.min(Integer.MAX_VALUE,
                (long) levels + other.levels), allCommands, allMessages, allCustom);
    }

    // Summe, die bei Ueberlauf auf Long.MAX_VALUE stehen bleibt
    private static long add(long first, long second) {
        var sum = first + second;
        // Overflow happened exactly when the sum's sign differs from both operands' signs:
        // Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE, both XORs are negative, so the result stays
        // at Long.MAX_VALUE.
        return ((first ^ sum) & (second ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }

    private static Map<String, Long> amounts(Map<String, Long> currencies) {
        if (currencies == null || currencies.isEmpty()) {
            return Map.of();
        }
        var copy = new LinkedHashMap<String, Long>();
        currencies.forEach((currency, amount) -> {
            if (currency == null || currency.isBlank()) {
                throw new IllegalArgumentException("a reward currency needs an id");
            }
            if (amount == null || amount <= 0) {
                throw new IllegalArgumentException("the reward amount of " + currency + " must be positive");
            }
            // Ids that differ only in case or surrounding spaces collapse into one key and their
            // amounts are summed: {"Gold"=5, " gold "=3} becomes {gold=8}.
            copy.merge(currency.strip().toLowerCase(Locale.ROOT), amount, Reward::add);
        });
        return Collections.unmodifiableMap(copy);
    }
}
