/*
 * Decides at startup which core modules run, and records a readable reason for each one that does
 * not. compute walks CoreModules.ALL once. It applies, in order, the config switch, a required
 * system, and, when auto-detect is on, a check for installed plugins that cover the same feature.
 * The result is immutable and is only queried afterwards.
 */
package net.torvaren.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.torvaren.shared.config.CoreConfig;

/**
 * Which core modules are active, decided once from the config and the plugins
 * actually installed on this server.
 *
 * <p>The caller passes the installed-plugin check in.
 */
public final class ModuleState {

    /**
     * Plugins that cover the same feature as a module. When one of them is
     * installed, the module stands down.
     */
    private static final Map<String, List<String>> CONFLICTS = Map.of(
            CoreModules.TABLIST, List.of("TAB"),
            CoreModules.SIDEBAR, List.of("FeatherBoard", "AnimatedScoreboard", "SimpleScore"),
            CoreModules.CHAT, List.of(
                    "EssentialsChat", "ChatControl", "ChatControlRed",
                    "VentureChat", "LPC", "DeluxeChat", "CarbonChat", "ChatManager"),
            CoreModules.NICK, List.of("EazyNick", "NickNamer", "BetterNick"),
            CoreModules.ESSENTIALS, List.of("Essentials", "CMI"),
            CoreModules.CHAT_FILTER, List.of("ChatSentry", "ChatControl", "ChatControlRed"),
            CoreModules.DAILY_REWARDS, List.of("DailyRewards", "DailyRewardsPlus"),
            CoreModules.VOTE_REWARDS, List.of("VotingPlugin", "SuperbVote"),
            CoreModules.COSMETICS, List.of(
                    "UltraCosmetics", "ProCosmetics", "GadgetsMenu", "HMCCosmetics"));

    /** Modules that need a system enabled too; with it off they are disabled. */
    private static final Map<String, String> REQUIRED_SYSTEMS = Map.of(
            CoreModules.ECONOMY_COMMANDS, "economy",
            CoreModules.VAULT, "economy",
            CoreModules.NETWORK_MENU, "network-status",
            CoreModules.PLAY_COMMAND, "network-status");

    /**
     * Maps module name to reason; a module is enabled exactly when it is absent from this map.
     */
    private final Map<String, String> disabled;

    private ModuleState(Map<String, String> disabled) {
        // Map.copyOf makes the result immutable but drops the LinkedHashMap insertion order, so
        // disabledReasons iterates in no set order.
        this.disabled = Map.copyOf(disabled);
    }

    /**
     * @param config          the parsed settings
     * @param pluginInstalled whether a plugin with the given name is loaded
     */
    public static ModuleState compute(CoreConfig config, Predicate<String> pluginInstalled) {
        Map<String, String> disabled = new LinkedHashMap<>();
        for (String module : CoreModules.ALL) {
            // A module switched off in config.yml is reported as such, not as a conflict.
            if (!config.moduleEnabled(module)) {
                disabled.put(module, "it is switched off in config.yml");
                continue;
            }
            // Only modules listed in REQUIRED_SYSTEMS have a system; for example, vault is
            // disabled when the economy system is off, even if vault itself is switched on.
            String system = REQUIRED_SYSTEMS.get(module);
            if (system != null && !config.systemEnabled(system)) {
                disabled.put(module, "the " + system + " system is disabled");
                continue;
            }
            // With auto-detect off, conflicting plugins are ignored and the module stays enabled.
            if (!config.autoDetectConflicts()) {
                continue;
            }
            // Conflicts are checked in list order and the first installed one is named; modules
            // without an entry use an empty list and are never disabled here.
            CONFLICTS.getOrDefault(module, List.of()).stream()
                    .filter(pluginInstalled)
                    .findFirst()
                    .ifPresent(plugin -> disabled.put(module,
                            plugin + " is installed (set compatibility.auto-detect to false to keep it)"));
        }
        return new ModuleState(disabled);
    }

    /** Whether the module is active. */
    public boolean enabled(String module) {
        // Only names from CoreModules.ALL can be disabled, so any other string, including a
        // misspelt one, reports enabled.
        return !disabled.containsKey(module);
    }

    /** Module names mapped to why they were switched off. */
    public Map<String, String> disabledReasons() {
        return disabled;
    }

    /** The active modules, in declared order. */
    public List<String> enabledModules() {
        // Filters ALL rather than iterating the map, which keeps the declared order.
        return CoreModules.ALL.stream().filter(this::enabled).toList();
    }
}
