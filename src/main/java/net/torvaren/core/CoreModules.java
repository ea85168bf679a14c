/*
 * Holds the module keys as string constants, each spelled exactly as its key under modules: in
 * config.yml, and lists the toggleable ones in ALL. ALL drives both config loading in CoreModule
 * and the decision loop in ModuleState, so its order is the order that enabledModules reports.
 */
package net.torvaren.core;

import java.util.List;

/** Names of the core's behaviors, matching {@code modules:} in config.yml. */
public final class CoreModules {

    /**
     * These values are compared as plain strings by ModuleState and the config, so renaming one
     * changes the key that users must write in config.yml.
     */
    public static final String CHAT = "chat";
    public static final String TABLIST = "tablist";
    public static final String SIDEBAR = "sidebar";
    public static final String JOIN_MESSAGES = "join-messages";
    public static final String ECONOMY_COMMANDS = "economy-commands";
    public static final String NETWORK_MENU = "network-menu";
    public static final String PLAY_COMMAND = "play-command";
    public static final String VANISH = "vanish";
    public static final String NETEXEC = "netexec";
    public static final String VAULT = "vault";
    public static final String PLACEHOLDER_API = "placeholderapi";
    public static final String LEVEL_COMMANDS = "level-commands";
    public static final String RANK_COMMANDS = "rank-commands";
    /**
     * CoreModule checks this when stacking the rank formatter; when the module is off, there is no
     * nick layer.
     */
    public static final String NICK = "nick";
    public static final String STAFF_MODE = "staff-mode";
    public static final String ESSENTIALS = "essentials";
    public static final String MUTE_ENFORCEMENT = "mute-enforcement";
    public static final String CHAT_FILTER = "chat-filter";
    public static final String STATS = "stats";
    public static final String DAILY_REWARDS = "daily-rewards";
    public static final String VOTE_REWARDS = "vote-rewards";
    /**
     * Also read by CoreModule when it builds the connector: with this module off, the queue
     * service is never consulted.
     */
    public static final String QUEUE = "queue";
    public static final String JOINME = "joinme";
    public static final String COSMETICS = "cosmetics";

    /** Every module a config.yml may toggle, in declared order. */
    public static final List<String> ALL = List.of(
            CHAT, TABLIST, SIDEBAR,
            JOIN_MESSAGES,
            ECONOMY_COMMANDS, NETWORK_MENU, PLAY_COMMAND, VANISH, MUTE_ENFORCEMENT, NETEXEC, VAULT,
            PLACEHOLDER_API,
            LEVEL_COMMANDS, RANK_COMMANDS, NICK, STAFF_MODE, ESSENTIALS, CHAT_FILTER, STATS, DAILY_REWARDS, VOTE_REWARDS,
            QUEUE, JOINME, COSMETICS);

    private CoreModules() {
        throw new AssertionError();
    }
}
