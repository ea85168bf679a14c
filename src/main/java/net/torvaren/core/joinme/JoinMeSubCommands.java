/*
 * Holds which optional subcommands are switched off and answers, from that set and a permission
 * predicate, whether an action may run, which actions the help and tab completion list, and what a
 * bare /joinme runs. visible, suggestions and fallback all decide through allowed, so the command,
 * the help and the completion cannot disagree. The set is normalized once in the constructor, so
 * every lookup compares lowercase names.
 */
package net.torvaren.core.joinme;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Which parts of <code>/joinme</code> this game server offers.
 * <p>
 * <code>list</code>, <code>cancel</code> and <code>preview</code> can be
 * switched off. <code>join</code> has no switch: it is never shown, but it
 * still runs when a player types it.
 */
public record JoinMeSubCommands(Set<String> off) {

    /** Permission of <code>/joinme</code> as a whole. */
    public static final String USE_PERMISSION = "torvaren.command.joinme";

    /** Creating your own JoinMe. */
    public static final String CREATE_PERMISSION = "torvaren.joinme";

    /** Cancelling another player's JoinMe. */
    public static final String CANCEL_PERMISSION = "torvaren.joinme.cancel";

    public static final String CREATE = "create";
    public static final String LIST = "list";
    public static final String CANCEL = "cancel";
    public static final String PREVIEW = "preview";
    public static final String HELP = "help";

    /** Shown in no list and no help, still runs when typed. */
    public static final String JOIN = "join";

    /** The subcommands that can be switched off. */
    public static final List<String> SWITCHES = List.of(LIST, CANCEL, PREVIEW);

    /**
     * Nothing switched off; also what the settings record uses when subCommands is null.
     */
    public static final JoinMeSubCommands ALL = new JoinMeSubCommands(Set.of());

    /**
     * Help and completion order. join is not listed, so it is never shown.
     */
    private static final List<String> ORDER = List.of(CREATE, PREVIEW, LIST, CANCEL, HELP);

    /**
     * A null set counts as empty. Names are lowercased and unknown ones dropped, e.g. {"LIST",
     * "create"} becomes {list}, because create has no switch.
     */
    public JoinMeSubCommands {
        Set<String> known = new LinkedHashSet<>();
        for (String name : off == null ? Set.<String>of() : off) {
            String normalized = name.toLowerCase(Locale.ROOT);
            if (SWITCHES.contains(normalized)) {
                known.add(normalized);
            }
        }
        off = Set.copyOf(known);
    }

    /**
     * Expects a lowercase name; callers pass the constants or text that is already lowercased.
     */
    public boolean on(String action) {
        return !off.contains(action);
    }

    /**
     * Whether a sender with these permissions gets to run the action. It
     * decides for the command, the tab completion and the help at once.
     */
    public boolean allowed(String action, Predicate<String> has) {
        // create needs only its permission and list only its switch. cancel takes either
        // permission, so a holder of torvaren.joinme.cancel alone may use it. Unknown text is
        // never allowed.
        return switch (action) {
            case CREATE -> has.test(CREATE_PERMISSION);
            case PREVIEW -> on(PREVIEW) && has.test(CREATE_PERMISSION);
            case LIST -> on(LIST);
            case CANCEL -> on(CANCEL) && (has.test(CREATE_PERMISSION) || has.test(CANCEL_PERMISSION));
            case HELP -> true;
            case JOIN -> true;
            default -> false;
        };
    }

    /** Whether cancelling may name another player's JoinMe. */
    public boolean cancelsOthers(Predicate<String> has) {
        return on(CANCEL) && has.test(CANCEL_PERMISSION);
    }

    /** The allowed subcommands in help order. */
    public List<String> visible(Predicate<String> has) {
        List<String> visible = new ArrayList<>();
        for (String action : ORDER) {
            if (allowed(action, has)) {
                visible.add(action);
            }
        }
        return List.copyOf(visible);
    }

    /** {@code /joinme <tab>}: the allowed subcommands that start with the typed text. */
    public List<String> suggestions(Predicate<String> has, String typed) {
        // A typed "C" becomes the prefix "c" and yields cancel but never create.
        String prefix = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String action : visible(has)) {
            // create is left out of the suggestions
            if (!CREATE.equals(action) && action.startsWith(prefix)) {
                matches.add(action);
            }
        }
        return List.copyOf(matches);
    }

    /** What a bare <code>/joinme</code> runs: create if allowed, else list, else help. */
    public String fallback(Predicate<String> has) {
        // Without torvaren.joinme and with list switched off, a bare /joinme runs help, which is
        // always allowed.
        if (allowed(CREATE, has)) {
            return CREATE;
        }
        return allowed(LIST, has) ? LIST : HELP;
    }

    /** Whether the action is the hidden join. */
    public static boolean hidden(String action) {
        // Ignores case, so it also matches text that was not lowercased.
        return JOIN.equalsIgnoreCase(action);
    }
}
