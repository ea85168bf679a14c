/*
 * Decides whether a player should appear under a fake identity. serverAllows applies the where
 * setting to one server. shows then adds the when setting and the player's round state. decide
 * combines that with whether the player already has an identity and wants auto-nick, producing one
 * Action. The nested enums parse config strings through the shared parseKey helper.
 */
package net.torvaren.core.nick;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * When a player wears a fake identity.
 *
 * <p>Two independent settings combine. <b>where</b> says where a nickname
 * is wanted at all — everywhere, everywhere except the configured lobby
 * groups, or only on round servers (configured round groups, or servers
 * that report rounds and are not lobbies). <b>when</b> says when the
 * wearer then shows it: always, or only in a round.
 */
public record NickPolicy(Where where, When when, boolean autoNick, Set<String> lobbyGroups, Set<String> roundGroups) {

    public NickPolicy {
        // Group names are normalised once here, so serverAllows only needs to lowercase the
        // incoming group before its set lookups.
        lobbyGroups = lowercase(lobbyGroups);
        roundGroups = lowercase(roundGroups);
    }

    public enum Where {
        EVERYWHERE("everywhere"),
        NON_LOBBY("non-lobby"),
        ROUND_SERVERS("round-servers");

        private final String key;

        Where(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        public static Optional<Where> parse(String value) {
            return NickPolicy.parseKey(values(), value, Where::key);
        }
    }

    public enum When {
        ALWAYS("always"),
        IN_ROUND("in-round");

        private final String key;

        When(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        public static Optional<When> parse(String value) {
            return NickPolicy.parseKey(values(), value, When::key);
        }
    }

    /** Is this game server one the fake identity is wanted on? */
    public boolean serverAllows(String group, boolean reportsRounds) {
        // Lowercasing here pairs with the constructor, so a server group "Lobby" matches a
        // configured "lobby".
        String key = group == null ? "" : group.toLowerCase(Locale.ROOT);
        boolean lobby = lobbyGroups.contains(key);
        return switch (where) {
            case EVERYWHERE -> true;
            case NON_LOBBY -> !lobby;
            // As an example, group "bedwars" is not listed as a round group but reports rounds and
            // is not a lobby, so it is allowed. A lobby that reports rounds is refused unless it
            // is also listed in roundGroups.
            case ROUND_SERVERS -> roundGroups.contains(key) || (reportsRounds && !lobby);
        };
    }

    /** Does the fake identity actually show? The server allows, and either always or the player is in a round. */
    public boolean shows(boolean serverAllows, boolean round) {
        // Under IN_ROUND, a player outside a round shows the real identity even on an allowed
        // server.
        return serverAllows && (when == When.ALWAYS || round);
    }

    /** What the wearer must do right now to see exactly what they are due. */
    public Action decide(Moment moment, boolean serverAllows, boolean round, boolean hasIdentity, boolean autoWanted) {
        // The visibility check comes first, so an existing identity is never applied where the
        // policy hides it.
        if (!shows(serverAllows, round)) {
            return Action.REAL;
        }
        if (hasIdentity) {
            // An existing identity wins over the automation.
            return Action.NICK;
        }
        // Auto-nick only at a join or a round start.
        boolean atTheStart = moment == Moment.JOIN || moment == Moment.ROUND_START;
        // As an example, at a CHECK moment with autoNick and autoWanted both true, a player
        // without an identity still gets REAL, so auto-nick never starts mid-session.
        return autoNick && autoWanted && atTheStart ? Action.GENERATE : Action.REAL;
    }

    /** The verdict for one wearer. */
    public enum Action {
        /** Disguise with the identity the wearer already has. */
        NICK,
        /** Mint a fresh random name and disguise. */
        GENERATE,
        /** Show the real identity. */
        REAL
    }

    /** What is happening when the decision is asked. */
    public enum Moment {
        JOIN,
        ROUND_START,
        /** Anything that is not a join or a round start. */
        CHECK
    }

    static <E> Optional<E> parseKey(E[] values, String value, Function<E, String> key) {
        if (value == null) {
            return Optional.empty();
        }
        // " Round_Servers " becomes "round-servers" and matches ROUND_SERVERS. Any value matching
        // no key gives empty.
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (E candidate : values) {
            if (key.apply(candidate).equals(normalized)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static Set<String> lowercase(Set<String> groups) {
        return groups.stream().map(group -> group.toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
    }
}
